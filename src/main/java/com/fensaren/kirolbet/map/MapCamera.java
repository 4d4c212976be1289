/*
 * Jumps the camera, without animation, to a point at a given zoom on MapView.googleMap, so it
 * works only once that map is ready.
 */
package com.fensaren.kirolbet.map;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class MapCamera {

    public static void moveCamera(LatLng latLng,int zoom){
        // A null target, as showNearestLocal passes when no marker is shown, leaves the camera
        // where it is.
        if(latLng!=null){
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLng)
                    .zoom(zoom)
                    .build();

            MapView.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }
}
