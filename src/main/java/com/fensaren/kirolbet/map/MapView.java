/*
 * Activity that shows venues on a Google map, filters them through an action-bar spinner, jumps to
 * the nearest one and tracks the device location when permission is granted. onCreate builds the
 * Google API client and, once the location permission is known, setupMap waits for the map. It
 * then loads markers from the local database while a per-community expiry lies ahead, or otherwise
 * recreates the table and starts MarkersLoader, and wires the camera callbacks. The map, marker
 * lists, bounds builder and spinner are static fields that MapMarkers, MapLocator and MapCamera
 * read and write as well.
 */
package com.fensaren.kirolbet.map;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.analytics.AnalyticsTracker;
import com.fensaren.kirolbet.broadcastReceiver.ConnectivityReceivers;
import com.fensaren.kirolbet.database.Database;
import com.fensaren.kirolbet.database.LocaleTable;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.managers.ApiLevelUtils;
import com.fensaren.kirolbet.managers.MarkersLoader;
import com.fensaren.kirolbet.managers.PermissionHelper;
import com.fensaren.kirolbet.managers.PrefsHelper;
import com.fensaren.kirolbet.managers.UiStyler;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MapView extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

    /**
     * Set once the camera-idle callback has centred on the nearest venue, so that automatic
     * centring happens at most once; reset in onCreate.
     */
    public static boolean nearestCentered;
    /**
     * Both set in onCreateOptionsMenu from the menu's numberSpinner item; setupFilterSpinner uses
     * them, so it must run after that.
     */
    public static MenuItem spinnerMenuItem;
    public static Spinner filterSpinner;
    public static boolean markersLoaded;

    Activity activity;
    Context context;

    LocaleTable localeTable;

    int cacheDurationMs = 172800000;
    int locationIntervalMs = 5000;
    int nearbyCount = 5;

    /* Bounds */
    public static LatLngBounds.Builder boundsBuilder;

    public static ProgressBar progressBar;

    /* Local Markers */
    public static ArrayList<MarkerIcon> allMarkers = new ArrayList<MarkerIcon>();
    /**
     * Filled by MapMarkers.addLocalMarker with type 1 venues only.
     */
    static ArrayList<MarkerIcon> betShopMarkers = new ArrayList<MarkerIcon>();
    /**
     * Holds types 1, 4 and 5; shown by the second filter option, or from the start when
     * soloCajeros is 1.
     */
    static ArrayList<MarkerIcon> cashierMarkers = new ArrayList<MarkerIcon>();
    /**
     * After showAllMarkers or showCashierMarkers this is the same list object as allMarkers or
     * cashierMarkers, not a copy, so clearing either list also empties it.
     */
    public static ArrayList<MarkerIcon> visibleMarkers = new ArrayList<MarkerIcon>();
    /**
     * Set from the LOCALES extra. When true, MapLocator skips centring on the last fix, and the
     * first camera idle with visible markers centres on the nearest venue and then clears the
     * flag.
     */
    public static boolean openedFromLocales=false;

    /* Nearby Locales List*/
    ArrayList<ListItem> nearbyEntries = new ArrayList<ListItem>();

    /* Application Data */
    SharedPreferences prefs;
    /**
     * Created lazily on the first database load and kept for the activity's life.
     */
    Database databaseHelper;

    /* Google api*/
    public static GoogleApiClient apiClient;
    /**
     * Set in onMapReady; the static show and zoom methods and MapCamera draw on it, so they must
     * not run before the map is ready.
     */
    public static GoogleMap googleMap;
    /**
     * Built in setupFilterSpinner from the map_filter string array.
     */
    public static SpinnerAdapter filterAdapter;

    /* Location */
    static LocationManager locationManager;

    /**
     * Set in setupActionBar and handed to MarkersLoader when markers are downloaded.
     */
    public static ActionBar actionBar;
    /**
     * The most recently created map; onDestroy tears down the shared client and map only while
     * this still points at the activity being destroyed.
     */
    public static MapView instance;
    BroadcastReceiver receiver;

    /** receives android location changes */
    LocationListener locationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        // Set first so the permission checks and static helpers below refer to this activity.
        instance = this;
        nearestCentered = false;
        // Read before setupMap so that openedFromLocales is known when the location and camera
        // callbacks run.
        readLocalesExtra();

        // Sets context and locationListener, which loadMarkers and MapLocator rely on. onStart
        // connects the client built here.
        setupLocationApi();
        setupActionBar();

        setContentView(R.layout.activity_map_view);
        progressBar = (ProgressBar)findViewById(R.id.progressBarMapa);

        activity = this;
        // Progress styling is applied only on API levels above ICE_CREAM_SANDWICH_MR1.
        if (ApiLevelUtils.getApiLevel() > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            UiStyler.applyProgressStyle(activity,progressBar);
        }
        localeTable = LocaleTable.getInstance(this);

        // A fresh builder before any marker is added, because MapMarkers includes every position
        // in it; the show methods rebuild it later from the list they draw, which zoomToMarkers
        // and onMapLoaded then fit.
        boundsBuilder = new LatLngBounds.Builder();

        PermissionHelper.hasPermission(instance,701);
        // Without permission, request code 701 leads to onRequestPermissionsResult, which sets the
        // map up once the user answers; with permission, the map and location updates start at
        // once.
        if(!PermissionHelper.hasPermission(instance,701)) {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},701); }
        else {
            setupLocationApi();
            setupMap(true);
        }
    }

    private void readLocalesExtra() {
        // Only the exact string true sets the flag; a missing extra leaves the static value from
        // earlier.
        String localesExtra = getIntent().getStringExtra("LOCALES");
        if(localesExtra!=null)
        {
            openedFromLocales=localesExtra.equals("true");
        }
    }


    /* Activity StartUp*/


    @Override
    protected void onResume(){

        // Registered on every resume and unregistered on pause or stop, so each visible period has
        // exactly one receiver.
        IntentFilter filter = ConnectivityReceivers.getConnectivityFilter();
        receiver = ConnectivityReceivers.mapConnectivityReceiver();
        registerReceiver(receiver,filter);
        super.onResume();
    }

    private void loadMarkers(){

        this.prefs = PrefsHelper.getPrefs(this.context);

        // The stored value is an expiry time in milliseconds under markers_ plus the community id;
        // the default 0 means nothing was downloaded for that community.
        Long markersDataExpiration = prefs.getLong("markers_" + PrefsHelper.getCommunityId(this.context), 0);
        // Cached rows are used while the current time is at or before the expiry. Otherwise the
        // locales table is recreated, the lists are emptied and a MarkersLoader is started.
        if (markersDataExpiration != 0 && System.currentTimeMillis() <= markersDataExpiration) {
            loadMarkersFromDatabase();
        }else {

            try {

                AppLog.log("markers", "no hay Markers descargados antes => Borrar");
                LocaleTable.createTable(this);
                AppLog.log("markers", "no hay Markers descargados antes => BorraDO");
                clearMarkerLists();

                downloadMarkers(null);

            } catch (Exception e) {
                // a failed reload leaves the map without markers
            }
        }
    }

    private void downloadMarkers(URL markerServletURL){

        // Markers then come through MarkersLoader, which receives this activity, the prefs and the
        // action bar.
        new MarkersLoader(this, this.prefs, actionBar);
    }

    private void loadMarkersFromDatabase() {

        /* Performing markers data base query */
        clearMarkerLists();

        // Database.open and Database.close bracket each query.
        if(databaseHelper==null)databaseHelper=new Database(this);
        Database.open();
        Cursor cursor = databaseHelper.query("localId", "locales",Database.locationColumns);

        int localIdIndex= cursor.getColumnIndex("localId");
        int latitudIndex = cursor.getColumnIndex("latitud");
        int longitudIndex = cursor.getColumnIndex("longitud");
        int descripcionIndex = cursor.getColumnIndex("descripcion");
        int direccionIndex = cursor.getColumnIndex("direccion");
        int tipoIndex = cursor.getColumnIndex("tipo");

        while (cursor.moveToNext()) {

            AppLog.log("cursorAll", "Local: "+cursor.getString(localIdIndex));
            Double lat = cursor.getDouble(latitudIndex);
            Double longi = cursor.getDouble(longitudIndex);
            String descripcion = cursor.getString(descripcionIndex);
            String direccion = cursor.getString(direccionIndex);
            int tipoLocal = cursor.getInt(tipoIndex);

            // Each row becomes a marker and enters the static lists and the bounds builder
            // according to its tipo value.
            MapMarkers.addLocalMarker(lat,longi,descripcion,direccion,tipoLocal,this.context);
        }
        // In this class the progress bar is hidden only here, when markers come from the database.
        progressBar.setVisibility(View.GONE);
        cursor.close();
        Database.close();

        // Draws every loaded marker and rebuilds the bounds from them, so it needs googleMap to be
        // set.
        showAllMarkers();
    }

    private void clearMarkerLists() {
        nearbyEntries.clear();
        allMarkers.clear();
        cashierMarkers.clear();
        visibleMarkers.clear();
    }


    private void setupMap(final boolean locationEnabled){

        // The map fragment comes from activity_map_view, so setContentView must already have run.
        SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        fm.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {

                // Stored before loadMarkers because a database load ends in showAllMarkers, which
                // draws on this map.
                googleMap = map;

                loadMarkers();

                if(locationEnabled) {

                    // Reached only with locationEnabled true, that is after the location
                    // permission was found granted.
                    googleMap.setMyLocationEnabled(true);

                    // Centres on the network fix, or on the community default when no fix exists;
                    // with a fix, it skips centring when opened from the venues screen.
                    locationManager = MapLocator.setupLocationUpdates(context,locationListener);
                    lastKnownLocation();
                    googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                        @Override
                        public void onCameraIdle() {
                            AppLog.log("cercano", "onCameraIdle =>" + visibleMarkers.size());
                            // Runs after every camera move. Only the first idle with at least one
                            // visible marker, after opening from the venues screen, centres on the
                            // nearest venue; the two flags then stop it repeating.
                            if (openedFromLocales&&(!nearestCentered && visibleMarkers != null && visibleMarkers.size() != 0)) {
                                showNearestLocal(context);
                                nearestCentered = true;
                                openedFromLocales = false;
                            }
                        }
                    });
                }

                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        // Without location permission, the camera fits all shown markers with 50
                        // px padding once the map has loaded.
                        if (!PermissionHelper.hasPermission(instance, 701) &&
                                visibleMarkers.size() > 0) {
                            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 50);
                            googleMap.moveCamera(cu);
                        }
                    }
                });
            }
        });
    }

    /* Location Api */

    private void setupLocationApi() {

        // Stored for the anonymous map callbacks and the helpers that take a Context.
        context =this;

        // The builder's own callbacks are empty; the client serves the fused last location in
        // showNearestLocal and the isConnected checks in the menu.
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks(){
                    @Override
                    public void onConnected(Bundle connectionHint) {}
                    @Override
                    public void onConnectionSuspended(int cause) {}
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {}
                })
                .build();
        locationListener = LocationLogListener.createLogListener();
    }

    /* Action Bar Menu */

    private void setupActionBar() {
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        UiStyler.setArrowLogo(actionBar);
        actionBar.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.color.color_action_bar, null));
    }

    public void setupFilterSpinner(ActionBar actionBar) {

        try{
            // Removes the shadow under the action bar that holds the spinner.
            actionBar.setElevation(0.0f);

            String[] filterOptions = getResources().getStringArray(R.array.map_filter);

            filterAdapter = new FilterAdapter<String>(this, filterOptions,this);

            filterSpinner.setAdapter(filterAdapter);
            UiStyler.tintSpinner(filterSpinner,this);

            // A soloCajeros resource of 1 hides the filter and shows only cashier markers from the
            // start.
            if (getString(R.string.soloCajeros).equals("1")) {
                spinnerMenuItem.setVisible(false);
                showCashierMarkers();
            }

        } catch (Exception e) {
            // Any failure in the setup above is only printed; the selection listener below is
            // still attached.
            e.printStackTrace();
        }

        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {

                // Positions follow the map_filter array: 0 shows every marker, 1 shows only
                // cashier markers, and any other does nothing.
                switch (position){
                    case 0: showAllMarkers();break;
                    case 1: showCashierMarkers();break;
                    default: break;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }


    public static void showAllMarkers(){
        visibleMarkers = allMarkers;
        // Clears every drawn marker before the chosen list is added, and restarts the bounds so
        // they cover only the markers now shown.
        googleMap.clear();
        boundsBuilder = new LatLngBounds.Builder();
        for(int x = 0;x < allMarkers.size();x++){
            MarkerOptions mk = allMarkers.get(x).getMarker();
            googleMap.addMarker(mk);
            boundsBuilder.include(mk.getPosition());
        }
    }

    public static void showCashierMarkers() {

        visibleMarkers = cashierMarkers;

        // Same steps as showAllMarkers, over the cashier list.
        googleMap.clear();
        boundsBuilder = new LatLngBounds.Builder();
        for(int x = 0;x < cashierMarkers.size();x++){
            MarkerOptions mk = cashierMarkers.get(x).getMarker();
            googleMap.addMarker(mk);
            boundsBuilder.include(mk.getPosition());
        }
    }


    public static void showNearestLocal(Context context) {
        AppLog.log("cercano", "ObtenerMasCercano");

        // A starting value in metres larger than any distance on Earth, so the first marker always
        // becomes the candidate.
        double minimal = 999999999;
        double resultDistance = 0;
        double myLatitude = 0;
        double myLongitud = 0;

        // With no fused fix, the community default point from MapLocator becomes the reference
        // instead.
        Location lastUserLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        if (lastUserLocation == null) {

            /* Getting default location*/
            LatLng defaultLatLng = MapLocator.defaultLatLng(context);
            myLatitude = defaultLatLng.latitude;
            myLongitud = defaultLatLng.longitude;
        } else {
            myLatitude = lastUserLocation.getLatitude();
            myLongitud = lastUserLocation.getLongitude();
        }

        LatLng nearestLatLng = null;
        MarkerOptions mark = null;

        // Linear scan of the shown markers that keeps only strictly closer ones, so on a tie the
        // earlier marker stays.
        for(int x = 0;x < visibleMarkers.size();x++){
            mark = visibleMarkers.get(x).getMarker();
            LatLng compareLatLng = mark.getPosition();
            resultDistance = distanceMeters(
                    myLatitude, myLongitud,
                    compareLatLng.latitude, compareLatLng.longitude);
            if(resultDistance < minimal){
                minimal = resultDistance;
                nearestLatLng = compareLatLng;
            }
        }

        // Zoom 15 on the nearest marker; with no visible markers nearestLatLng stays null and the
        // camera does not move.
        MapCamera.moveCamera(nearestLatLng,15);
    }

    /**
     * Asks for the location permission with request code 701, as onCreate does, so that
     * onRequestPermissionsResult sets the map up again once the user answers.
     */
    public static void requestLocationPermission() {
        ActivityCompat.requestPermissions(instance,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},701);
    }

    public static void zoomToMarkers(){

        // Skipped when nothing is shown, because building bounds with no points throws.
        if (visibleMarkers.size() > 0) {
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 50);
            googleMap.moveCamera(cu);
        }
    }

    /*
    * Calculate distance between two points of map in meters
    *
    */
    public static double distanceMeters(double firstLat, double firstLng, double secondLat, double secondLng) {

        // Haversine formula with Earth's radius in miles, converted at 1609 metres per mile. For
        // example, two points one degree of latitude apart give 3958.75 × 0.017453 ≈ 69.09 miles,
        // about 111,170 m.
        double earthRadius = 3958.75;
        double dLat = Math.toRadians(secondLat - firstLat);
        double dLng = Math.toRadians(secondLng - firstLng);

        double haversine = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(firstLat)) * Math.cos(Math.toRadians(secondLat)) *
                        Math.sin(dLng / 2) * Math.sin(dLng / 2);
        double c = 2 * Math.atan2(Math.sqrt(haversine), Math.sqrt(1 - haversine));
        double distance = earthRadius * c;

        int meterConversion = 1609;
        return distance * meterConversion;
    }

    /*
    * Most accurate last known location among the enabled providers
    *
    * */

    public static Location lastKnownLocation() {

        // Only enabled providers are consulted. The fix with the smallest accuracy radius wins,
        // and null is returned when no provider has a fix; locationManager must already be set by
        // setupMap.
        List<String> providers = locationManager.getProviders(true);

        Location bestResult = null;
        float bestAccuracy = Float.MAX_VALUE;
        for (String provider : providers) {
            Location msLocation = locationManager.getLastKnownLocation(provider);
            if (msLocation != null && (bestResult == null || msLocation.getAccuracy() < bestAccuracy)) {
                bestResult = msLocation;
                bestAccuracy = msLocation.getAccuracy();
            }
        }
        return bestResult;
    }


    /* Activity Life Cycle */

    @Override
    protected void onStart() {
        super.onStart();
        // Connects the client built in setupLocationApi; showNearestLocal and the menu actions
        // depend on it being connected.
        apiClient.connect();
        AnalyticsTracker.trackScreen(this,"Map");
        AnalyticsTracker.activityStart(this);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Also called from onStop; the helper resets the field, so the second call finds null and
        // does nothing.
        unregisterReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver();
        AnalyticsTracker.activityStop(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        AppLog.log("MapView", "onCreate");
        getMenuInflater().inflate(R.menu.map_view, menu);

        spinnerMenuItem = menu.findItem(R.id.numberSpinner);
        // The action view must exist before setupFilterSpinner, which sets its adapter and
        // listener.
        filterSpinner = (Spinner) spinnerMenuItem.getActionView();

        // Hidden when no markers are shown yet at the time the menu is created.
        if (visibleMarkers.size() <= 0) {
            spinnerMenuItem.setVisible(false);
        }

        setupFilterSpinner(getSupportActionBar());

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        super.onOptionsItemSelected(item);

        AppLog.log("MapView", "onOptionsItemSelected");

        boolean result;
        Intent intent;
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                result=true;
                break;

            case R.id.listadoCercanos:

                // Both actions are silently ignored unless apiClient.isConnected() is true and at least one
                // marker is visible. The menu item still counts as handled.
                if (apiClient.isConnected() && visibleMarkers.size() >= 1) {
                    intent = new Intent(this, ListadoCercanos.class);
                    startActivity(intent);
                }

                result= true;
                break;

            case R.id.cercano:

                // Without permission only a denial message appears; with it, centring also needs a
                // connected client and at least one visible marker.
                if (!PermissionHelper.hasPermission(instance, 701)) {
                    PermissionHelper.showPermissionDenied(instance, 701);
                } else if (apiClient.isConnected() && visibleMarkers.size() >= 1) {
                    showNearestLocal(this);
                }

                result= true;
                break;

            default:
                result= false;
                break;
        }
        return result;
    }


    @Override
    public void onDestroy(){

        super.onDestroy();

        if(locationManager!=null){
            // Stops the network updates that MapLocator started for this listener.
            locationManager.removeUpdates(locationListener);
        }
        // The client and the map are static: a map reopened before this one is destroyed owns them.
        if(apiClient!=null&&instance==this){apiClient.disconnect();}

        if(googleMap!=null&&instance==this){googleMap.clear();}
        System.gc();
        AppLog.log("dalvik","clearCache");
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        returnToMain();
    }

    private void returnToMain(){

        System.gc();
        // The literal test is false, so only a non-null MainActivity.appContext leads to a plain
        // finish; otherwise MainActivity is started with the linkIndex URL before finishing.
        if("demobrand".contains("lite")||MainActivity.appContext!=null) {
            finish();
        }else{
            Intent intent = new Intent(this.context, MainActivity.class);
            intent.putExtra("URL_EXTRA", getString(R.string.linkIndex));
            startActivity(intent);
            finish();
        }
    }


    //#region Internal Methods

    @Override
    public void onConnected(Bundle bundle) {}

    /**
     * The client in setupLocationApi registers its own anonymous callbacks rather than these.
     */
    @Override
    public void onConnectionSuspended(int i) {}

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {}

    void unregisterReceiver() {
        try{
            // A second call finds the field null and skips unregistering; any other failure is
            // only logged.
            if(receiver!=null) {
                unregisterReceiver(receiver);
                receiver=null;
            }
        }catch (Exception ex){
            AppLog.log("exception","MapNetworkStateException "+ex);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 701: {

                // A refusal shows the denial message and builds the map without location; a grant,
                // or an empty result array, takes the other branch.
                if (grantResults.length > 0 &&
                        grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    PermissionHelper.showPermissionDenied(instance, 701);
                    setupMap(false);
                } else {
                    // onStart has already connected the client that setupLocationApi replaces.
                    apiClient.disconnect();
                    setupLocationApi();
                    apiClient.connect();
                    // With location enabled, the map starts updates and can centre on the nearest
                    // venue.
                    setupMap(true);
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    //#endregion
}
