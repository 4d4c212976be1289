// Stand-in for Google Play services' ConnectionResult (com.google.android.gms:play-services-base), which needs
// the Google Play services app. MapView only receives it in onConnectionFailed and reads nothing from it.
package com.google.android.gms.common;

/**
 * Carries no error code or resolution, unlike the library class.
 */
public final class ConnectionResult {
}
