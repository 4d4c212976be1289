/*
 * Carries one stored line between database rows and the code that rebuilds lines, as a constructor
 * plus getters with no logic; all values are fixed once the object is built. The flat ActionPayout
 * columns let a line be written to and read from a single row without nesting, and the same
 * codBoletoLinea repeats on every line of one betslip.
 */
package com.fensaren.kirolbet.betslips;

/**
 * One row of the "lineasBoleto" table: a betslip line keyed by its betslip's id
 * (codBoletoLinea), with the event date in milliseconds and the line's ActionPayout values
 * flattened into the last eight columns.
 */
public class LineaBoletoDB {

	private String codBoletoLinea;
	private String resultado;
	private int codEve;
	private int codNum;
	private int codMod;
	private String descMod;
	private int codPro;
	private int codCat;
	private double cuota;
	/**
	 * fechaEve is a millisecond long here while the page model carries its event date as text, so
	 * moving a line between the two needs an explicit conversion in each direction.
	 */
	private long fechaEve;
	private String descEve;
	private String descPro;
	private int estadoLinea;
	private String tipoPro;
	/**
	 * payoutPosible and payoutRealizado are text, while cuotaPayout is a double and
	 * modalidadRelacionadaPayout an int. These are the same types LineaBoletoModeloKirolPocket
	 * uses, so the values pass between the two without parsing.
	 */
	private String payoutPosible;
	private String payoutRealizado;
	private double cuotaPayout;
	private int modalidadRelacionadaPayout;
	/**
	 * These eight fields mirror ActionPayout's fields in the order of its constructor. Passing
	 * isModLiveActionPayout(), getMayorQueAnteriorActionPayout() and the other six getters in turn
	 * rebuilds the nested object, and all-false, all-zero values give the same content as
	 * ActionPayout's no-argument constructor.
	 */
	private boolean modLiveActionPayout;
	private boolean mayorQueAnteriorActionPayout;
	private int payoutTypeActionPayout;
	private double pronostMasPtosPublicMayorCerrarActionPayout;
	private double pronostMasPtosPublicMenorCerrarActionPayout;
	private double pronostMenosPtosPublicMayorCerrarActionPayout;
	private double pronostMenosPtosPublicMenorCerrarActionPayout;
	private int topeLineasActionPayout;

	/**
	 * Twenty-six positional arguments with long runs of the same type: two booleans together,
	 * several ints, and four doubles in a row at the end. A swapped pair compiles silently and
	 * shifts a value into another column, so callers must keep the field order exactly.
	 */
	public LineaBoletoDB(String codBoletoLinea, String resultado, int codEve, int codNum, int codMod, String descMod,
			int codPro, int codCat, double cuota, long fechaEve, String descEve, String descPro, int estadoLinea,
			String tipoPro, String payoutPosible, String payoutRealizado, double cuotaPayout,
			int modalidadRelacionadaPayout, boolean modLiveActionPayout, boolean mayorQueAnteriorActionPayout,
			int payoutTypeActionPayout, double pronostMasPtosPublicMayorCerrarActionPayout,
			double pronostMasPtosPublicMenorCerrarActionPayout, double pronostMenosPtosPublicMayorCerrarActionPayout,
			double pronostMenosPtosPublicMenorCerrarActionPayout, int topeLineasActionPayout) {
		this.codBoletoLinea = codBoletoLinea;
		this.resultado = resultado;
		this.codEve = codEve;
		this.codNum = codNum;
		this.codMod = codMod;
		this.descMod = descMod;
		this.codPro = codPro;
		this.codCat = codCat;
		this.cuota = cuota;
		this.fechaEve = fechaEve;
		this.descEve = descEve;
		this.descPro = descPro;
		this.estadoLinea = estadoLinea;
		this.tipoPro = tipoPro;
		this.payoutPosible = payoutPosible;
		this.payoutRealizado = payoutRealizado;
		this.cuotaPayout = cuotaPayout;
		this.modalidadRelacionadaPayout = modalidadRelacionadaPayout;
		this.modLiveActionPayout = modLiveActionPayout;
		this.mayorQueAnteriorActionPayout = mayorQueAnteriorActionPayout;
		this.payoutTypeActionPayout = payoutTypeActionPayout;
		this.pronostMasPtosPublicMayorCerrarActionPayout = pronostMasPtosPublicMayorCerrarActionPayout;
		this.pronostMasPtosPublicMenorCerrarActionPayout = pronostMasPtosPublicMenorCerrarActionPayout;
		this.pronostMenosPtosPublicMayorCerrarActionPayout = pronostMenosPtosPublicMayorCerrarActionPayout;
		this.pronostMenosPtosPublicMenorCerrarActionPayout = pronostMenosPtosPublicMenorCerrarActionPayout;
		this.topeLineasActionPayout = topeLineasActionPayout;
	}

	public String getCodBoletoLinea() {
		return codBoletoLinea;
	}

	public String getResultado() {
		return resultado;
	}

	public int getCodEve() {
		return codEve;
	}

	public int getCodNum() {
		return codNum;
	}

	public int getCodMod() {
		return codMod;
	}

	public String getDescMod() {
		return descMod;
	}

	public int getCodPro() {
		return codPro;
	}

	public int getCodCat() {
		return codCat;
	}

	public double getCuota() {
		return cuota;
	}

	public long getFechaEve() {
		return fechaEve;
	}

	public String getDescEve() {
		return descEve;
	}

	public String getDescPro() {
		return descPro;
	}

	public int getEstadoLinea() {
		return estadoLinea;
	}

	public String getTipoPro() {
		return tipoPro;
	}

	public String getPayoutPosible() {
		return payoutPosible;
	}

	public String getPayoutRealizado() {
		return payoutRealizado;
	}

	public double getCuotaPayout() {
		return cuotaPayout;
	}

	public int getModalidadRelacionadaPayout() {
		return modalidadRelacionadaPayout;
	}

	public boolean isModLiveActionPayout() {
		return modLiveActionPayout;
	}

	public boolean getMayorQueAnteriorActionPayout() {
		return mayorQueAnteriorActionPayout;
	}

	public int getPayoutTypeActionPayout() {
		return payoutTypeActionPayout;
	}

	public double getPronostMasPtosPublicMayorCerrarActionPayout() {
		return pronostMasPtosPublicMayorCerrarActionPayout;
	}

	public double getPronostMasPtosPublicMenorCerrarActionPayout() {
		return pronostMasPtosPublicMenorCerrarActionPayout;
	}

	public double getPronostMenosPtosPublicMayorCerrarActionPayout() {
		return pronostMenosPtosPublicMayorCerrarActionPayout;
	}

	public double getPronostMenosPtosPublicMenorCerrarActionPayout() {
		return pronostMenosPtosPublicMenorCerrarActionPayout;
	}

	public int getTopeLineasActionPayout() {
		return topeLineasActionPayout;
	}
}
