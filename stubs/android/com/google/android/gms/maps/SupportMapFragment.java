// Stand-in for Google Maps' SupportMapFragment (com.google.android.gms:play-services-maps), whose served builds
// are AndroidX-based (not a support-library Fragment) and need the Google Play services app. A support-library
// Fragment, placed by activity_map_view's <fragment>, with an empty view where the map would be drawn;
// getMapAsync hands its GoogleMap to the callback on the main thread, as Google Maps does.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /**
     * Posts from any calling thread. The library's getMapAsync must be called on the main thread
     * and throws otherwise.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (map == null) map = new GoogleMap(getView());
                callback.onMapReady(map);
            }
        });
    }
}
