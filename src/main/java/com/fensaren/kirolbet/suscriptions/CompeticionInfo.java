/*
 * Immutable value holder for one competition's name, image, code, state and a timestamp, all set
 * once in the constructor and read back through getters.
 */
package com.fensaren.kirolbet.suscriptions;

public class CompeticionInfo {

	private String nombre;
	/**
	 * Boxed, but the constructor fills it from a primitive long, so getFecha's unboxing never
	 * meets null.
	 */
	private Long fecha;
	private String imagen;
	private String codigo;
	private int estado;

	public CompeticionInfo(String nombre, String imagen, long fecha,
			String codigo, int estado) {
		
		this.nombre=nombre;
		this.estado=estado;
		this.fecha=fecha;
		this.imagen=imagen;
		this.codigo=codigo;
		
	}
	
	public String getCodigo() {
		return codigo;
	}
  
	public String getNombre() {
		return nombre;
	}

	public String getImagen() {
		return imagen;
	} 

	public long getFecha() {
		return fecha;
	}

	public int getEstado() {
		return estado;
	}
}
