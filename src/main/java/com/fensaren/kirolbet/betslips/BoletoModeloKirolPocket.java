/*
 * Builds the JSON the page sees for one stored betslip. Callers fill it from database values, Gson
 * serialises the non-transient fields under their @SerializedName keys, and the two transient
 * fields are read through getters to build the wrapper. There are no setters and no other logic,
 * so the constructor arguments alone decide the output.
 */
package com.fensaren.kirolbet.betslips;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A stored betslip with its lines, as the web page gets it from syncBoletos: Gson turns it into the
 * "datos" object, with the same keys as the "datos" of a server answer (the ones BetslipLimits and
 * GestorDeBoletos read), so the page can hand it back through updateBoletos. Dates are the
 * millisecond numbers stored in the database, as text. The id and CobroBoletoPermitido go in the
 * wrapper around "datos" (GestorDeBoletos.obtenerTodosLosBoletosJson), not in "datos".
 */
public class BoletoModeloKirolPocket {

	@SerializedName("codBol")
	private String codBoleto;
	/**
	 * transient makes Gson skip this field, which is how the id stays out of "datos"; it can only
	 * be read through getId.
	 */
	private transient String id;
	@SerializedName("cuota")
	private double cuota;
	@SerializedName("eliminado")
	private String eliminado;
	/**
	 * estado is text here although BoletoDB keeps it as an int, so it serialises as a JSON string
	 * rather than a number.
	 */
	@SerializedName("estado")
	private String estado;
	@SerializedName("fechaEscaneado")
	private String fechaEscaneado;
	@SerializedName("fecha")
	private String fecha;
	@SerializedName("fechaCierre")
	private String fechaCierre;
	@SerializedName("fechaCaducidad")
	private String fechaCaducidad;
	@SerializedName("hora")
	private int hora;
	@SerializedName("importe")
	private double importe;
	/**
	 * Each line is serialised with its own nested ActionPayout. With Gson's default settings, a
	 * null list is left out of the JSON entirely rather than written as an empty array.
	 */
	@SerializedName("lineas")
	private ArrayList<LineaBoletoModeloKirolPocket> lineas;
	@SerializedName("numLineas")
	private int numLineas;
	@SerializedName("premio")
	private double premio;
	@SerializedName("sitCob")
	private int sitCob;
	@SerializedName("tipoApuesta")
	private int tipoApuesta;
	@SerializedName("EstadoPayout")
	private int estadoPayout;
	@SerializedName("PremioPayout")
	private double premioPayout;
	@SerializedName("CuotaPayout")
	private double cuotaPayout;
	/**
	 * Also transient, so it never appears in "datos"; getCobroBoletoPermitido hands the text to
	 * the code that builds the wrapper.
	 */
	private transient String cobroBoletoPermitido;

	public BoletoModeloKirolPocket(String codBoleto, String id, double cuota, String eliminado, String estado,
			String fechaEscaneado, String fecha, String fechaCierre, String fechaCaducidad, int hora, double importe,
			ArrayList<LineaBoletoModeloKirolPocket> lineas, int numLineas, double premio, int sitCob, int tipoApuesta,
			int estadoPayout, double premioPayout, double cuotaPayout, String cobroBoletoPermitido) {
		this.codBoleto = codBoleto;
		this.id = id;
		this.cuota = cuota;
		this.eliminado = eliminado;
		this.estado = estado;
		this.fechaEscaneado = fechaEscaneado;
		this.fecha = fecha;
		this.fechaCierre = fechaCierre;
		this.fechaCaducidad = fechaCaducidad;
		this.hora = hora;
		this.importe = importe;
		this.lineas = lineas;
		this.numLineas = numLineas;
		this.premio = premio;
		this.sitCob = sitCob;
		this.tipoApuesta = tipoApuesta;
		this.estadoPayout = estadoPayout;
		this.premioPayout = premioPayout;
		this.cuotaPayout = cuotaPayout;
		this.cobroBoletoPermitido = cobroBoletoPermitido;
	}

	public String getId() {
		return id;
	}

	public String getCobroBoletoPermitido() {
		return cobroBoletoPermitido;
	}
}
