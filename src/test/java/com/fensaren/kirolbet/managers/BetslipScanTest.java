/*
 * Exercises the betslip scan path through MainActivity. The camera menu item, or a URL_EXTRA with
 * ESCANEAR set, must start the capture activity. A scan result fed in through
 * BetslipFixture.scanned must be sent to /api/boleto, handed to the page as a checkBoleto
 * javascript URL, and stored with its lines and subscriptions. pageAnswer takes the JSON argument
 * back out of that URL, and scanRequests reads what BackendServer recorded. Tests wait with await
 * because the request and the database writes finish off the main thread.
 */
package com.fensaren.kirolbet.managers;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.backend.BackendServer;
import com.fensaren.kirolbet.main.CaptureInAnyOrientation;
import com.fensaren.kirolbet.main.MainActivity;
import com.google.zxing.integration.android.IntentIntegrator;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static com.fensaren.kirolbet.managers.BetslipFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scanning a betslip: from the camera item or the landing cell to the zxing scan, and the scanned code's fate. */
@RunWith(RobolectricTestRunner.class)
public class BetslipScanTest {

    /**
     * The page receives the answer as a javascript URL: this prefix, the answer JSON, then one
     * closing parenthesis.
     */
    private static final String CHECK = "javascript:window.apiApp.checkBoleto(";
    /**
     * A code the backend answers as a valid betslip "KB-0001" with events 5001, 6001 and 7001, as
     * the stored rows below show.
     */
    private static final String CODE = "1000000000000000000000001";

    @Before
    public void setUp() {
        BetslipFixture.setUp();
    }

    @Test
    public void cameraItemAsksForTheCameraThenStartsTheScan() {
        MainActivity activity = openMain();
        shadowOf(activity).clickMenuItem(R.id.camera);
        // The camera has not been granted yet, so clicking the item asks for exactly that one
        // permission.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Collections.singletonList(Manifest.permission.CAMERA), Arrays.asList(asked.requestedPermissions));

        // The grant is recorded before the result is delivered, so a check of the permission
        // inside the result handler also passes.
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertScanStarted(activity);
    }

    @Test
    public void mainScreenOpenedByTheLandingCellStartsTheScan() {
        // The landing's ticket reader opens the main screen so (WelcomeTest covers the tap and the permission).
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.CAMERA);
        // The home path from linkIndex together with ESCANEAR set to the string "true".
        Intent fromLanding = new Intent(ctx, MainActivity.class).putExtra("URL_EXTRA", ctx.getString(R.string.linkIndex))
                .putExtra("ESCANEAR", "true");
        assertScanStarted(openMain(fromLanding));
    }

    @Test
    public void scannedCodeIsShownToThePageAndStoredWithItsFootballEvents() throws Exception {
        MainActivity activity = openMain();
        scanned(activity, CODE, "CODE_128");
        // Waits until both the two subscriptions and the single betslip are stored, for up to 10
        // s.
        assertTrue(await(() -> column("suscripciones", "canal", null).size() == 2
                && column("boletos", "codBoleto", null).size() == 1, 10000));

        // The scanned code is sent as the codBoleto request parameter.
        assertEquals(CODE, scanRequests().get(0).param("codBoleto"));
        JSONObject answer = pageAnswer();
        assertTrue(answer.getBoolean("IsValid"));
        assertEquals(Collections.singletonList("KB-0001"), column("boletos", "codBoleto", "idBoleto = '" + CODE + "'"));
        assertEquals(Collections.singletonList("0"), column("boletos", "estadoPayoutBoleto", null)); // no payout sent
        assertEquals(Arrays.asList("5001", "6001", "7001"), column("lineasBoleto", "codEveLinea", "codBoletoLinea = '" + CODE + "'"));
        // Only the football lines (codCat 40) are subscribed; the basketball one (7001) is not.
        assertEquals(Arrays.asList("5001", "6001"), column("suscripciones", "canal", null));
        // "/Date(millis+offset)/" is stored as its millis, for the line and for its event's subscription.
        String start = answer.getJSONObject("RdoConsultaBoleto").getJSONObject("datos").getJSONArray("Lineas")
                .getJSONObject(0).getString("inicioEvento");
        // The millis lie between '(' and '+': "/Date(1600000000000+0200)/" gives "1600000000000".
        String millis = start.substring(start.indexOf('(') + 1, start.indexOf('+'));
        assertEquals(Collections.singletonList(millis), column("lineasBoleto", "fechaEve", "codNumLinea = 1"));
        assertEquals(Collections.singletonList(millis), column("suscripciones", "fecha_inicio_evento", "canal = '5001'"));
    }

    @Test
    public void unknownCodeIsToldToThePageAndStoresNothing() throws Exception {
        MainActivity activity = openMain();
        scanned(activity, "9999999999999999999999999", "CODE_128");
        // After the page's answer arrives, 500 ms more pass so that any late write would show in
        // the tables.
        assertTrue(await(() -> lastLoadedUrl().startsWith(CHECK), 10000));
        await(() -> false, 500);

        JSONObject answer = pageAnswer();
        assertFalse(answer.getBoolean("IsValid"));
        assertEquals("Boleto no encontrado", answer.getString("Mensaje"));
        assertEquals(0, column("boletos", "codBoleto", null).size());
        assertEquals(0, column("lineasBoleto", "codEveLinea", null).size());
    }

    @Test
    public void codeOfAnotherFormatIsNotAskedForAndShowsTheScanError() {
        MainActivity activity = openMain();
        // The same code in QR format is turned down before any request is made, and the scan error
        // toast is shown instead.
        scanned(activity, CODE, "QR_CODE");
        assertTrue(await(() -> ctx.getString(R.string.scan_error).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(0, scanRequests().size());
    }

    private static void assertScanStarted(MainActivity activity) {
        // The scan is started for a result; reading the orientation extra with a default of true
        // means a missing extra also fails the test.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureInAnyOrientation.class.getName(), scan.getComponent().getClassName());
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        assertFalse(scan.getBooleanExtra("SCAN_ORIENTATION_LOCKED", true));
    }

    private static List<BackendServer.Recorded> scanRequests() {
        // requests may return paths that only begin with "/api/boleto", so the filter keeps the
        // scan endpoint itself.
        return BackendServer.requests("/api/boleto").stream().filter(r -> r.path.equals("/api/boleto"))
                .collect(Collectors.toList());
    }

    private static JSONObject pageAnswer() throws Exception {
        String js = lastLoadedUrl();
        assertTrue(js, js.startsWith(CHECK));
        // Cutting off the prefix and the final ')' leaves the JSON answer passed to checkBoleto.
        return new JSONObject(js.substring(CHECK.length(), js.length() - 1));
    }
}
