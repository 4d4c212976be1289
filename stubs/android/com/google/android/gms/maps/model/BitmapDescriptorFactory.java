// Stand-in for Google Maps' BitmapDescriptorFactory (com.google.android.gms:play-services-maps), whose served
// builds are AndroidX-based and need the Google Play services app. MapMarkers makes each marker's icon from a
// drawable resource.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /**
     * Works without MapsInitializer, unlike the library's factory.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
