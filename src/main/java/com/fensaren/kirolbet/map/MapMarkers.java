/*
 * Turns one stored venue into a map marker and files it into MapView's static lists by type. Types
 * 0, 1, 2, 4 and 5 go into allMarkers, type 1 also into betShopMarkers, and types 1, 4 and 5 into
 * cashierMarkers. Each entry pairs the marker options with a Drawable of the same image, which
 * list rows display.
 */
package com.fensaren.kirolbet.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fensaren.kirolbet.R;

public class MapMarkers {

    public static void addLocalMarker(Double lat, Double longi, String descripcion,
                                      String direccion, int tipoLocal,Context context) {

            Drawable icon;

            MarkerOptions marker = new MarkerOptions();
            LatLng position = new LatLng(lat, longi);

            marker.position(position);
            marker.title(descripcion);
            marker.snippet(direccion);

            // Included before any type check, so a type outside the handled set, such as 3, still
            // stretches the bounds even though it joins no list.
            MapView.boundsBuilder.include(position);

            // Type 1 gets casa_apuestas, type 2 gets maq, and types 0, 4 and 5 get pagador.
            if (tipoLocal == 0 || tipoLocal == 1 || tipoLocal == 2 || tipoLocal == 4 || tipoLocal == 5) {
                if (tipoLocal == 1) {
                    marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.casa_apuestas));
                    icon = context.getResources().getDrawable(R.drawable.casa_apuestas);
                } else if (tipoLocal == 2) {
                    marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.maq));
                    icon = context.getResources().getDrawable(R.drawable.maq);
                } else {
                    marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pagador));
                    icon = context.getResources().getDrawable(R.drawable.pagador);
                }

                MapView.allMarkers.add(new MarkerIcon(marker, icon));
            }

            // The same MarkerOptions object goes into every list it joins, so whichever icon is
            // set last is the one all of those lists show. For each type, the later calls set the
            // same image as the first.
            if (tipoLocal == 1) {
                marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.casa_apuestas));
                icon = context.getResources().getDrawable(R.drawable.casa_apuestas);
                MapView.betShopMarkers.add(new MarkerIcon(marker, icon));
            }
            if (tipoLocal == 1 || tipoLocal == 4 || tipoLocal == 5) {
                if (tipoLocal == 4 || tipoLocal == 5) {
                    marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pagador));
                    icon = context.getResources().getDrawable(R.drawable.pagador);
                } else {
                    marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.casa_apuestas));
                    icon = context.getResources().getDrawable(R.drawable.casa_apuestas);
                }
                MapView.cashierMarkers.add(new MarkerIcon(marker, icon));
            }
    }
}
