/*
 * Builds a LocationListener that only writes to the app log: provider on and off events, and the
 * latitude and longitude of each new fix. MapView hands it to MapLocator for network updates and
 * removes it in onDestroy.
 */
package com.fensaren.kirolbet.map;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.fensaren.kirolbet.main.AppLog;

public class LocationLogListener {

    public static LocationListener createLogListener(){

        return new LocationListener(){

            public void onProviderDisabled(String provider){
                AppLog.log("LOC", "LocationProvider Disabled");
            }

            public void onProviderEnabled(String provider){
                AppLog.log("LOC", "LocationProvider Enabled");
            }

            // Left empty, so status changes produce no log line.
            public void onStatusChanged(String provider, int status, Bundle extras){
            }

            public void onLocationChanged(Location location){
                AppLog.log("LOC", "LocationChanged");
                AppLog.log("LAT", String.valueOf(location.getLatitude()));
                AppLog.log("LON", String.valueOf(location.getLongitude()));
            }
        };
    }


}
