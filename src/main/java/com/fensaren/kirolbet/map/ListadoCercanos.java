/*
 * Lists the map's currently visible markers, nearest first when location permission is granted, in
 * a screen whose action-bar spinner switches between all markers and cash machines only. Markers
 * come from MapView's static lists, and MapView.visibleMarkers is reassigned by this screen's
 * filter. Each filter change clears items, refills them through loadItems and notifies the
 * adapter. The spinner is created in onCreateOptionsMenu, after onCreate, so setupFilter must run
 * there. Tapping a row closes the screen and moves the map camera to that marker.
 */
package com.fensaren.kirolbet.map;

import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.maps.model.LatLng;
import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.analytics.AnalyticsTracker;
import com.fensaren.kirolbet.managers.PermissionHelper;
import com.fensaren.kirolbet.managers.UiStyler;

import java.util.ArrayList;
import java.util.Collections;

public class ListadoCercanos extends android.support.v7.app.AppCompatActivity {

    // --------------------------------------------------- VARIABLES ---------------------------------------------------

    ArrayList<ListItem> items = new ArrayList<>();
    ListView listView;

    /**
     * Built over the same items list object, so refilling items and calling notifyDataSetChanged
     * is enough to refresh the rows.
     */
    private NearbyListAdapter adapter;

    /**
     * Null until onCreateOptionsMenu takes it from the menu item's action view.
     */
    public Spinner filterSpinner;
    private MenuItem spinnerMenuItem;
    public FilterAdapter<CharSequence> filterAdapter;
    public android.support.v7.app.ActionBar actionBar;



    // --------------------------------------------------- OVERRIDE METHODS ---------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //ADJUST TITLE ACCORDINGLY TO LANGUAGE
        setTitle(getString(R.string.title_activity_listado_cercanos));

        setContentView(R.layout.activity_listado_cercanos);

        listView = (ListView) findViewById(R.id.lista);


        adapter = new NearbyListAdapter(this, items);
        com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter animationAdapter = new com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter(adapter);

        // The fade-in wrapper needs the list view set before it is attached as the list's adapter.
        animationAdapter.setAbsListView(listView);

        listView.setAdapter(animationAdapter);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListadoCercanos.this.finish();
                // The click position indexes items directly because the adapter shows that list in
                // order; 15 is the zoom level passed to the camera move.
                MapCamera.moveCamera(items.get(position).getMarker().getMarker().getPosition(), 15);
            }
        });

        // Setup the action bar
        setupActionBar();
    }


    @Override
    public void onStart() {
        super.onStart();
        AnalyticsTracker.trackScreen(this, "ListadoCercanos");
        AnalyticsTracker.activityStart(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.listado_cercanos, menu);

        // Set up spinner dropdown
        spinnerMenuItem = menu.findItem(R.id.numberSpinner);
        // Must be assigned before setupFilter, which sets its adapter and listener.
        filterSpinner = (Spinner) spinnerMenuItem.getActionView();
        setupFilter(getSupportActionBar());

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onStop() {
        super.onStop();
        AnalyticsTracker.activityStop(this);
    }


    // --------------------------------------------------- CALC---------------------------------------------------

    private void loadItems(){
        // With the permission, distances come from the last known location and items are sorted
        // nearest first. Without it, every distance is -1 and items are sorted with
        // MarkerCodeComparator.
        if (PermissionHelper.hasPermission(this, 701)) {
            // Reads the fused provider's cached last location through MapView's shared client,
            // which can be null.
            Location currentLocation = com.google.android.gms.location.LocationServices.FusedLocationApi.getLastLocation(MapView.apiClient);

            double currentLatitude =0;
            double currentLongitude=0;

            if (currentLocation == null) {
                // Assign default location.
                currentLatitude = 43.118027;
                currentLongitude = -2.412872;
            } else {
                currentLatitude = currentLocation.getLatitude();
                currentLongitude = currentLocation.getLongitude();
            }

            for(int m=0; m<MapView.visibleMarkers.size(); m++){
                LatLng position = MapView.visibleMarkers.get(m).getMarker().getPosition();

                // Distance in metres is truncated to a whole number by the int cast, so 1234.9
                // becomes 1234.
                Integer distance = (int) MapView.distanceMeters(currentLatitude, currentLongitude, position.latitude, position.longitude);

                items.add(new ListItem(MapView.visibleMarkers.get(m), distance));

            }
            // Ascending by distance, so the closest marker is the first row.
            Collections.sort(items, java.util.Comparator.comparing(ListItem::getDistance));
        }else {
            for (int m = 0; m < MapView.visibleMarkers.size(); m++)
                items.add(new ListItem(MapView.visibleMarkers.get(m), -1));

            Collections.sort(items, new MarkerCodeComparator());
        }
    }

    // --------------------------------------------------- TOOLAR

    private void setupActionBar() {
        actionBar = getSupportActionBar();

        actionBar.setDisplayShowTitleEnabled(false);

        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setDisplayShowCustomEnabled(false);

        actionBar.setHomeButtonEnabled(true);

        // Añade el logo al lado de la flecha
        UiStyler.setArrowLogo(actionBar);

        // Setup action bar color according to app configuration.
        actionBar.setBackgroundDrawable( android.support.v4.content.res.ResourcesCompat.getDrawable(getResources(), R.color.color_action_bar, null));
    }


    public void setupFilter(android.support.v7.app.ActionBar actionBar) {
        try {
            actionBar.setElevation(0.0F);
            String[] filters = getResources().getStringArray(R.array.map_filter);
            filterAdapter = new FilterAdapter<>(this, filters, this);
            filterSpinner.setAdapter(filterAdapter);
            // Starts on whichever filter the map screen currently has selected.
            filterSpinner.setSelection(MapView.filterSpinner.getSelectedItemPosition());
            UiStyler.tintSpinner(filterSpinner,this);

            // Only cash machines: hide the filter and show them.
            if (this.getString(R.string.soloCajeros).equals("1")){
                spinnerMenuItem.setVisible(false);
                showCashMachines();
            }

        }catch (Exception e)
        { e.printStackTrace(); }

        // Position 0 shows all markers and position 1 shows cash machines; no other position
        // changes the list.
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int position, long id) {
                switch (position) {
                    case 0:
                        showAllMarkers();
                        break;

                    case 1:
                        showCashMachines();
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {

            case android.R.id.home:
                finish();
                return true;

            default:
                // Returning false leaves any other menu item unhandled here.
                return false;
        }
    }


// ------------------------------------------------- FILTRAR ------------------------------------------------------------

    /** Muestra todos los markers */
    private void showAllMarkers() {
        // Plain assignment makes visibleMarkers refer to the same list as allMarkers, so the map's
        // visible set changes too.
        MapView.visibleMarkers = MapView.allMarkers;
        // Clearing first stops the new markers from being added after the old ones.
        items.clear();
        loadItems();
        adapter.notifyDataSetChanged();
        // Keeps the map screen's own spinner on the same filter as this list.
        MapView.filterSpinner.setSelection(0);
    }

    /** Muestra todos los cajeros */
    private void showCashMachines() {
        // Same steps as showAllMarkers, but with the cash machine list and filter position 1.
        MapView.visibleMarkers = MapView.cashierMarkers;
        items.clear();
        loadItems();
        adapter.notifyDataSetChanged();
        MapView.filterSpinner.setSelection(1);
    }


}
