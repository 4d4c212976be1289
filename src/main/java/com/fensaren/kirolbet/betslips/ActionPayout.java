/*
 * Holds the payout rules of one betslip line as fixed values. They are set once, through the
 * eight-argument constructor or by Gson filling the fields, and are only read back through the
 * getters. Gson works on the fields directly, so the @SerializedName keys decide the JSON keys,
 * not the field or getter names.
 */
package com.fensaren.kirolbet.betslips;

import com.google.gson.annotations.SerializedName;

/**
 * Payout rules of one betslip line, as the server sends them in a line's "ActionPayout" object.
 * The JSON names are kept for Gson, so a stored line goes back to the page with the same keys
 * (see GestorDeBoletos.obtenerTodosLosBoletosJson). Values are doubles since callers pass both
 * floats (read from the database) and doubles (read from JSON).
 */
public class ActionPayout {

	@SerializedName("IsModLive")
	private boolean modLive;
	@SerializedName("MayorQueAnterior")
	private boolean mayorQueAnterior;
	@SerializedName("PayoutType")
	private int payoutType;
	/**
	 * These four doubles differ only in the Mas/Menos and Mayor/Menor parts of their names, and
	 * the getters keep the same pairing. Mixing two of them up compiles but moves a value under
	 * another key.
	 */
	@SerializedName("PronostMasPtosPublicMayorCerrar")
	private double pronostMasPtosPublicMayorCerrar;
	@SerializedName("PronostMasPtosPublicMenorCerrar")
	private double pronostMasPtosPublicMenorCerrar;
	@SerializedName("PronostMenosPtosPublicMayorCerrar")
	private double pronostMenosPtosPublicMayorCerrar;
	@SerializedName("PronostMenosPtosPublicMenorCerrar")
	private double pronostMenosPtosPublicMenorCerrar;
	@SerializedName("TopeLineas")
	private int topeLineas;

	/**
	 * A line without payout rules: both flags false and every number 0.
	 */
	public ActionPayout() {
	}

	/**
	 * The arguments follow the order of the fields and of the eight ActionPayout columns of
	 * LineaBoletoDB, so a stored line's values can be passed in getter by getter. Every value is
	 * kept as given, with no check or rounding.
	 */
	public ActionPayout(boolean modLive, boolean mayorQueAnterior, int payoutType,
			double pronostMasPtosPublicMayorCerrar, double pronostMasPtosPublicMenorCerrar,
			double pronostMenosPtosPublicMayorCerrar, double pronostMenosPtosPublicMenorCerrar, int topeLineas) {
		this.modLive = modLive;
		this.mayorQueAnterior = mayorQueAnterior;
		this.payoutType = payoutType;
		this.pronostMasPtosPublicMayorCerrar = pronostMasPtosPublicMayorCerrar;
		this.pronostMasPtosPublicMenorCerrar = pronostMasPtosPublicMenorCerrar;
		this.pronostMenosPtosPublicMayorCerrar = pronostMenosPtosPublicMayorCerrar;
		this.pronostMenosPtosPublicMenorCerrar = pronostMenosPtosPublicMenorCerrar;
		this.topeLineas = topeLineas;
	}

	public boolean isModLive() {
		return modLive;
	}

	public boolean getMayorQueAnterior() {
		return mayorQueAnterior;
	}

	public int getPayoutType() {
		return payoutType;
	}

	public double getPronostMasPtosPublicMayorCerrar() {
		return pronostMasPtosPublicMayorCerrar;
	}

	public double getPronostMasPtosPublicMenorCerrar() {
		return pronostMasPtosPublicMenorCerrar;
	}

	public double getPronostMenosPtosPublicMayorCerrar() {
		return pronostMenosPtosPublicMayorCerrar;
	}

	public double getPronostMenosPtosPublicMenorCerrar() {
		return pronostMenosPtosPublicMenorCerrar;
	}

	public int getTopeLineas() {
		return topeLineas;
	}
}
