/*
 * Robolectric tests drive MapView and ListadoCercanos against the local BackendServer and read
 * results through MapView's static googleMap, filterSpinner and progressBar and through the stored
 * locales table. Every test opens the map with openMap. That method grants location first or
 * denies it at the prompt, sets the activity up and then waits until seven markers are shown and
 * the progress bar is gone. setUp must run first: it resets the server data, saves community id
 * "1" and clears the map's static flags and Database's static connection, so no shops or open
 * connection carry over. userAt must come before openMap, because the map reads the last known
 * location when it starts.
 */
package com.fensaren.kirolbet.map;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.backend.BackendServer;
import com.fensaren.kirolbet.database.Database;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.managers.PrefsHelper;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shop map (MapView) and its nearby list (ListadoCercanos), against the backend and Maps stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MapViewTest {

    private Application app;
    /**
     * Controller of the map opened last, kept so a test can later pause, stop and destroy that
     * activity after opening another.
     */
    private ActivityController<MapView> lastMap;

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        // Reset after start gives every test the server's initial data, so a test that edits a
        // shop does not affect the next one.
        BackendServer.reset();
        app = RuntimeEnvironment.getApplication();
        // The tests read the shops' expiry from the preference markers_1.
        PrefsHelper.saveString("idComunidad", "1", app);
        // Static state of the app that outlives a test's Application: the map's flags and the shared connection.
        MapView.openedFromLocales = false;
        MapView.markersLoaded = false;
        MainActivity.appContext = null;
        // Set through setStatic's reflection: a zero open count and null helper and database make
        // the next Database(app) connect for this test's Application.
        setStatic(Database.class, "openCount", new AtomicInteger());
        setStatic(Database.class, "helper", null);
        setStatic(Database.class, "database", null);
    }

    @Test
    public void firstOpenDownloadsShopsStoresThemAndFitsThemInViewWithoutPermission() throws Exception {
        openMap(false, new Intent());

        // One request to /api/locales and seven stored rows show the shops were downloaded once
        // and all written to the database.
        assertEquals(1, BackendServer.requests("/api/locales").size());
        assertEquals(7, localesRows());
        assertEquals(icon(R.drawable.casa_apuestas), marker("Kirolbet Bilbao Centro").getIcon().toString());
        assertEquals(icon(R.drawable.maq), marker("Bar Txoko").getIcon().toString());
        assertEquals(icon(R.drawable.pagador), marker("Cafetería Plaza").getIcon().toString());
        // The stored expiry lies in the future, which is what lets a later open read the rows
        // instead of downloading.
        assertTrue(PrefsHelper.getPrefs(app).getLong("markers_1", 0) > System.currentTimeMillis());
        // Every shop fitted: the camera on the middle of their bounds.
        CameraPosition camera = MapView.googleMap.getCameraPosition();
        // Midpoint of the extreme latitudes: (42.4627 + 43.34) / 2 = 42.90135, and for longitude
        // (-3.008 - 1.6458) / 2 = -2.3269. A zoom below 15 separates fitting all shops from
        // centring on one, which uses zoom 15.
        assertEquals((42.4627 + 43.34) / 2, camera.target.latitude, 1e-6);
        assertEquals((-3.008 - 1.6458) / 2, camera.target.longitude, 1e-6);
        assertTrue(camera.zoom < 15);
    }

    @Test
    public void laterOpenWithinExpiryReadsStoredShops() throws Exception {
        openMap(false, new Intent());
        openMap(false, new Intent());

        // Still one request after the second open, so the seven markers came from stored rows.
        assertEquals(1, BackendServer.requests("/api/locales").size());
        assertEquals(7, MapView.googleMap.getMarkers().size());
        assertEquals((42.4627 + 43.34) / 2, MapView.googleMap.getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void expiredShopsAreDownloadedAgain() throws Exception {
        openMap(false, new Intent());
        // An expiry one millisecond in the past forces the next open to download again.
        PrefsHelper.saveLong("markers_1", System.currentTimeMillis() - 1, app);
        openMap(false, new Intent());

        assertEquals(2, BackendServer.requests("/api/locales").size());
        // Seven rows and not fourteen: the second download replaces the stored shops rather than
        // adding to them.
        assertEquals(7, localesRows());
    }

    @Test
    public void shopWithoutAnAddressIsStoredWithTheShopsAfterIt() throws Exception {
        ((JsonObject) BackendServer.data().getAsJsonArray("locales").get(2)).remove("direccion");

        openMap(false, new Intent());

        assertEquals(7, localesRows());
        assertEquals(icon(R.drawable.maq), marker("Bar Txoko").getIcon().toString());
    }

    @Test
    public void filterShowsCashiersOnlyOrAll() throws Exception {
        openMap(false, new Intent());

        // Position 1 keeps only the four cashier shops, in this order. idle lets the spinner's
        // selection callback run on the main looper before the markers are read.
        MapView.filterSpinner.setSelection(1);
        idle();
        assertEquals(Arrays.asList("Kirolbet Bilbao Centro", "Kirolbet Donostia", "Cafetería Plaza", "Kirolbet Logroño"),
                titles(MapView.googleMap.getMarkers()));

        MapView.filterSpinner.setSelection(0);
        idle();
        assertEquals(7, MapView.googleMap.getMarkers().size());
    }

    @Test
    public void withPermissionOpenedFromShopsCentresOnNearestShop() throws Exception {
        // From 42.80, -1.60 the nearest shop lies at 42.8125, -1.6458, which the camera centres on
        // at zoom 15.
        userAt(42.80, -1.60);
        // The "LOCALES" extra set to "true" selects centring on the nearest shop instead of
        // fitting all of them.
        openMap(true, new Intent().putExtra("LOCALES", "true"));

        CameraPosition camera = MapView.googleMap.getCameraPosition();
        assertEquals(42.8125, camera.target.latitude, 1e-6);
        assertEquals(-1.6458, camera.target.longitude, 1e-6);
        assertEquals(15f, camera.zoom, 0);
    }

    @Test
    public void withPermissionOpenedFromShopsAgainCentresOnNearestStoredShop() throws Exception {
        userAt(42.80, -1.60);
        openMap(true, new Intent());
        // The second open finds the shops stored by the first, so the request count stays at one
        // while the camera still centres on the nearest.
        openMap(true, new Intent().putExtra("LOCALES", "true"));

        assertEquals(1, BackendServer.requests("/api/locales").size());
        assertEquals(42.8125, MapView.googleMap.getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void locationAllowedAtTheFirstPromptStillOpensTheNearbyList() throws Exception {
        // Built directly rather than through openMap, so this test can answer the prompt with
        // "granted" using the same request code.
        MapView map = Robolectric.buildActivity(MapView.class, new Intent(app, MapView.class)).setup().get();
        // The grant is recorded before the result arrives, so a permission check the activity
        // makes while handling it matches the answer.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        map.onRequestPermissionsResult(701, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> MapView.googleMap != null && MapView.googleMap.getMarkers().size() == 7
                && MapView.progressBar.getVisibility() != View.VISIBLE);

        openNearbyList(map);
    }

    @Test
    public void backReturnsToTheMainPage() throws Exception {
        MapView map = openMap(false, new Intent());

        // Back finishes the map and starts MainActivity with the linkIndex string as its
        // URL_EXTRA.
        map.onBackPressed();

        assertTrue(map.isFinishing());
        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(map.getString(R.string.linkIndex), next.getStringExtra("URL_EXTRA"));
    }

    @Test
    public void connectivityLossIsToldAndItsReturnReopensTheMap() throws Exception {
        MapView map = openMap(false, new Intent());
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = ShadowNetwork.newInstance(1);

        // Every network callback the app registered is told the network was lost; the activity
        // should answer with the perdida_conexion toast.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) callback.onLost(network);
        idle();
        assertEquals(map.getString(R.string.perdida_conexion), ShadowToast.getTextOfLatestToast());

        // The network's return makes the map finish itself and start a new MapView, read here from
        // the Application's started intents.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) callback.onAvailable(network);
        idle();
        assertTrue(map.isFinishing());
        Intent reopen = shadowOf(app).getNextStartedActivity();
        assertEquals(MapView.class.getName(), reopen.getComponent().getClassName());

        // The reopened map keeps its shops and its connection once the old one is destroyed.
        ActivityController<MapView> old = lastMap;
        MapView reopened = openMap(false, reopen);
        // The new map is set up before the old one is destroyed; the marker count and the nearby
        // list opening after this show the old teardown left the new map's state alone.
        old.pause().stop().destroy();
        assertEquals(7, MapView.googleMap.getMarkers().size());
        openNearbyList(reopened);
    }

    @Test
    public void nearbyListShowsNearestFirstAndTappingAShopZoomsTheMapToIt() throws Exception {
        userAt(42.80, -1.60);
        MapView map = openMap(true, new Intent());
        ListadoCercanos list = openNearbyList(map);

        List<String> order = new ArrayList<>();
        ListView listView = (ListView) list.findViewById(R.id.lista);
        // getView builds each row from the adapter, so the order is read without laying the list
        // out.
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            View row = listView.getAdapter().getView(i, null, listView);
            order.add(((TextView) row.findViewById(R.id.nombreLocal)).getText().toString());
        }
        // The shops sorted by distance from 42.80, -1.60, nearest first.
        assertEquals(Arrays.asList("Cafetería Plaza", "Kirolbet Donostia", "Kirolbet Logroño", "Bar Txoko",
                "Bar Kale", "Kirolbet Bilbao Centro", "Salón Getxo"), order);

        // Position 1 is Kirolbet Donostia: the list finishes and the map centres on its latitude
        // 43.3183 at zoom 15.
        shadowOf(listView).performItemClick(1);

        assertTrue(list.isFinishing());
        CameraPosition camera = MapView.googleMap.getCameraPosition();
        assertEquals(43.3183, camera.target.latitude, 1e-6);
        assertEquals(15f, camera.zoom, 0);
    }

    @Test
    public void nearbyListWithoutLocationHidesDistancesAndShowsThemOnceLocationIsAllowed() throws Exception {
        MapView map = openMap(false, new Intent());
        ListadoCercanos list = openNearbyList(map);
        ListView listView = (ListView) list.findViewById(R.id.lista);
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals(7, listView.getAdapter().getCount());
        // Without location, the first row's distance view is gone.
        assertEquals(View.GONE, row.findViewById(R.id.distLocal).getVisibility());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // After the grant, changing the list's own filter reloads it so distances can be worked
        // out.
        list.filterSpinner.setSelection(1);
        idle();
        // The old row is passed back as the view to reuse, so this checks that a recycled row
        // turns its distance views visible again.
        row = listView.getAdapter().getView(0, row, listView);
        assertEquals(View.VISIBLE, row.findViewById(R.id.distLocal).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.metros).getVisibility());
    }

    @Test
    public void nearbyListFilterFollowsTheMap() throws Exception {
        userAt(42.80, -1.60);
        MapView map = openMap(true, new Intent());
        MapView.filterSpinner.setSelection(1);
        idle();
        ListadoCercanos list = openNearbyList(map);

        ListView listView = (ListView) list.findViewById(R.id.lista);
        // The map's cashier filter carries into the list, which opens with the four cashier shops.
        assertEquals(4, listView.getAdapter().getCount());

        list.filterSpinner.setSelection(0);
        idle();
        assertEquals(7, listView.getAdapter().getCount());
        // Setting the list back to all shops also resets the map's spinner, so the filter is
        // shared in both directions.
        assertEquals(0, MapView.filterSpinner.getSelectedItemPosition());
    }

    // ------------------------------------------------------------------------------------------------ helpers

    private MapView openMap(boolean permission, Intent intent) throws Exception {
        // Granted before the activity is built, so its start-up check finds the permission;
        // otherwise the prompt is answered with a denial after setup.
        if (permission) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // setClass changes the caller's intent, so the connectivity test can pass the reopen
        // intent in unchanged.
        lastMap = Robolectric.buildActivity(MapView.class, intent.setClass(app, MapView.class)).setup();
        MapView map = lastMap.get();
        if (!permission) {
            // The user answers the location request with "deny".
            map.onRequestPermissionsResult(701, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    new int[]{PackageManager.PERMISSION_DENIED});
        }
        // The map is ready once seven markers are shown and the progress bar is hidden; idle then
        // runs work posted after that.
        waitFor(() -> MapView.googleMap != null && MapView.googleMap.getMarkers().size() == 7
                && MapView.progressBar.getVisibility() != View.VISIBLE);
        idle();
        return map;
    }

    private ListadoCercanos openNearbyList(MapView map) throws Exception {
        // The menu item must start ListadoCercanos. The list is then built from that same intent,
        // so any extras the map added reach it.
        shadowOf(map).clickMenuItem(R.id.listadoCercanos);
        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals(ListadoCercanos.class.getName(), next.getComponent().getClassName());
        ListadoCercanos list = Robolectric.buildActivity(ListadoCercanos.class, next).setup().get();
        idle();
        return list;
    }

    private void userAt(double latitude, double longitude) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The location is dated now, and the network provider is both enabled and given it as its
        // last known fix.
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    private int localesRows() {
        // Constructing a Database first sets up the static connection that open then counts. The
        // matching close keeps the count where it was.
        new Database(app);
        Database.open();
        Cursor cursor = new Database(app).query("localId", "locales", Database.locationColumns);
        int rows = cursor.getCount();
        cursor.close();
        Database.close();
        return rows;
    }

    /**
     * Throws when no marker has the title, so a failure names the missing shop.
     */
    private static MarkerOptions marker(String title) {
        for (MarkerOptions marker : MapView.googleMap.getMarkers()) if (marker.getTitle().equals(title)) return marker;
        throw new AssertionError("no marker " + title);
    }

    private static String icon(int drawable) {
        // Icons are compared by the descriptor's string, made here from the same drawable the app
        // should use.
        return BitmapDescriptorFactory.fromResource(drawable).toString();
    }

    private static List<String> titles(List<MarkerOptions> markers) {
        List<String> list = new ArrayList<>();
        for (MarkerOptions marker : markers) list.add(marker.getTitle());
        return list;
    }

    private static void idle() throws InterruptedException {
        // Five rounds of draining the main looper with short sleeps let background work post its
        // results and those results run.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds of 50 ms, about ten seconds. The last check is repeated outside the
        // loop, so a timeout fails with "timed out".
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.call());
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null receiver sets the static field; setAccessible lets this reach a field the test's
        // class cannot see directly.
        field.set(null, value);
    }
}
