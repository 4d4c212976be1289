/*
 * Static helpers shared by the betslip tests. setUp resets the backend, sets the device id and
 * empties the betslip, line and subscription tables; openMain builds MainActivity; scanned feeds a
 * scan result into it. await, column and execute let tests wait on and inspect the database. ctx
 * is assigned only by setUp, so setUp must run before any other helper, and every database helper
 * opens and closes Database around its own work.
 */
package com.fensaren.kirolbet.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;

import com.fensaren.kirolbet.backend.BackendServer;
import com.fensaren.kirolbet.database.Database;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.web.WebViewManager;
import com.google.zxing.integration.android.IntentIntegrator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the betslip tests: the stand-in, an empty wallet, the main screen, the scan's answer. */
public final class BetslipFixture {

    /**
     * Null until setUp runs.
     */
    public static Context ctx;

    /** The stand-in reset, a device id, no stored betslips, lines or subscriptions, a fresh WebView. */
    public static void setUp() {
        BackendServer.start();
        BackendServer.reset();
        ctx = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        WebViewManager.webView = null;
        Database db = new Database(ctx);
        // The instance methods below are used only between the static open and close calls, as
        // every helper in this class does.
        Database.open();
        // A null where clause deletes every row of the table.
        db.deleteRows("boletos", null);
        db.deleteRows("lineasBoleto", null);
        db.deleteRows("suscripciones", null);
        Database.close();
    }

    public static MainActivity openMain() {
        Intent intent = new Intent(ctx, MainActivity.class).putExtra("URL_EXTRA", "/Android/esp/index");
        return openMain(intent);
    }

    public static MainActivity openMain(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // A condition that is never true makes await simply pump the looper for the full second,
        // giving start-up work time to finish.
        await(() -> false, 1000);
        return activity;
    }

    /** The scanner hands the code back to the activity, as zxing's capture screen does. */
    public static void scanned(MainActivity activity, String code, String format) {
        // The extra names are the ones IntentIntegrator reads from a scan result.
        Intent data = new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", format);
        // REQUEST_CODE makes the activity treat the result as a finished scan.
        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, data);
    }

    /** Scans each code on the main screen and waits until its betslip is stored. */
    public static MainActivity stored(String... codes) {
        MainActivity activity = openMain();
        for (String code : codes) {
            scanned(activity, code, "CODE_128");
            // Each code gets up to 10 s to appear as exactly one boletos row; a timeout fails and
            // names the code.
            if (!await(() -> column("boletos", "idBoleto", "idBoleto = '" + code + "'").size() == 1, 10000)) {
                throw new AssertionError("betslip " + code + " not stored");
            }
        }
        return activity;
    }

    /** Lets the main looper and the background threads run until done holds, for at most timeoutMs. */
    public static boolean await(BooleanSupplier done, long timeoutMs) {
        // The deadline uses wall-clock time because background threads, not only the looper, must
        // make progress.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Idling before each check lets results posted by background threads run first.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and waiting carries on until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // One last idle and check after the deadline means a condition met during the final sleep
        // still counts.
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** The values of one column of the app's database, rows matching where (all when null), in column order. */
    public static List<String> column(String table, String column, String where) {
        Database db = new Database(ctx);
        Database.open();
        List<String> values = new ArrayList<>();
        // try-with-resources closes the cursor before the finally block closes the database.
        try (Cursor c = db.queryRows(new String[] { column }, where, null, null, null, column, table)) {
            while (c.moveToNext()) {
                // Only one column is requested, so index 0 is it; numbers come back as text, such
                // as "1600000000000".
                values.add(c.getString(0));
            }
        } finally {
            Database.close();
        }
        return values;
    }

    /** Runs a statement on the app's database (a test moving stored dates back, as days passing would). */
    public static void execute(String sql) {
        Database db = new Database(ctx);
        Database.open();
        db.execute(sql);
        Database.close();
    }

    public static String lastLoadedUrl() {
        // This reads the shadow of whichever WebView the most recent activity created, so openMain
        // must have run.
        return shadowOf(WebViewManager.webView).getLastLoadedUrl();
    }

    private BetslipFixture() {
    }
}
