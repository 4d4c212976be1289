// Stand-in for Google Play services' Api (com.google.android.gms:play-services-base), which needs the Google
// Play services app. MapView only hands LocationServices.API to GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
