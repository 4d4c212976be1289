package com.fensaren.kirolbet.betslips;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a betslip the web page kept in the old format (a betslip lookup answer, with the betslip
 * under "RdoConsultaBoleto.datos" and server key names) into the stored model that
 * BoletosUpdateTask, BetslipLimits and GestorDeBoletos read: "datos" with "lineas", plus
 * "resultado", "resultadoIntegrity", "id" and "CobroBoletoPermitido". The key mapping is the one
 * BetslipScanTask uses when it saves a scanned betslip.
 */
public class ConversorModelosBoleto {

	/**
	 * The id is the "CodBoleto" that BetslipScanTask puts in "datos" before handing the answer to
	 * the page. Without "EstadoPayout" the payout fields are 0. A missing "Lineas", or a missing
	 * numeric field that gives NaN, throws JSONException.
	 */
	public static JSONObject prepararBoletoParaGuardarComoNuevoModelo(JSONObject boletoAntiguo) throws JSONException {
		JSONObject datosAntiguos = boletoAntiguo.getJSONObject("RdoConsultaBoleto").getJSONObject("datos");
		boolean contienePayout = datosAntiguos.has("EstadoPayout");

		JSONObject datos = new JSONObject();
		datos.put("codBol", datosAntiguos.optString("Codigo"));
		datos.put("cuota", datosAntiguos.optDouble("Cuota"));
		datos.put("eliminado", datosAntiguos.optBoolean("Eliminado"));
		datos.put("fecha", datosAntiguos.optString("FechaHora"));
		datos.put("hora", datosAntiguos.optInt("Hora"));
		datos.put("importe", datosAntiguos.optInt("Importe"));
		datos.put("numLineas", datosAntiguos.optInt("NumApuestas"));
		datos.put("premio", datosAntiguos.optDouble("Premio"));
		datos.put("estado", datosAntiguos.optString("SitPremio"));
		datos.put("sitCob", datosAntiguos.optInt("SitCobro"));
		datos.put("tipoApuesta", datosAntiguos.optInt("Tipo"));
		datos.put("fechaCierre", datosAntiguos.optString("FechaCierre"));

		if (contienePayout) {
			datos.put("EstadoPayout", datosAntiguos.optInt("EstadoPayout"));
			datos.put("PremioPayout", datosAntiguos.optDouble("PremioPayout"));
			datos.put("CuotaPayout", datosAntiguos.optDouble("CuotaPayout"));
		} else {
			datos.put("EstadoPayout", 0);
			datos.put("PremioPayout", 0);
			datos.put("CuotaPayout", 0);
		}

		JSONArray lineasAntiguas = datosAntiguos.getJSONArray("Lineas");
		JSONArray lineas = new JSONArray();
		for (int i = 0; i < lineasAntiguas.length(); i++) {
			JSONObject lineaAntigua = lineasAntiguas.getJSONObject(i);
			JSONObject linea = new JSONObject();

			linea.put("codEve", lineaAntigua.optInt("CodEve"));
			linea.put("descEve", lineaAntigua.optString("DescEve"));
			linea.put("cuota", lineaAntigua.optDouble("Cuota"));
			linea.put("estadoLinea", lineaAntigua.optInt("CodSit"));
			linea.put("codMod", lineaAntigua.optInt("CodMod"));
			linea.put("codPro", lineaAntigua.optInt("CodPro"));
			linea.put("codCat", lineaAntigua.optInt("codCat"));
			linea.put("tipoPro", lineaAntigua.optString("TipoPro"));
			linea.put("descPro", lineaAntigua.optString("DescPro"));
			linea.put("descMod", lineaAntigua.optString("DescMod"));
			linea.put("codLinea", lineaAntigua.optInt("CodLinea"));
			linea.put("resultado", lineaAntigua.optString("Resultados"));
			linea.put("inicioEvento", lineaAntigua.optString("inicioEvento"));
			linea.put("idEquipoLocal", lineaAntigua.optString("idEquipoLocal"));
			linea.put("idEquipoVisitante", lineaAntigua.optString("idEquipoVisitante"));
			linea.put("codSubCat", lineaAntigua.optString("CodSubcat"));

			if (contienePayout) {
				linea.put("PayoutPosible", lineaAntigua.optBoolean("PayoutPosible"));
				linea.put("PayoutRealizado", lineaAntigua.optBoolean("PayoutRealizado"));
				linea.put("CuotaPayout", lineaAntigua.optDouble("CuotaPayout"));
				linea.put("ModalidadRelacionadaPayout", lineaAntigua.optInt("ModalidadRelacionadaPayout"));
			} else {
				linea.put("PayoutPosible", 0);
				linea.put("PayoutRealizado", 0);
				linea.put("CuotaPayout", 0);
				linea.put("ModalidadRelacionadaPayout", 0);
			}

			if (!lineaAntigua.isNull("ActionPayout")) {
				linea.put("ActionPayout", lineaAntigua.getJSONObject("ActionPayout"));
			}

			lineas.put(linea);
		}
		datos.put("lineas", lineas);

		JSONObject boleto = new JSONObject();
		boleto.put("datos", datos);
		boleto.put("resultado", "1");
		boleto.put("resultadoIntegrity", "0");
		boleto.put("id", datosAntiguos.optString("CodBoleto"));
		boleto.put("CobroBoletoPermitido", boletoAntiguo.optBoolean("CobroBoletoPermitido"));
		return boleto;
	}
}
