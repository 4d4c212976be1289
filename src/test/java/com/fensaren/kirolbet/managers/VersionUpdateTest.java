/*
 * Tests the version check that MainActivity starts, against BackendServer's "version" data. For a
 * mandatory update, the app asks for storage, shows an offer that cannot be refused, downloads the
 * apk and hands it to the installer on the download-complete broadcast. An optional offer that is
 * put off stays hidden for the caducidadAvisoActu period. check calls VersionChecker directly and
 * returns its callback values.
 */
package com.fensaren.kirolbet.managers;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.backend.BackendServer;
import com.fensaren.kirolbet.web.WebAppInterfaceTest;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.web.WebViewManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Version check and update, started by MainActivity's start against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VersionUpdateTest {

    private Application ctx;

    @Before
    public void setUp() throws ReflectiveOperationException {
        WebAppInterfaceTest.forgetFileProviderRoots();
        BackendServer.start();
        BackendServer.reset();
        ctx = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        PrefsHelper.getPrefs(ctx).edit().putBoolean("tutorialHecho", true).putBoolean("haSeleccionadoComunidad", true)
                .putString("idComunidad", "1").commit();
    }

    @After
    public void tearDown() {
        WebViewManager.webView = null; // MainActivity's shared WebView is not left to later test classes
    }

    /**
     * Only versionServidor changes; the rest of the served version data, including the apk URL,
     * stays as served.
     */
    private void serveVersion(String version) {
        BackendServer.data().getAsJsonObject("version").addProperty("versionServidor", version);
    }

    private MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(ctx, MainActivity.class).putExtra("URL_EXTRA", "/Android/esp/Inicio")).setup().get();
    }

    /**
     * The dialog may be a platform or a support AlertDialog. The looper is idled so the click's
     * posted work runs.
     */
    private static void click(Dialog dialog, int which) {
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerMandatoryVersionAsksStorageThenDownloadsAndHandsTheApkToTheInstaller() throws Exception {
        serveVersion("1.1.0.0");
        MainActivity main = startMain();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog ask = ShadowDialog.getLatestDialog();
        // Without the permission, the storage explanation comes before any offer.
        assertEquals(ctx.getString(R.string.permiso_almacen),
                ((android.widget.TextView) ask.findViewById(android.R.id.message)).getText().toString());
        click(ask, DialogInterface.BUTTON_POSITIVE);
        // The permission request must use request code 702, the same code fed back below.
        assertEquals(702, shadowOf(main).getLastRequestedPermission().requestCode);

        // Robolectric does not answer permission requests, so the permission is granted and the
        // result delivered by hand.
        shadowOf(ctx).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(702, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The mandatory offer cannot be dismissed and hides its negative button.
        assertFalse(shadowOf(offer).isCancelable());
        assertEquals(View.GONE, offer.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(offer, DialogInterface.BUTTON_POSITIVE);

        DownloadManager dm = (DownloadManager) ctx.getSystemService(Application.DOWNLOAD_SERVICE);
        Cursor download = dm.query(new DownloadManager.Query());
        assertTrue(download.moveToFirst());
        // The download uses the apk URL from the served version data.
        assertEquals(BackendServer.baseUrl() + "/descargas/kirolbet.apk",
                download.getString(download.getColumnIndex(DownloadManager.COLUMN_URI)));

        // The completion broadcast is what starts the install.
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The apk is passed as a content URI from the app's provider for Download/Kirolbet.apk,
        // with read permission granted so the installer can open it.
        assertEquals("content://com.fensaren.kirolbet.provider/external_app_files/Download/Kirolbet.apk",
                install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void optionalUpdatePutOffIsNotOfferedAgainUntilCaducidadAvisoActu() throws Exception {
        serveVersion("1.0.1.0");
        // Granting storage up front makes the offer appear without the permission prompt.
        shadowOf(ctx).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startMain();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        long before = System.currentTimeMillis();
        click(offer, DialogInterface.BUTTON_NEGATIVE);
        long until = PrefsHelper.getPrefs(ctx).getLong("noMostrarMensajeActuHasta", 0);
        long wait = Long.parseLong(ctx.getString(R.string.caducidadAvisoActu));
        // The put-off time must lie between the click time plus the wait and now plus the wait.
        // The mandatory mode must stay off.
        assertTrue(until >= before + wait && until <= System.currentTimeMillis() + wait);
        assertFalse(PrefsHelper.getPrefs(ctx).getBoolean("modoActuObligatoria", false));

        // reset clears the last dialog, so any dialog found later comes from the second start.
        ShadowAlertDialog.reset();
        startMain();
        BackendServer.awaitRequests("/api/version", 2, 10000);
        // After the second version request, the looper runs for 20 rounds (about 1 s) so its
        // answer is handled, and still no dialog may appear.
        waitFor(() -> false, 20);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void storageRefusedForTheUpdateSaysSoAboutStorage() throws Exception {
        serveVersion("1.1.0.0");
        MainActivity main = startMain();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        main.onRequestPermissionsResult(702, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(ctx.getString(R.string.permiso_almacen), ((android.widget.TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void sameVersionIsNoUpdateAndAnOlderMajorVersionIsNoForcedOne() throws Exception {
        String url = BackendServer.baseUrl() + "/descargas/kirolbet.apk";
        // check returns isNew, mandatory and url. When the served version equals the app's,
        // neither isNew nor mandatory is set.
        assertArrayEquals(new Object[]{false, false, url}, check());
        serveVersion("0.9.0.0");
        assertArrayEquals(new Object[]{true, false, url}, check());
    }

    /**
     * Calls VersionChecker directly and waits until its callback has filled in isNew.
     */
    private Object[] check() throws InterruptedException {
        final Object[] got = new Object[3];
        new VersionChecker(ctx, PrefsHelper.getPrefs(ctx), (isNew, mandatory, url) -> {
            got[0] = isNew; got[1] = mandatory; got[2] = url;
        }).check();
        waitFor(() -> got[0] != null);
        return got;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        waitFor(done, 200);
    }

    /**
     * Polls for rounds × 50 ms, idling the main looper, and does not fail on timeout. A condition
     * that is always false just runs the looper for the whole time.
     */
    static void waitFor(BooleanSupplier done, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
