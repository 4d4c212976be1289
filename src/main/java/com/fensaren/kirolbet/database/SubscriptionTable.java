/*
 * Stores event subscriptions (channel, activated flag, start time, name, competition id) in
 * "suscripciones" and user ids in "usuarios", through one static Database and a static context
 * shared by all callers. getInstance must run first to set the context, then openDatabase.
 * saveSubscription, saveUser, isSubscribed, deleteSubscriptions and getCursorByChannel use the
 * static database directly and never open it. getAllSubscriptions opens the database and ends by
 * calling close, so callers that keep using the table must reopen it. The channel acts as the key:
 * a matching row is updated, otherwise one is inserted.
 */
package com.fensaren.kirolbet.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.notification.EventItem;

import java.util.Vector;

/**
 * Tabla de suscripciones
 */

public class SubscriptionTable {

    private static SubscriptionTable instance;
    private static Database database;
    private static Context appContext;

    int pendingCount = 0;

    public SubscriptionTable() {
	}

    /**
     * Every call, not only the first, replaces the static context with the first argument; calling
     * with no arguments throws ArrayIndexOutOfBoundsException and a non-Context argument throws
     * ClassCastException.
     */
    public static SubscriptionTable getInstance(Object... context) {
        if (instance == null) {
            AppLog.debug("posponer", "nueva Instancia");
			instance = new SubscriptionTable();
		}
        setAppContext((Context)context[0]);
		return instance;
	}

    /**
     * The Database is built once with the context current at that moment and then reused; later
     * calls only reopen it, so a context set afterwards is not picked up.
     */
    public static void openDatabase() {
        if (database == null) {
            AppLog.debug("posponer", "nueva Instancia a la base de datos");
			database = new Database(getAppContext());
		}
		database.open();
	}

    /**
     * Requires a prior openDatabase; while database is still null this throws a
     * NullPointerException.
     */
    public static void closeDatabase() {
        database.close();
	}

    /**
     * INSERT OR UPDATE
     */
    public void saveSubscription(String eventColection, Boolean activated, long startTime, String eventName, String competitionId, boolean updateAll) {

        if(getAppContext() == null){
			setAppContext(appContext);
		}

        ContentValues value = new ContentValues();
        // String.valueOf turns a null channel into the text "null", which is then matched as an
        // ordinary value.
        String[] whereArgs = { String.valueOf(eventColection) };
        Cursor c = SubscriptionTable.database.queryRows(Database.subscriptionColumns, "canal= ?", whereArgs, null, null, null, "suscripciones");

        AppLog.debug("Refresco", "Evento=>"+eventName);
        AppLog.debug("Refresco", "Bkg=>"+updateAll);
        AppLog.debug("Refresco", "Activado=>"+activated);

        // Only exactly one matching row counts as existing; zero or several matches take the
        // insert branch.
        if(c.getCount() == 1){ //Está suscrito
            value.put("canal", eventColection);

            // El campo 'activado' solo se actualiza cuando updateAll es falso
            if(!updateAll){
                value.put("activado", activated);
            }

            value.put("fecha_inicio_evento", startTime);
            value.put("nombre_evento", eventName);
            value.put("idCompeticion", competitionId);
            // Rows are updated where canal equals the channel.
            SubscriptionTable.database.update("canal", eventColection, value, "suscripciones");
        } else {
            value.put("canal", eventColection);
            value.put("activado", activated);
            value.put("fecha_inicio_evento", startTime);
            value.put("nombre_evento", eventName);
            value.put("idCompeticion", competitionId);
            SubscriptionTable.database.insert(value, "suscripciones");
            AppLog.debug("Refresco", "Nueva row en SuscripcionesTable");
        }
        c.close();
    }


    public Vector < EventItem > getAllSubscriptions(){

        Vector <EventItem> subscriptionsVector = new Vector<>();

        SubscriptionTable.database.open();

        if (SubscriptionTable.database != null) {

            Cursor cursor = SubscriptionTable.database.query("fecha_inicio_evento","suscripciones", Database.subscriptionColumns);

            if (cursor != null) {

                // Column indexes are looked up once before the loop rather than for every row.
                int indexCanal = cursor.getColumnIndex("canal");
                int indexActivado = cursor.getColumnIndex("activado");
                int indexStartTime = cursor.getColumnIndex("fecha_inicio_evento");
                int indexName = cursor.getColumnIndex("nombre_evento");
                int indexidCompeticion = cursor.getColumnIndex("idCompeticion");


                while (cursor.moveToNext()) {

                    AppLog.debug("database_cursorAll", "Deporte: " + cursor.getString(indexCanal));
                    AppLog.debug("database_cursorAll", "Activado: " + cursor.getString(indexActivado));
                    AppLog.debug("database_cursorAll", "IdCompeti: " + cursor.getString(indexidCompeticion));
                    AppLog.debug("database_cursorAll", "-----------------------");

                    boolean activated = false;

                    // SQLite stores the boolean as 1 or 0, read back here as text; only "1" means
                    // activated, and a NULL value would throw on equals.
                    if (cursor.getString(indexActivado).equals("1")) {
                        activated = true;
                    }
                    else{
                        activated = false;
                    }

                    //Creamos el EventItem y lo añadimos al subscriptionsVector
                    EventItem eventitem = new EventItem(cursor.getString(indexCanal), activated);
                    eventitem.setStartTime(cursor.getLong(indexStartTime));
                    eventitem.setName(cursor.getString(indexName));
                    eventitem.setCompetitionId(cursor.getString(indexidCompeticion));

                    subscriptionsVector.add(eventitem);
                }

                cursor.close();
            }

            // Closed before returning, so callers get a detached Vector of EventItem rather than a
            // live cursor.
            SubscriptionTable.database.close();
        }

        return  subscriptionsVector;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Change appContext
     */
    public static void setAppContext(Context appContext) {
        SubscriptionTable.appContext = appContext;
    }

    public void saveUser(String userId) {

        if(getAppContext() == null){
			setAppContext(appContext);
		}

		ContentValues value = new ContentValues();

		value.put( "userId", userId );

        //Insertar si el valor no está repetido
        String[] whereArgs = { String.valueOf(userId) };
        // Looks the user id up first, so an id already stored once is not inserted again.
        Cursor c = SubscriptionTable.database.queryRows(Database.userColumns, "userId= ?", whereArgs, null, null, null, "usuarios");

        if(c.getCount() != 1){
            SubscriptionTable.database.insert( value, "usuarios" );
        }
        c.close();
	}

    public Vector<EventItem> getSubscriptions() {
        // Same result as getAllSubscriptions, including its opening and closing of the database.
        return getAllSubscriptions();
    }

    /**
     * BORRAR LA ALARMA
     */
    public boolean deleteAlarm(String eventColection) {
        AppLog.debug("database_eliminarAlarma", "metodoEliminarAlarma");

        // Unlike the other methods it creates the Database when missing, but it does not open it
        // here.
        if (SubscriptionTable.database == null) {
            SubscriptionTable.database = new Database(getAppContext());
        }

        return SubscriptionTable.database.delete("canal", eventColection, "suscripciones");

    }

    /**
     * ¿Existe una suscripción para el canal?
     */
    public boolean isSubscribed(String eventId) {
		boolean rtn = false;
        String[] whereArgs = { String.valueOf(eventId) };
        Cursor c = SubscriptionTable.database.queryRows(Database.subscriptionColumns, "canal= ?", whereArgs, null, null, null, "suscripciones");

        // Exactly one row counts as subscribed; no row, or several, returns false.
        if (c.getCount() == 1) {
			rtn = true;
		}

		c.close();

        return rtn;
	}

    public void deleteSubscriptions(String eventList) {
        // eventList goes into the IN clause as is, so it must already be formatted as SQL list
        // items, e.g. 1,2,3 or 'a','b'.
        SubscriptionTable.database.deleteRows("suscripciones", "canal IN (" + eventList + ")");
    }

	/**
     * Get a cursor for a specific subscription by channel
     * Returns Cursor
     */
    public Cursor getCursorByChannel(String id) {
        // The returned cursor is owned by the caller, who must close it.
        String[] whereArgs = { id };
        return SubscriptionTable.database.queryRows(Database.subscriptionColumns, "canal= ?", whereArgs, null, null, null, "suscripciones");
	}
}
