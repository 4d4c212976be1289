/*
 * Holds a Google Maps MarkerOptions together with the Drawable shown for it; both are fixed in the
 * constructor and there are no setters, so an instance never changes which objects it refers to.
 */
package com.fensaren.kirolbet.map;

import android.graphics.drawable.Drawable;

/**
 * Clase Bean sencilla que contiene el marker y el icono correspondiente
 */
public class MarkerIcon
{

    private com.google.android.gms.maps.model.MarkerOptions marker;
    private Drawable icon;

    public MarkerIcon(com.google.android.gms.maps.model.MarkerOptions marker, Drawable icon)
    {
        this.marker = marker;
        this.icon = icon;
    }

    public com.google.android.gms.maps.model.MarkerOptions getMarker()
    {
        return marker;
    }

    public Drawable getIcon()
    {
        return icon;
    }
}
