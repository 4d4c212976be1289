// Stand-in for Google Play services' FusedLocationProviderApi (com.google.android.gms:play-services-location),
// which needs the Google Play services app. The app only asks it for the last known location.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Only getLastLocation; the library interface also requests updates.
 */
public interface FusedLocationProviderApi {

    Location getLastLocation(GoogleApiClient client);
}
