// Stand-in for Google Play services' LocationServices (com.google.android.gms:play-services-location), which
// needs the Google Play services app. MapView adds LocationServices.API to its GoogleApiClient, and MapView
// and ListadoCercanos ask FusedLocationApi.getLastLocation(client) for the user's position. Without the fused
// provider, the last location is handed on from Android's LocationManager: the newest last known fix among
// the enabled providers, or null when none has one.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager locationManager =
                    (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) return null;
            Location newest = null;
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return newest;
        }
    };

    private LocationServices() {
    }
}
