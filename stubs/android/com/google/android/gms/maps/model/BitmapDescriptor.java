// Stand-in for Google Maps' BitmapDescriptor (com.google.android.gms:play-services-maps), whose served builds
// are AndroidX-based and need the Google Play services app. A marker's icon, here the drawable resource it
// was made from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public String toString() {
        return "BitmapDescriptor{resourceId=0x" + Integer.toHexString(resourceId) + "}";
    }
}
