// Stand-in for Google Maps' OnMapReadyCallback (com.google.android.gms:play-services-maps), whose served builds
// are AndroidX-based and need the Google Play services app. SupportMapFragment.getMapAsync hands the map here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap map);
}
