// Stand-in for Google Maps' CameraUpdateFactory (com.google.android.gms:play-services-maps), whose served
// builds are AndroidX-based and need the Google Play services app. MapCamera moves to a position; MapView
// fits the shown markers' bounds.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Only two factories; the library also has zoomTo, newLatLngZoom and others.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition, null, 0);
    }

    /** padding: pixels kept free between the bounds and the map's edges. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(null, bounds, padding);
    }
}
