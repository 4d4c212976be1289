/*
 * Checks the database layer two ways. Subscription rows are saved through SubscriptionTable and
 * read back, and a file left at schema version 117 is opened so the upgrade path runs. The second
 * test reads Database's private openCount to close every open reference before replacing the file.
 */
package com.fensaren.kirolbet.database;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fensaren.kirolbet.notification.EventItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;

/** The core layer's store: subscription rows saved through SubscriptionTable into SQLite and read back; an older file upgraded. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTableTest {

    @Test
    public void savedSubscriptionIsReadBackAndABackgroundRefreshKeepsItsState() {
        Application ctx = RuntimeEnvironment.getApplication();
        SubscriptionTable table = SubscriptionTable.getInstance(ctx);
        // openDatabase must come before the table is used, and closeDatabase after the read.
        SubscriptionTable.openDatabase();
        table.saveSubscription("5001", true, 1000L, "Real Sociedad - Athletic", "1", false);
        // Saving event 5001 again updates the one row. The asserts show that with the last
        // argument true it takes the new start time of 2000 but keeps the active flag true from
        // the first save.
        table.saveSubscription("5001", false, 2000L, "Real Sociedad - Athletic", "1", true);
        Vector<EventItem> rows = table.getSubscriptions();
        SubscriptionTable.closeDatabase();

        assertEquals(1, rows.size());
        EventItem row = rows.get(0);
        assertEquals("5001", row.getUrl());
        assertTrue(row.isActive());
        assertEquals(2000L, row.getStartTime());
        assertEquals("1", row.getCompetitionId());
    }

    @Test
    public void aFileFromBeforeVersion118OpensWithTheCurrentBetslipTables() throws Exception {
        Application ctx = RuntimeEnvironment.getApplication();
        Field opens = Database.class.getDeclaredField("openCount");
        opens.setAccessible(true);
        while (((AtomicInteger) opens.get(null)).get() > 0) Database.close();
        ctx.deleteDatabase("KRJKADB.db");
        SQLiteDatabase old = ctx.openOrCreateDatabase("KRJKADB.db", 0, null);
        old.execSQL("CREATE TABLE boletos (codBoleto TEXT primary key, idBoleto TEXT)");
        old.execSQL("CREATE TABLE lineasBoleto (codBoletoLinea TEXT, codNumLinea INTEGER)");
        // Version 117 makes Database treat the file as older and run its upgrade when it opens.
        old.setVersion(117);
        old.close();

        Database db = new Database(ctx);
        Database.open();
        try (Cursor tickets = db.queryRows(Database.ticketColumns, null, null, null, null, null, "boletos");
             Cursor lines = db.queryRows(Database.ticketLineColumns, null, null, null, null, null, "lineasBoleto")) {
            // One check covers both tables: each query asks for every column the code expects, so
            // a column the upgrade failed to add breaks the query or the count.
            assertEquals(Database.ticketColumns.length + Database.ticketLineColumns.length, tickets.getColumnCount() + lines.getColumnCount());
        } finally {
            // Closing in finally keeps a failed assert from leaving openCount raised for later
            // tests.
            Database.close();
        }
    }
}
