/*
 * Mirrors one stored line for the page. The constructor takes the values and Gson reads the fields
 * directly, since the class has no getters. ActionPayout is nested as an object under its own key,
 * so its eight values go out with the keys declared in ActionPayout instead of being flattened as
 * in LineaBoletoDB.
 */
package com.fensaren.kirolbet.betslips;

import com.google.gson.annotations.SerializedName;

/**
 * One line of a BoletoModeloKirolPocket, serialised by Gson under the keys a server answer's
 * "lineas" items carry (read by BetslipLimits.bindLineasFromJson and
 * GestorDeBoletos.actualizarEstadoLineasBoleto). inicioEvento is the stored millisecond number.
 */
public class LineaBoletoModeloKirolPocket {

	@SerializedName("resultado")
	private String resultado;
	@SerializedName("codEve")
	private int codEve;
	@SerializedName("codLinea")
	private int codLinea;
	@SerializedName("codMod")
	private int codMod;
	@SerializedName("descMod")
	private String descMod;
	@SerializedName("codPro")
	private int codPro;
	@SerializedName("codCat")
	private int codCat;
	@SerializedName("cuota")
	private double cuota;
	/**
	 * Held as text, so the JSON carries the millisecond value as a string, and readers of
	 * "inicioEvento" have to parse it back to a number.
	 */
	@SerializedName("inicioEvento")
	private String inicioEvento;
	@SerializedName("descEve")
	private String descEve;
	@SerializedName("descPro")
	private String descPro;
	@SerializedName("estadoLinea")
	private int estadoLinea;
	@SerializedName("tipoPro")
	private String tipoPro;
	@SerializedName("PayoutPosible")
	private String payoutPosible;
	@SerializedName("PayoutRealizado")
	private String payoutRealizado;
	@SerializedName("CuotaPayout")
	private double cuotaPayout;
	@SerializedName("ModalidadRelacionadaPayout")
	private int modalidadRelacionadaPayout;
	/**
	 * When this is null, Gson's default settings leave the "ActionPayout" key out entirely instead
	 * of writing null, so readers must cope with its absence.
	 */
	@SerializedName("ActionPayout")
	private ActionPayout actionPayout;

	public LineaBoletoModeloKirolPocket(String resultado, int codEve, int codLinea, int codMod, String descMod,
			int codPro, int codCat, double cuota, String inicioEvento, String descEve, String descPro, int estadoLinea,
			String tipoPro, String payoutPosible, String payoutRealizado, double cuotaPayout,
			int modalidadRelacionadaPayout, ActionPayout actionPayout) {
		this.resultado = resultado;
		this.codEve = codEve;
		this.codLinea = codLinea;
		this.codMod = codMod;
		this.descMod = descMod;
		this.codPro = codPro;
		this.codCat = codCat;
		this.cuota = cuota;
		this.inicioEvento = inicioEvento;
		this.descEve = descEve;
		this.descPro = descPro;
		this.estadoLinea = estadoLinea;
		this.tipoPro = tipoPro;
		this.payoutPosible = payoutPosible;
		this.payoutRealizado = payoutRealizado;
		this.cuotaPayout = cuotaPayout;
		this.modalidadRelacionadaPayout = modalidadRelacionadaPayout;
		this.actionPayout = actionPayout;
	}
}
