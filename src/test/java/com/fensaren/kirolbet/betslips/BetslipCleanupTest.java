/*
 * Checks the betslip cleanup from its two triggers, the landing's start and the daily alarm
 * service. Each test stores betslips through BetslipFixture and ages chosen ones by rewriting
 * their expiry in the database. It then fires the trigger, polls the tables until the expected
 * rows remain, and checks what the app asked BackendServer about.
 */
package com.fensaren.kirolbet.betslips;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.backend.BackendServer;
import com.fensaren.kirolbet.managers.BetslipFixture;
import com.fensaren.kirolbet.managers.PrefsHelper;
import com.fensaren.kirolbet.welcome.LandingSlider;
import com.fensaren.kirolbet.welcome.Welcome;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;

import static com.fensaren.kirolbet.managers.BetslipFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Stored betslips past their keep time are deleted, the rest asked again: at the landing's start and daily. */
@RunWith(RobolectricTestRunner.class)
public class BetslipCleanupTest {

    private static final String PENDING = "1000000000000000000000001";
    private static final String LOST = "40000000000000000000004";
    private static final String PRIZED = "20000000000000000000002";
    private static final String COLLECTED = "3000000000000000000000003";

    @Before
    public void setUp() {
        // Resets shared state before each test; ctx, stored, column, execute and await come from
        // the fixture through the static import.
        BetslipFixture.setUp();
    }

    @Test
    public void landingStartDeletesExpiredBetslipsAndAsksAgainForTheRest() {
        stored(PENDING, LOST);
        // Only LOST is aged past its keep time, so PENDING must survive and be asked about again.
        daysPassed(LOST, R.string.kp_duracion_no_premiado_milliseconds);
        // Meanwhile the pending betslip lost (SitPremio 2) at the operator's.
        ((JsonObject) BackendServer.data().getAsJsonArray("boletos").get(0)).addProperty("SitPremio", "2");

        // Marks the tour done and community 1 chosen before the landing is built.
        PrefsHelper.getPrefs(ctx).edit().putBoolean("tutorialHecho", true).putBoolean("haSeleccionadoComunidad", true)
                .putString("idComunidad", "1").commit();
        LandingSlider.shown(Robolectric.buildActivity(Welcome.class).setup().get());
        // The stored estadoBoleto becoming 2 within 10000 ms shows PENDING was asked again and the
        // answer saved.
        assertTrue(await(() -> column("boletos", "estadoBoleto", null).equals(Collections.singletonList("2")), 10000));

        assertEquals(Collections.singletonList(PENDING), column("boletos", "idBoleto", null));
        // LOST's lines are gone from lineasBoleto along with its row in boletos.
        assertEquals(0, column("lineasBoleto", "codBoletoLinea", "codBoletoLinea = '" + LOST + "'").size());
        // The consulta request lists the betslips asked about; LOST is absent, so it was deleted
        // before the asking.
        String asked = BackendServer.lastRequest("/api/boletos/consulta").param("listaBoletos");
        assertTrue(asked.contains(PENDING));
        assertFalse(asked.contains(LOST));
    }

    @Test
    public void dailyAlarmDeletesACollectedBetslipSoonerThanAnUncollectedPrizedOne() {
        stored(PRIZED, COLLECTED);
        // Both betslips age by the same collected keep time plus a day, yet PRIZED must survive,
        // so its own keep time has to be longer.
        daysPassed(PRIZED, R.string.kp_duracion_cobrado_milliseconds);
        daysPassed(COLLECTED, R.string.kp_duracion_cobrado_milliseconds);
        // The main screen set the daily alarm; it goes off.
        Intent fired = null;
        // Scans every scheduled alarm; intents without a component are passed over instead of
        // throwing.
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(ServicioLimpiezaBoletos24h.class.getName())) {
                assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
                fired = intent;
            }
        }
        assertNotNull(fired);
        // Starts the service with the alarm's saved intent, as the alarm going off would, using
        // flags 0 and startId 1.
        Robolectric.buildService(ServicioLimpiezaBoletos24h.class, fired).create().startCommand(0, 1);

        assertTrue(await(() -> column("boletos", "idBoleto", null).equals(Collections.singletonList(PRIZED)), 10000));
        assertEquals(Collections.singletonList(PRIZED), column("lineasBoleto", "codBoletoLinea", null));
        // Waits up to 5000 ms for a consulta request; the first one must name PRIZED.
        assertTrue(BackendServer.awaitRequests("/api/boletos/consulta", 1, 5000).get(0).param("listaBoletos").contains(PRIZED));
    }

    /** Moves the betslip's stored expiry back a day past the given keep time, as the days passing would. */
    private static void daysPassed(String id, int keepTime) {
        long keep = Long.parseLong(ctx.getString(keepTime));
        // The keep time is a string resource in milliseconds; subtracting keep plus 86400000, one
        // day, puts the expiry more than the keep time in the past. With a keep of 604800000, for
        // example, the expiry moves back 691200000 ms.
        execute("UPDATE boletos SET fechaCaducidadBoleto = fechaCaducidadBoleto - " + (keep + 86400000L)
                + " WHERE idBoleto = '" + id + "'");
    }
}
