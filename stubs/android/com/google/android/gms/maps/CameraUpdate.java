// Stand-in for Google Maps' CameraUpdate (com.google.android.gms:play-services-maps), whose served builds are
// AndroidX-based and need the Google Play services app. Made by CameraUpdateFactory: either a camera position
// to move to or bounds to fit in view with a padding; GoogleMap.moveCamera carries it out.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    final CameraPosition position;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }
}
