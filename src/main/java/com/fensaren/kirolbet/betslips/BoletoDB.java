/*
 * Carries one stored betslip row between the database code and the code that binds it back into a
 * statement, as a constructor plus read-only getters with no logic. All values are fixed at
 * construction. estado is an int here while BoletoModeloKirolPocket keeps it as text, and the four
 * date fields are longs rather than that model's strings, so converting between the two needs
 * explicit formatting.
 */
package com.fensaren.kirolbet.betslips;

/**
 * One row of the "boletos" table, with its dates as millisecond numbers. Built from a cursor
 * (GestorDeBoletos) or from a server answer (BetslipLimits), which binds it back column by
 * column.
 */
public class BoletoDB {

	private String codBoleto;
	private String id;
	private double cuota;
	/**
	 * eliminado and cobroBoletoPermitido are kept as text rather than booleans, so whatever the
	 * row or the answer held passes through unchanged.
	 */
	private String eliminado;
	private int estado;
	private long fechaEscaneado;
	private long fecha;
	private long fechaCierre;
	private long fechaCaducidad;
	private int hora;
	private double importe;
	private int numLineas;
	private double premio;
	private int sitCobro;
	private int tipoApuesta;
	private int estadoPayout;
	private double premioPayout;
	private double cuotaPayout;
	private String cobroBoletoPermitido;

	/**
	 * Nineteen positional arguments with runs of the same type, such as the four long dates in a
	 * row. A swapped pair compiles without complaint and stores a value in the wrong field, so
	 * callers must keep exactly this order.
	 */
	public BoletoDB(String codBoleto, String id, double cuota, String eliminado, int estado, long fechaEscaneado,
			long fecha, long fechaCierre, long fechaCaducidad, int hora, double importe, int numLineas, double premio,
			int sitCobro, int tipoApuesta, int estadoPayout, double premioPayout, double cuotaPayout,
			String cobroBoletoPermitido) {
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
		this.numLineas = numLineas;
		this.premio = premio;
		this.sitCobro = sitCobro;
		this.tipoApuesta = tipoApuesta;
		this.estadoPayout = estadoPayout;
		this.premioPayout = premioPayout;
		this.cuotaPayout = cuotaPayout;
		this.cobroBoletoPermitido = cobroBoletoPermitido;
	}

	public String getCodBoleto() {
		return codBoleto;
	}

	public String getId() {
		return id;
	}

	public double getCuota() {
		return cuota;
	}

	public String getEliminado() {
		return eliminado;
	}

	public int getEstado() {
		return estado;
	}

	public long getFechaEscaneado() {
		return fechaEscaneado;
	}

	public long getFecha() {
		return fecha;
	}

	public long getFechaCierre() {
		return fechaCierre;
	}

	public long getFechaCaducidad() {
		return fechaCaducidad;
	}

	public int getHora() {
		return hora;
	}

	public double getImporte() {
		return importe;
	}

	public int getNumLineas() {
		return numLineas;
	}

	public double getPremio() {
		return premio;
	}

	public int getSitCobro() {
		return sitCobro;
	}

	public int getTipoApuesta() {
		return tipoApuesta;
	}

	public int getEstadoPayout() {
		return estadoPayout;
	}

	public double getPremioPayout() {
		return premioPayout;
	}

	public double getCuotaPayout() {
		return cuotaPayout;
	}

	public String getCobroBoletoPermitido() {
		return cobroBoletoPermitido;
	}
}
