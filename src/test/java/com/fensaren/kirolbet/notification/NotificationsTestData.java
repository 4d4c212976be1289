/*
 * Static methods shared by the notification tests. start resets the server, gives the device its
 * id and releases Database opens left by an earlier test. competition, team and event store rows
 * in the competiciones, suscripcionesEquipo and suscripciones tables, and value reads one column
 * back. Each of these opens the shared Database around its one call and closes it after, so the
 * open count ends where it began. await and settle turn the main looper while checking a condition
 * or the AsyncTask pool, and layout gives views a phone-sized frame.
 */
package com.fensaren.kirolbet.notification;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.fensaren.kirolbet.backend.BackendServer;
import com.fensaren.kirolbet.database.Database;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Shared set-up of the notifications and subscriptions tests: device id, stored rows, waiting. */
public final class NotificationsTestData {

    private NotificationsTestData() {
    }

    /** Starts the stand-in with fresh data and gives the device its id. */
    public static Context start() throws InterruptedException {
        BackendServer.start();
        BackendServer.reset();
        Context ctx = RuntimeEnvironment.getApplication();
        // Constructed before anything else so the app's database works with this test's
        // Application.
        new Database(ctx);
        // The device id "test-device" is the one the tests look up registrations and channels by
        // on the server.
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        try {
            // Static state outlives a test: opens the app left counted would keep the last test's database in use.
            Field opens = Database.class.getDeclaredField("openCount");
            opens.setAccessible(true);
            while (((AtomicInteger) opens.get(null)).get() > 0) Database.close();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return ctx;
    }

    public static void competition(Context ctx, int id, String name, int following) {
        ContentValues cv = new ContentValues();
        cv.put("valueCompeticion", id);
        cv.put("nombreCompeticion", name);
        // The statistics path ends in the competition's id.
        cv.put("estadisticasCompeticion", "http://localhost:8089/Android/esp/Estadisticas/Competicion/" + id);
        cv.put("siguiendoCompeticion", following);
        insert(ctx, cv, "competiciones");
    }

    public static void team(Context ctx, int id, String name, int competition, int following) {
        ContentValues cv = new ContentValues();
        cv.put("valueEquipo", id);
        cv.put("nombreEquipo", name);
        // Stored as text, as the activation flag and competition id of events are.
        cv.put("competicionEquipo", String.valueOf(competition));
        cv.put("siguiendo", following);
        insert(ctx, cv, "suscripcionesEquipo");
    }

    public static void event(Context ctx, String id, String name, long start, String competition, int active) {
        ContentValues cv = new ContentValues();
        cv.put("canal", id);
        cv.put("activado", String.valueOf(active));
        // Start time in epoch milliseconds, which the tests set relative to the current time.
        cv.put("fecha_inicio_evento", start);
        cv.put("nombre_evento", name);
        cv.put("idCompeticion", competition);
        insert(ctx, cv, "suscripciones");
    }

    private static void insert(Context ctx, ContentValues cv, String table) {
        Database db = new Database(ctx);
        Database.open();
        db.insert(cv, table);
        Database.close();
    }

    /** One value of a stored row, or null when no row matches. */
    public static String value(Context ctx, String table, String column, String where) {
        Database db = new Database(ctx);
        Database.open();
        Cursor c = db.queryRows(new String[]{column}, where, null, null, null, null, table);
        // Only the first column of the first matching row is read; no match gives null.
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        Database.close();
        return v;
    }

    /** Runs the main looper, its clock going on as the screen's frames do, until the condition holds (at most 10 s). */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            // Each round advances the looper's clock by 50 ms and then checks, so a condition
            // already true returns after one round. The sleep gives background threads real time.
            // After 200 rounds false is returned and the caller decides whether to fail.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** Lets the test's background work end, so none of it touches the next test's database. */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0, i = 0; quiet < 5 && i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Five quiet rounds in a row are needed, with nothing running and nothing queued in
            // the pool. Any busy round starts the count again, and 200 rounds bound the wait.
            quiet = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() ? quiet + 1 : 0;
            Thread.sleep(50);
        }
    }

    /** Lays a view tree out at phone size, so lists make their rows. */
    public static void layout(View root) {
        // Exact 1080 by 1920 sizes, so the lists measure as on a phone screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }
}
