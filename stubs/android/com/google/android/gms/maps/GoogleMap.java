// Stand-in for Google Maps' GoogleMap (com.google.android.gms:play-services-maps), whose served builds are
// AndroidX-based and need the Google Play services app. Nothing is drawn: the map keeps the markers added
// (clear() removes them) and every camera move, so a run can read them back (getMarkers, getCameraMoves,
// getCameraPosition). As on a device, the camera-idle listener is called on the main thread once the map
// is ready and after each camera move, and the map-loaded callback once the map is shown.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    /** Zoom levels Google Maps allows. */
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    /** Google Maps' world is 256 dp wide at zoom 0. */
    private static final double WORLD_DP = 256;

    private final View view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    private final List<CameraPosition> cameraMoves = new ArrayList<CameraPosition>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private boolean myLocationEnabled;
    private OnCameraIdleListener cameraIdleListener;

    /** view: the map's view, whose size the camera fits bounds into. */
    GoogleMap(View view) {
        this.view = view;
        reportCameraIdle();
    }

    /**
     * Stores the flag without checking location permission. The library throws SecurityException
     * when neither location permission is granted.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * Returns nothing, whereas the library's addMarker returns the Marker it placed.
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public void clear() {
        markers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.bounds != null ? fit(update.bounds, update.padding) : update.position;
        cameraMoves.add(cameraPosition);
        reportCameraIdle();
    }

    private void reportCameraIdle() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onMapLoaded();
            }
        });
    }

    /** Stand-in only: the markers now on the map, in the order they were added. */
    public List<MarkerOptions> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<MarkerOptions>(markers));
    }

    /** Stand-in only: every camera position moved to, oldest first. */
    public List<CameraPosition> getCameraMoves() {
        return Collections.unmodifiableList(new ArrayList<CameraPosition>(cameraMoves));
    }

    /** The camera centred on the bounds, at the largest zoom that shows them inside the padding. */
    private CameraPosition fit(LatLngBounds bounds, int padding) {
        Resources resources = view != null ? view.getResources() : Resources.getSystem();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // With no view, or one not yet laid out, the display size is used. The library's bounds
        // update throws IllegalStateException when the map has no size yet.
        int width = view != null && view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        int height = view != null && view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        double density = metrics.density > 0 ? metrics.density : 1;
        double widthDp = Math.max(1, (width - 2 * padding) / density);
        double heightDp = Math.max(1, (height - 2 * padding) / density);

        double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
        double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
        double zoom = MAX_ZOOM;
        if (lngFraction > 0) zoom = Math.min(zoom, log2(widthDp / WORLD_DP / lngFraction));
        if (latFraction > 0) zoom = Math.min(zoom, log2(heightDp / WORLD_DP / latFraction));
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        return new CameraPosition(bounds.getCenter(), (float) zoom);
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return Math.log((1 + sin) / (1 - sin)) / 2;
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
