/*
 * Converts one old-format betslip by taking its inner "datos" object and passing it, with the
 * betslip's collection flag, to BetslipScanTask.buildTicketJson. Old betslips and newly scanned
 * ones therefore come out with identical keys.
 */
package com.fensaren.kirolbet.betslips;

import com.fensaren.kirolbet.managers.BetslipScanTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a betslip the web page kept in the old format (a betslip lookup answer, with the betslip
 * under "RdoConsultaBoleto.datos" and server key names) into the stored model that
 * BoletosUpdateTask, BetslipLimits and GestorDeBoletos read, with the key mapping BetslipScanTask
 * uses when it saves a scanned betslip.
 */
public class ConversorModelosBoleto {

	/**
	 * The id is the "CodBoleto" that BetslipScanTask puts in "datos" before handing the answer to
	 * the page. A missing "RdoConsultaBoleto.datos" throws JSONException.
	 */
	public static JSONObject prepararBoletoParaGuardarComoNuevoModelo(JSONObject boletoAntiguo) throws JSONException {
		JSONObject datosAntiguos = boletoAntiguo.getJSONObject("RdoConsultaBoleto").getJSONObject("datos");
		// optBoolean gives false when "CobroBoletoPermitido" is missing or can't be read as a
		// boolean, so such a betslip is saved with that flag false.
		return BetslipScanTask.buildTicketJson(datosAntiguos, boletoAntiguo.optBoolean("CobroBoletoPermitido"));
	}
}
