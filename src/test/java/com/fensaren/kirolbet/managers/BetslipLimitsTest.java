/*
 * Tests feed betslips straight into BetslipLimits.checkLimits, always with the INSERT mode, then
 * read the boletos and lineasBoleto tables to see what was kept. Count limits and keep times come
 * from string resources, so expected results are derived from them rather than fixed. Dates use
 * the "/Date(millis+offset)/" form built by date, and tests move them a whole day to either side
 * of a limit so the outcome never sits on the boundary.
 */
package com.fensaren.kirolbet.managers;

import com.fensaren.kirolbet.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import static com.fensaren.kirolbet.managers.BetslipFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules BoletosSaveTask and BoletosUpdateTask store betslips by: keep times, count limits, eviction, dates. */
@RunWith(RobolectricTestRunner.class)
public class BetslipLimitsTest {

    /**
     * One day in milliseconds, the margin placed on either side of each limit.
     */
    private static final long DAY = 86400000L;
    /**
     * The mode value passed as the last argument of checkLimits for every store in these tests.
     */
    private static final int INSERT = 1;

    @Before
    public void setUp() {
        BetslipFixture.setUp();
    }

    @Test
    public void aPendingBetslipOverTheLimitEvictsTheOldestScanned() throws Exception {
        int limit = Integer.parseInt(ctx.getString(R.string.kp_limite_cantidad_pendientes));
        // This stores limit + 1 pending betslips (estado 0) that close tomorrow. With a limit of
        // 3, p0 to p3 are stored and only p1 to p3 remain.
        for (int i = 0; i <= limit; i++) {
            BetslipLimits.checkLimits(ticket("p" + i, 0, 0, date(System.currentTimeMillis() + DAY)), false, ctx, INSERT);
            // The 2 ms pause gives each betslip a distinct time, so there is always a single
            // oldest one to evict.
            Thread.sleep(2);
        }
        List<String> ids = column("boletos", "idBoleto", null);
        assertEquals(limit, ids.size());
        assertFalse(ids.contains("p0"));
        assertTrue(ids.contains("p" + limit));
        // The evicted betslip's lines are removed along with it.
        assertEquals(0, column("lineasBoleto", "codBoletoLinea", "codBoletoLinea = 'p0'").size());
    }

    @Test
    public void anUnprizedBetslipIsStoredOnlyWithinItsKeepTimeAfterClosing() throws Exception {
        long keep = Long.parseLong(ctx.getString(R.string.kp_duracion_no_premiado_milliseconds));
        long now = System.currentTimeMillis();
        // Both have estado 2. The one closed a day beyond the keep time is not stored; the one
        // closed a day within it is.
        BetslipLimits.checkLimits(ticket("late", 2, 0, date(now - keep - DAY)), false, ctx, INSERT);
        BetslipLimits.checkLimits(ticket("recent", 2, 0, date(now - keep + DAY)), false, ctx, INSERT);
        assertEquals(Collections.singletonList("recent"), column("boletos", "idBoleto", null));
    }

    @Test
    public void aCollectedBetslipIsKeptShorterThanAnUncollectedPrizedOne() throws Exception {
        long collectedKeep = Long.parseLong(ctx.getString(R.string.kp_duracion_cobrado_milliseconds));
        String closed = date(System.currentTimeMillis() - collectedKeep - DAY);
        // Both have estado 1 and the same closing date, a day past the collected keep time; only
        // sitCob differs, 1 against 0.
        BetslipLimits.checkLimits(ticket("collected", 1, 1, closed), false, ctx, INSERT);
        BetslipLimits.checkLimits(ticket("prized", 1, 0, closed), false, ctx, INSERT);
        assertEquals(Collections.singletonList("prized"), column("boletos", "idBoleto", null));
    }

    @Test
    public void datesAreStoredAsTheirMillisWithoutTheOffset() throws Exception {
        long before = System.currentTimeMillis();
        // The "+0200" offset does not change the stored value: "/Date(1600000000000+0200)/" is
        // stored as 1600000000000.
        JSONObject ticket = ticket("d", 0, 0, "/Date(1600000000000+0200)/");
        // An empty fecha is stored as "0".
        ticket.getJSONObject("datos").put("fecha", "");
        BetslipLimits.checkLimits(ticket, false, ctx, INSERT);
        assertEquals(Collections.singletonList("1600000000000"), column("boletos", "fechaCierreBoleto", null));
        assertEquals(Collections.singletonList("0"), column("boletos", "fechaBoleto", null));
        // The keep time runs from the later of closing and storing.
        assertTrue(Long.parseLong(column("boletos", "fechaCaducidadBoleto", null).get(0)) >= before);
    }

    /**
     * The offset is always "+0100", and the date test shows storage ignores it.
     */
    private static String date(long millis) {
        return "/Date(" + millis + "+0100)/";
    }

    /** A betslip in the stored model (as BetslipScanTask builds it) with one football line. */
    private static JSONObject ticket(String id, int estado, int sitCob, String closing) throws JSONException {
        // One line with codCat 40, the category BetslipScanTest shows being subscribed, which
        // starts at the betslip's closing date.
        JSONObject line = new JSONObject().put("resultado", "").put("codEve", 5001).put("codLinea", 1).put("codMod", 1)
                .put("descMod", "1X2").put("codPro", 1).put("codCat", 40).put("cuota", 1.5).put("inicioEvento", closing)
                .put("descEve", "Athletic Club - Real Sociedad").put("descPro", "Athletic Club").put("estadoLinea", 0)
                .put("tipoPro", "1").put("PayoutPosible", 0).put("PayoutRealizado", 0).put("CuotaPayout", 0)
                .put("ModalidadRelacionadaPayout", 0);
        JSONObject datos = new JSONObject().put("codBol", "KB-" + id).put("cuota", 1.5).put("eliminado", false)
                .put("estado", String.valueOf(estado)).put("fecha", closing).put("fechaCierre", closing).put("hora", 1030)
                .put("importe", 10).put("premio", 15).put("sitCob", sitCob).put("tipoApuesta", 1).put("EstadoPayout", 0)
                .put("PremioPayout", 0).put("CuotaPayout", 0).put("lineas", new JSONArray().put(line));
        // The top-level id is what ends up in idBoleto, while datos carries "KB-" plus the id as
        // codBol.
        return new JSONObject().put("datos", datos).put("id", id).put("CobroBoletoPermitido", false);
    }
}
