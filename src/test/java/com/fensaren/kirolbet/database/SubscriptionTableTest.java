package com.fensaren.kirolbet.database;

import android.app.Application;

import com.fensaren.kirolbet.notification.EventItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Vector;

import static org.junit.Assert.*;

/** The core layer's subscription store: rows saved through SubscriptionTable into SQLite and read back. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTableTest {

    @Test
    public void savedSubscriptionIsReadBackAndABackgroundRefreshKeepsItsState() {
        Application ctx = RuntimeEnvironment.getApplication();
        SubscriptionTable table = SubscriptionTable.getInstance(ctx);
        SubscriptionTable.openDatabase();
        table.saveSubscription("5001", true, 1000L, "Real Sociedad - Athletic", "1", false);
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
}
