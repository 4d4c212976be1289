package com.fensaren.kirolbet.suscriptions;

public class SuscripcionInfo {

	private String url;
	private String nombre;
	private Long hora;
	private String titulo;


	public SuscripcionInfo(String nombre, String url, String pais, String competicion,
			String local, String hora, String titulo) {

		this.url = url;
		this.nombre = nombre;
		this.hora = parsearHora(hora);
		this.titulo = titulo;

	}

	public String getNombre() {
		return nombre;
	}
	public String getTitulo() {
		return titulo;
	}
	public long getHora() {
		return hora;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Drops any "+digits" part first, then every non-digit. For example, "12:30+02" becomes 1230.
	 * Throws NumberFormatException when no digits remain.
	 */
	public Long parsearHora(String hora) {

		String h = hora.replaceAll("\\+[0-9]+", "").replaceAll("[^0-9]", "");
		return Long.valueOf(h);

	}

}
