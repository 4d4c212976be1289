/*
 * Starts network location updates for MapView and places the camera. It uses the device's last
 * known network fix if there is one. Without a fix, it uses a default point for the community,
 * with a zoom chosen from the community id. That default point is read from string resources keyed
 * by the id, and fixed coordinates are used when they are missing or unreadable.
 */
package com.fensaren.kirolbet.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.managers.PrefsHelper;

public class MapLocator {

    /**
     * Community ids compared with PrefsHelper.getCommunityId to give the fallback view a wider
     * zoom.
     */
    private static String regionCode7 = "7";
    private static String regionCode9 = "9";
    private static String regionCode21 = "21";
    private static String regionCode17 = "17";
    private static String regionCode16 = "16";

    /* Starts network location updates and centers the camera */

    public static LocationManager setupLocationUpdates(Context context, LocationListener locationListener) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.getProvider(LocationManager.NETWORK_PROVIDER);
        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        // Zero minimum time and distance ask for every update the network provider delivers; each
        // one reaches the listener until MapView removes it in onDestroy.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);

        if ( location != null)
        {
            /* center the camera on the last known location */
            try {
                LatLng currLocation = new LatLng(location.getLatitude(), location.getLongitude());

                /* opened map from locales -> camera moved on navigation*/
                if(!MapView.openedFromLocales){
                    MapCamera.moveCamera(currLocation,12);
                }

            } catch (Exception ex) {
                AppLog.log("ex", "" + ex);
            }
        } else {
            LatLng regionLatLong = defaultLatLng(context);

            // A lower zoom shows a wider area: id 7 gets 5, ids 9 and 17 get 6, ids 21 and 16 get
            // 7, and any other id keeps 8.
            int zoom = 8;

            if (PrefsHelper.getCommunityId(context).equals(regionCode7)) {
                zoom = 5;
            } else if (PrefsHelper.getCommunityId(context).equals(regionCode9) ||
                    PrefsHelper.getCommunityId(context).equals(regionCode17)) {
                zoom = 6;
            } else if (PrefsHelper.getCommunityId(context).equals(regionCode21) ||
                    PrefsHelper.getCommunityId(context).equals(regionCode16)) {
                zoom = 7;
            }

            MapCamera.moveCamera(regionLatLong,zoom);
        }

        return locationManager;
    }

    public static LatLng defaultLatLng(Context context){

        try {
            // For a community id of 3 this looks up latitudPorDefecto_3 and longitudPorDefecto_3.
            // A missing name yields identifier 0, so getString throws and the catch supplies the
            // fixed point.
            int latIdentifier = context.getResources().getIdentifier("latitudPorDefecto_" + PrefsHelper.getCommunityId(context), "string", context.getPackageName());
            int lonIdentifier = context.getResources().getIdentifier("longitudPorDefecto_" + PrefsHelper.getCommunityId(context), "string", context.getPackageName());

            String latStringValue = context.getResources().getString(latIdentifier);
            String lonStringValue = context.getResources().getString(lonIdentifier);

            double latitud = Double.parseDouble(latStringValue);
            double longitud = Double.parseDouble(lonStringValue);

            return new LatLng(latitud, longitud);
        }
        catch (Exception ex){
            // Also reached when Double.parseDouble cannot read one of the strings.
            return new LatLng(43.118027, -2.412872);
        }
    }
}
