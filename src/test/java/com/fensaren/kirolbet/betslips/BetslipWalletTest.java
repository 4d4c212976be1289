/*
 * Exercises the wallet functions the page calls on the interface registered as ANDAPPINTERFACE on
 * WebViewManager.webView: syncBoletos, deleteBoletos, updateBoletos and cobrarBoleto. Each test
 * stores betslips through BetslipFixture and calls the bridge directly, as the page would. It then
 * checks the returned JSON, the tables, the javascript: URL loaded back into the WebView and the
 * requests BackendServer received.
 */
package com.fensaren.kirolbet.betslips;

import android.os.AsyncTask;

import com.fensaren.kirolbet.backend.BackendServer;
import com.fensaren.kirolbet.managers.BetslipFixture;
import com.fensaren.kirolbet.web.WebViewManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static com.fensaren.kirolbet.managers.BetslipFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The betslip wallet as the page drives it through the JavaScript bridge. */
@RunWith(RobolectricTestRunner.class)
public class BetslipWalletTest {

    private static final String PENDING = "1000000000000000000000001";
    private static final String PRIZED = "20000000000000000000002";
    private static final String COLLECTED = "3000000000000000000000003";
    private static final String WITH_PAYOUT = "5000000000000000000000005";

    @Before
    public void setUp() {
        BetslipFixture.setUp();
    }

    @Test
    public void syncBoletosGivesThePageTheStoredBetslipsWithTheirPayout() throws Exception {
        stored(WITH_PAYOUT);
        // syncBoletos returns the wallet as a JSON array string; the payout fields checked below
        // come from WITH_PAYOUT's stored answer.
        JSONArray wallet = new JSONArray(bridge().syncBoletos());

        assertEquals(1, wallet.length());
        JSONObject betslip = wallet.getJSONObject(0);
        assertEquals(WITH_PAYOUT, betslip.getString("id"));
        assertTrue(betslip.getBoolean("CobroBoletoPermitido"));
        JSONObject datos = betslip.getJSONObject("datos");
        assertEquals("KB-0005", datos.getString("codBol"));
        assertEquals(1, datos.getInt("EstadoPayout"));
        assertEquals(12.0, datos.getDouble("PremioPayout"), 0);
        assertEquals(1.2, datos.getDouble("CuotaPayout"), 0);
        JSONObject line = datos.getJSONArray("lineas").getJSONObject(0);
        assertEquals(5003, line.getInt("codEve"));
        assertEquals("true", line.getString("PayoutPosible"));
        assertEquals(1.2, line.getDouble("CuotaPayout"), 0);
        JSONObject action = line.getJSONObject("ActionPayout");
        assertTrue(action.getBoolean("IsModLive"));
        assertEquals(2.5, action.getDouble("PronostMenosPtosPublicMayorCerrar"), 0);
        assertEquals(2, action.getInt("TopeLineas"));
    }

    @Test
    public void deleteBoletosRemovesTheBetslipWithItsLinesAndUnsubscribesItsEvents() throws Exception {
        stored(PENDING);
        bridge().deleteBoletos(new String[] { PENDING });

        // The tables are checked without waiting, so the rows and subscriptions must be gone by
        // the time deleteBoletos returns. The unsubscribe request is awaited separately.
        assertEquals(0, column("boletos", "idBoleto", null).size());
        assertEquals(0, column("lineasBoleto", "codBoletoLinea", null).size());
        assertEquals(0, column("suscripciones", "canal", null).size());
        BackendServer.awaitRequests("/push/unsubscribe", 1, 5000);
        JSONArray channels = new JSONObject(BackendServer.lastRequest("/push/unsubscribe").body).getJSONArray("Channels");
        // The channels are matched with their JSON quotes so that a longer id containing 5001 or
        // 6001 cannot pass; the whole list is the failure message.
        assertTrue(channels.toString(), channels.toString().contains("\"5001\"") && channels.toString().contains("\"6001\""));
    }

    @Test
    public void eachDeleteUnsubscribesOnlyItsOwnBetslipsEvents() throws Exception {
        stored(PRIZED);
        bridge().deleteBoletos(new String[] { PRIZED });
        stored(COLLECTED, PENDING); // COLLECTED follows PRIZED's event 5004 again
        bridge().deleteBoletos(new String[] { PENDING });

        // After both deletes 5004 stays subscribed, since COLLECTED still follows it, and the
        // second unsubscribe must leave it out.
        assertEquals(Collections.singletonList("5004"), column("suscripciones", "canal", null));
        BackendServer.awaitRequests("/push/unsubscribe", 2, 5000);
        assertFalse(BackendServer.lastRequest("/push/unsubscribe").body.contains("5004"));
    }

    @Test
    public void updateBoletosStoresTheOldAnswerThePageKept() throws Exception {
        stored(PRIZED);
        // The last loaded URL is a javascript: call with one argument. The text between the first
        // '(' and the final ')' is parsed as the kept answer.
        String js = lastLoadedUrl();
        JSONObject kept = new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
        kept.getJSONObject("RdoConsultaBoleto").getJSONObject("datos").put("SitCobro", 1);

        bridge().updateBoletos("[" + kept + "]");
        // Polls because the update is stored in the background.
        assertTrue(await(() -> column("boletos", "sitCobroBoleto", null).equals(Collections.singletonList("1")), 10000));
    }

    @Test
    public void updateBoletosWithALineLackingItsOddsLeavesTheWalletReadable() throws Exception {
        stored(PRIZED);
        JSONArray wallet = new JSONArray(bridge().syncBoletos());
        wallet.getJSONObject(0).getJSONObject("datos").getJSONArray("lineas").getJSONObject(0).remove("cuota");
        // The update runs on AsyncTask.SERIAL_EXECUTOR. A countDown queued behind it proves the
        // update has finished before the wallet is read again.
        bridge().updateBoletos(wallet.toString());
        CountDownLatch updated = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(updated::countDown);
        assertTrue(updated.await(10, TimeUnit.SECONDS));

        // The page reads its wallet again, from the bridge's own thread.
        FutureTask<String> sync = new FutureTask<>(bridge()::syncBoletos);
        // The call runs on a daemon thread so a hung call cannot keep the JVM alive; get with a 10
        // second timeout fails the test instead of hanging.
        Thread page = new Thread(sync);
        page.setDaemon(true);
        page.start();
        assertEquals(PRIZED, new JSONArray(sync.get(10, TimeUnit.SECONDS)).getJSONObject(0).getString("id"));
    }

    @Test
    public void cobrarBoletoCollectsTheBetslipAndTellsThePage() throws Exception {
        stored(PRIZED);
        bridge().cobrarBoleto(PRIZED);
        String result = "javascript:window.apiApp.cobroBoletoResult(";
        // Waits for both the page callback and sitCobroBoleto 1, in whichever order they arrive.
        assertTrue(await(() -> lastLoadedUrl().startsWith(result)
                && column("boletos", "sitCobroBoleto", null).equals(Collections.singletonList("1")), 10000));

        assertTrue(BackendServer.lastRequest("/api/boletos/consulta").param("listaBoletos").contains(PRIZED));
        // Exactly one cobro request must have reached BackendServer.
        assertEquals(1, BackendServer.requests("/api/boletos/cobro").size());
        String js = lastLoadedUrl();
        // Strips the call prefix and the closing ')' to read RdoCobroBoleto.
        JSONObject rdo = new JSONObject(js.substring(result.length(), js.length() - 1)).getJSONObject("RdoCobroBoleto");
        assertEquals(Arrays.asList("1", PRIZED), Arrays.asList(rdo.getString("Resultado"), rdo.getString("CodBoleto")));
    }

    /**
     * Relies on WebViewManager.webView already holding a WebView with this interface added under
     * ANDAPPINTERFACE.
     */
    private static WebViewManager.WebAppInterface bridge() {
        return (WebViewManager.WebAppInterface) shadowOf(WebViewManager.webView).getJavascriptInterface("ANDAPPINTERFACE");
    }
}
