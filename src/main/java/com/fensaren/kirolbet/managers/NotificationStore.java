/*
 * Wraps SubscriptionTable to save, query and delete event notification subscriptions. Every method
 * opens the shared database, makes one table call and closes it again.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.database.Cursor;

import com.fensaren.kirolbet.database.SubscriptionTable;
import com.fensaren.kirolbet.notification.EventItem;

import java.util.Calendar;

/**
 * Class responsible of storing meeting notifications
 *
 */
public class NotificationStore {

	/**
	 * 24 × 60 × 60 × 1000 milliseconds: the time after an event's start before deleteExpired
	 * removes its subscription.
	 */
	int oneDayMillis = 86400000;
	SubscriptionTable database;

	public NotificationStore(Context ctxt) {
		database = null;
		// The table instance comes from SubscriptionTable.getInstance, with the context wrapped in
		// an Object array.
		if (database == null) database = SubscriptionTable.getInstance(new Object[]{ctxt});
	}

	public void saveNotification(String idEvento, String url, long startTime,
			int isActiveYesNo, String title, boolean showMarca) {

		SubscriptionTable.openDatabase(); // Open database

		// The integer flag becomes a boolean, and only the value 1 counts as active.
		database.saveSubscription(idEvento, isActiveYesNo == 1, startTime, url, title, showMarca);

		SubscriptionTable.closeDatabase(); // Close database
	}

	public void deleteExpired() {
		// Current day
		long nowMillis = Calendar.getInstance().getTimeInMillis();

		SubscriptionTable.openDatabase(); // Open database

		// For example, an event starting at noon is kept until noon the next day and is deleted by
		// any run at or after that moment. Deletion goes by the subscription's URL.
		for (EventItem subscription : database.getSubscriptions())
			if (nowMillis >= subscription.getStartTime() + oneDayMillis)
				database.deleteAlarm(subscription.getUrl());

		SubscriptionTable.closeDatabase(); // Close database
	}

	public void deleteNotification(String url) {

		SubscriptionTable.openDatabase(); // Open database

		database.deleteAlarm(url);

		SubscriptionTable.closeDatabase(); // Close database
	}

	public void removeNotificationsFor(String competition) {

		SubscriptionTable.openDatabase(); // Open database

		database.deleteSubscriptions(competition);

		SubscriptionTable.closeDatabase(); // Close database
	}

	public Cursor queryNotifications(String idCompeticion) {

		SubscriptionTable.openDatabase(); // Open database

		Cursor competition = database.getCursorByChannel(idCompeticion);

		SubscriptionTable.closeDatabase(); // Close database

		return competition;
	}
}
