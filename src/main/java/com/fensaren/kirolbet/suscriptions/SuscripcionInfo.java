/*
 * Holds one subscribed event's ids and title, plus a numeric time that the constructor parses from
 * its text form.
 */
package com.fensaren.kirolbet.suscriptions;

public class SuscripcionInfo {

	private String idCompeticion;
	private String idEvento;
	private Long hora;
	private String titulo;


	public SuscripcionInfo(String idEvento, String idCompeticion, String idEquipoCasa, String idEquipoVisitante,
			String status, String hora, String titulo) {

		this.idCompeticion = idCompeticion;
		this.idEvento = idEvento;
		this.hora = parsearHora(hora);
		this.titulo = titulo;

	}

	public String getIdEvento() {
		return idEvento;
	}
	public String getTitulo() {
		return titulo;
	}
	public long getHora() {
		return hora;
	}

	public String getIdCompeticion() {
		return idCompeticion;
	}

	public Long parsearHora(String hora) {

		// Each '+' run of digits is removed first, then every remaining non-digit, e.g. "12:30+02"
		// becomes "1230" and parses to 1230; if no digits remain, Long.valueOf throws
		// NumberFormatException out of the constructor.
		String h = hora.replaceAll("\\+[0-9]+", "").replaceAll("[^0-9]", "");
		return Long.valueOf(h);

	}

}
