/*
 * Holds one row of the notifications list: its start as a Calendar, title, slug, event name and
 * tipo, plus an extra string. It has getters and setters for every field except extra, which can
 * only be set.
 */
package com.fensaren.kirolbet.notification;

import java.util.Calendar;

public class NotificacionEvento {

    /**
     * Used both for the displayed start date and for choosing the live or sport link.
     */
    private Calendar fecha;
    private String extra;
    private String titulo;
    private String slug;
    private String nombreEvento;
    /**
     * NotificacionAdapter draws tipo 1 as a header row and any other value as an event row;
     * removeTitleEvents counts only tipo 0 events under a header.
     */
    private int tipo;


    public Calendar getFecha() {
        return fecha;
    }

    public void setFecha(Calendar fecha) {
        this.fecha = fecha;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String nombre) {
        this.titulo = nombre;
    }


    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public int getTipo() {
        return this.tipo;
    }

    public String getNombreEvento() {
        return nombreEvento;
    }

    public void setNombreEvento(String nombreEvento) {
        this.nombreEvento = nombreEvento;
    }
}
