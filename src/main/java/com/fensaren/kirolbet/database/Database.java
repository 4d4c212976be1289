/*
 * Keeps one process-wide SQLite connection for the app's suscripciones, usuarios, locales,
 * suscripcionesEquipo, competiciones, cambiosSuscripciones, boletos and lineasBoleto tables.
 * OpenHelper creates and migrates the schema. The static open and close keep a count so that
 * several users share one handle. The instance methods all work on that shared static handle, so
 * they are only usable between a caller's open and its matching close. The constructor has to run
 * before the first open, because open builds the helper from the context the constructor stored.
 * The public column arrays repeat the table layouts so callers can pass them as projections.
 */
package com.fensaren.kirolbet.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.fensaren.kirolbet.main.AppLog;

import java.util.concurrent.atomic.AtomicInteger;

public class Database {


	/**
	 * Same names and order as the suscripciones columns, so a cursor queried with this array has
	 * its indexes in that order.
	 */
	public static final String[] subscriptionColumns = { "canal", "activado", "fecha_inicio_evento", "nombre_evento", "idCompeticion"};

	public static final String[] userColumns = { "userId"};
	/**
	 * localId is the autoincrement primary key of locales, so inserts can leave it out.
	 */
	public static final String[] locationColumns = { "localId", "latitud", "longitud", "descripcion", "direccion", "tipo"};

	public static final String[] teamSubscriptionColumns = { "valueEquipo", "nombreEquipo", "competicionEquipo", "siguiendo"};
	/**
	 * The same as teamSubscriptionColumns without competicionEquipo, giving a shorter projection
	 * over suscripcionesEquipo.
	 */
	public static final String[] teamColumns = { "valueEquipo", "nombreEquipo", "siguiendo"};
	public static final String[] competitionColumns = { "valueCompeticion", "nombreCompeticion", "estadisticasCompeticion", "siguiendoCompeticion" };

	/**
	 * All 19 boletos columns in creation order; a new column has to be added here, in onCreate and
	 * in an onUpgrade step.
	 */
	public static final String[] ticketColumns = { "codBoleto", "idBoleto", "cuotaBoleto",
			"eliminadoBoleto", "estadoBoleto", "fechaEscaneadoBoleto", "fechaBoleto",
			"fechaCierreBoleto", "horaBoleto", "importeBoleto", "numLineasBoleto",
			"premioBoleto", "sitCobroBoleto", "tipoApuestaBoleto", "estadoPayoutBoleto",
			"premioPayoutBoleto", "cuotaPayoutBoleto", "cobroPermitidoBoleto",
			"fechaCaducidadBoleto" };

	/**
	 * All 26 lineasBoleto columns; the names are matched textually by SQLite, so each must be
	 * spelled exactly as in the CREATE statements.
	 */
	public static final String[] ticketLineColumns = { "codBoletoLinea", "resultadoLinea",
			"codEveLinea", "codNumLinea", "codModLinea", "descModLinea",
			"codProLinea", "codCatLinea", "cuotaLinea", "fechaEve",
			"descEveLinea", "descProLinea", "estadoLinea", "tipoProLinea",
			"payoutPosibleLinea", "payoutRealizadoLinea", "payoutCuotaLinea",
			"payoutModalidadRelacionadaLinea",
			"isModLiveActionPayoutLinea",
			"mayorQueAnteriorActionPaoyutLinea",
			"payoutTypeActionPayoutLinea",
			"pronostMasPtosPublicMayorCerrarActionPayoutLinea",
			"pronostMasPtosPublicMenorCerrarActionPayoutLinea",
			"pronostMenosPtosPublicMayorCerrarActionPayoutLinea",
			"pronostMenosPtosPublicMenorCerrarActionPayoutLinea",
			"topeLineasPayoutLineas",

	};

	/**
	 * SQLiteOpenHelper calls onCreate for a new file, onUpgrade when the stored version is below
	 * the one passed in open, and onOpen on each open.
	 */
	private static class OpenHelper extends SQLiteOpenHelper {
		public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Apart from locales, boletos and lineasBoleto, these tables have no primary key, so
			// repeated inserts store duplicate rows.
			db.execSQL("CREATE TABLE IF NOT EXISTS suscripciones (canal TEXT, activado TEXT, fecha_inicio_evento INTEGER, nombre_evento TEXT, idCompeticion INTEGER);");
			db.execSQL("CREATE TABLE  IF NOT EXISTS usuarios (userId TEXT);");
			db.execSQL("CREATE TABLE IF NOT EXISTS locales (localId integer primary key autoincrement, latitud REAL, longitud REAL, descripcion TEXT, direccion TEXT, tipo INTEGER);");
			db.execSQL("CREATE TABLE IF NOT EXISTS suscripcionesEquipo (valueEquipo INTEGER , nombreEquipo TEXT, competicionEquipo TEXT, siguiendo INTEGER);");
			db.execSQL("CREATE TABLE IF NOT EXISTS competiciones (valueCompeticion INTEGER , nombreCompeticion TEXT, estadisticasCompeticion TEXT, siguiendoCompeticion INTEGER);");
			db.execSQL("CREATE TABLE IF NOT EXISTS cambiosSuscripciones (idSuscripcion TEXT, tipoSuscripcion TEXT);");
			db.execSQL(
					"CREATE TABLE IF NOT EXISTS boletos (codBoleto TEXT primary key, idBoleto TEXT, "
							+ "cuotaBoleto REAL, eliminadoBoleto TEXT, estadoBoleto"
							+ " INTEGER, fechaEscaneadoBoleto INTEGER, fechaBoleto INTEGER, "
							+ "fechaCierreBoleto INTEGER, horaBoleto INTEGER, "
							+ "importeBoleto REAL, numLineasBoleto INTEGER, premioBoleto"
							+ " REAL, sitCobroBoleto INTEGER, tipoApuestaBoleto INTEGER, "
							+ "estadoPayoutBoleto INTEGER, premioPayoutBoleto REAL, "
							+ "cuotaPayoutBoleto REAL, cobroPermitidoBoleto TEXT,"
							+ "fechaCaducidadBoleto INTEGER);");
			// The composite key makes a line unique per ticket code and line number;
			// SQLiteDatabase.insert returns -1 for a second row with the same pair.
			db.execSQL("CREATE TABLE IF NOT EXISTS lineasBoleto (codBoletoLinea TEXT, resultadoLinea TEXT, "
					+ "codEveLinea INTEGER, codNumLinea INTEGER, codModLinea INTEGER, "
					+ "descModLinea TEXT, codProLinea INTEGER, codCatLinea INTEGER, "
					+ "cuotaLinea REAL, fechaEve INTEGER, descEveLinea TEXT, "
					+ "descProLinea TEXT, estadoLinea INTEGER, tipoProLinea TEXT, "
					+ "payoutPosibleLinea INTEGER, payoutRealizadoLinea INTEGER, "
					+ "payoutCuotaLinea REAL, payoutModalidadRelacionadaLinea INTEGER, "

					+ "isModLiveActionPayoutLinea INTEGER,"
					+ "mayorQueAnteriorActionPaoyutLinea REAL,"
					+ "payoutTypeActionPayoutLinea INTEGER, "
					+ "pronostMasPtosPublicMayorCerrarActionPayoutLinea REAL,"
					+ "pronostMasPtosPublicMenorCerrarActionPayoutLinea REAL,"
					+ "pronostMenosPtosPublicMayorCerrarActionPayoutLinea REAL,"
					+ "pronostMenosPtosPublicMenorCerrarActionPayoutLinea REAL,"
					+ "topeLineasPayoutLineas INTEGER, "

					+ "PRIMARY KEY (codBoletoLinea, codNumLinea));");
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			AppLog.debug("KJDATABASE", "onOpen");

			// Written on the static field of Database; only close sets it back to false.
			opened = true;
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Runs inside the helper's upgrade transaction, before onOpen.
			AppLog.warn("ChannelProvider", "Upgrading database from version " +
					oldVersion + " to " + newVersion  +
					", which will destroy all old data");

			// Steps are cumulative and run in version order, so a file several versions behind
			// gets every step newer than its own version. Below 118 the betslip tables are recreated
			// in the current layout, which already holds the columns the 119 and 120 steps add.
			if (oldVersion < 118) {
				// Dropping discards every stored boletos and lineasBoleto row; the other tables
				// are left as they are.
				db.execSQL("DROP TABLE IF EXISTS boletos");
				db.execSQL("DROP TABLE IF EXISTS lineasBoleto");
				db.execSQL(
						"CREATE TABLE IF NOT EXISTS boletos (codBoleto TEXT primary key, idBoleto TEXT, "
								+ "cuotaBoleto REAL, eliminadoBoleto TEXT, estadoBoleto"
								+ " INTEGER, fechaEscaneadoBoleto INTEGER, fechaBoleto INTEGER, "
								+ "fechaCierreBoleto INTEGER, horaBoleto INTEGER, "
								+ "importeBoleto REAL, numLineasBoleto INTEGER, premioBoleto"
								+ " REAL, sitCobroBoleto INTEGER, tipoApuestaBoleto INTEGER, "
								+ "estadoPayoutBoleto INTEGER, premioPayoutBoleto REAL, "
								+ "cuotaPayoutBoleto REAL, cobroPermitidoBoleto TEXT,"
								+ "fechaCaducidadBoleto INTEGER);");
				db.execSQL("CREATE TABLE IF NOT EXISTS lineasBoleto (codBoletoLinea TEXT, resultadoLinea TEXT, "
						+ "codEveLinea INTEGER, codNumLinea INTEGER, codModLinea INTEGER, "
						+ "descModLinea TEXT, codProLinea INTEGER, codCatLinea INTEGER, "
						+ "cuotaLinea REAL, fechaEve INTEGER, descEveLinea TEXT, "
						+ "descProLinea TEXT, estadoLinea INTEGER, tipoProLinea TEXT, "
						+ "payoutPosibleLinea INTEGER, payoutRealizadoLinea INTEGER, "
						+ "payoutCuotaLinea REAL, payoutModalidadRelacionadaLinea INTEGER, "
						+ "isModLiveActionPayoutLinea INTEGER,"
						+ "mayorQueAnteriorActionPaoyutLinea REAL,"
						+ "payoutTypeActionPayoutLinea INTEGER, "
						+ "pronostMasPtosPublicMayorCerrarActionPayoutLinea REAL,"
						+ "pronostMasPtosPublicMenorCerrarActionPayoutLinea REAL,"
						+ "pronostMenosPtosPublicMayorCerrarActionPayoutLinea REAL,"
						+ "pronostMenosPtosPublicMenorCerrarActionPayoutLinea REAL,"
						+ "topeLineasPayoutLineas INTEGER, "
						+ "PRIMARY KEY (codBoletoLinea, codNumLinea));");
			}

			if (oldVersion >= 118 && oldVersion < 119) {
				// ADD COLUMN leaves existing rows null in the new column, which is why it is
				// backfilled right after.
				db.execSQL("ALTER TABLE boletos ADD COLUMN fechaCaducidadBoleto INTEGER");
				Cursor cursor = db.query("boletos", new String [] {"codBoleto","fechaEscaneadoBoleto", "fechaCierreBoleto"}, null, null, null, null, null);
				// On an empty table moveToFirst is false, the loop is skipped and the cursor is
				// still closed.
				if (cursor.moveToFirst()) {
					do {
						String fechaEscaneado = cursor.getString(1);
						String fechaCierre = cursor.getString(2);
						// The expiry date is the later of the scan date and the close date
						String fechaValida = fechaEscaneado;
						// The dates are compared as text: for a scan date of 1500 and a close date
						// of 1600, "1500" sorts first, so 1600 is kept; on equal values the close
						// date is taken.
						if (fechaEscaneado.compareTo(fechaCierre) <= 0){
							fechaValida = fechaCierre;
						}

						// The value is bound as text, and the INTEGER affinity of the column
						// stores numeric text as an integer.
						db.execSQL("UPDATE boletos SET fechaCaducidadBoleto=? WHERE codBoleto=?",
								new Object[] { fechaValida, cursor.getString(0) });
					} while (cursor.moveToNext());
				}
				cursor.close();
			}

			// Versions 118 and 119 both lack these eight columns; ADD COLUMN fails on a column
			// that already exists, so this range must not include versions that already have them.
			if (oldVersion >= 118 && oldVersion < 120){
				db.execSQL("ALTER TABLE lineasBoleto ADD COLUMN isModLiveActionPayoutLinea INTEGER");
				db.execSQL("ALTER TABLE lineasBoleto ADD COLUMN mayorQueAnteriorActionPaoyutLinea REAL");
				db.execSQL("ALTER TABLE lineasBoleto ADD COLUMN payoutTypeActionPayoutLinea INTEGER");
				db.execSQL("ALTER TABLE lineasBoleto ADD COLUMN pronostMasPtosPublicMayorCerrarActionPayoutLinea REAL");
				db.execSQL("ALTER TABLE lineasBoleto ADD COLUMN pronostMasPtosPublicMenorCerrarActionPayoutLinea REAL");
				db.execSQL("ALTER TABLE lineasBoleto ADD COLUMN pronostMenosPtosPublicMayorCerrarActionPayoutLinea REAL");
				db.execSQL("ALTER TABLE lineasBoleto ADD COLUMN pronostMenosPtosPublicMenorCerrarActionPayoutLinea REAL");
				db.execSQL("ALTER TABLE lineasBoleto ADD COLUMN topeLineasPayoutLineas INTEGER");
			}

		}
	}

	/**
	 * The number of open calls not yet matched by a close.
	 */
	private static AtomicInteger openCount = new AtomicInteger();

	private static OpenHelper helper;

	/**
	 * Null before the first open and after the last close; the instance methods read it directly.
	 */
	private static SQLiteDatabase database;

	public static boolean opened;

	/**
	 * Static, so the context passed to the most recent constructor is the one open uses.
	 */
	private static Context context;

	public Database(Context context) {
		Database.context = context;
	}

	// Reference-counted: only the first call actually opens the database; synchronized with close, as
	// loaders open it on their own threads while the screens do on the main one
	public static synchronized void open() {
		AppLog.debug("posponer", "KJDATABASE - numero de opens: " + (openCount.get() + 1));
		if(openCount.incrementAndGet() == 1) {
			// Raising 120 makes the next open call onUpgrade with the stored version.
			helper = new OpenHelper(context, "KRJKADB.db", null, 120);
			// getWritableDatabase runs onCreate or onUpgrade, then onOpen, before it returns.
			database = helper.getWritableDatabase();
			AppLog.debug("posponer", "DB abierta");
		}
	}

	public static boolean isOpen() {
		// Reads the shared handle without taking the lock that open and close hold.
		return database.isOpen();
	}

	// Reference-counted: the database is closed when the last user releases it
	public static synchronized void close() {
		AppLog.debug("posponer", "KJDATABASE - numero de cierres: " + (openCount.get() - 1));
		// For example, two opens and one close leave the count at 1 and the database open; only
		// the second close reaches 0 and closes it.
		if(openCount.decrementAndGet() == 0) {
			if(helper != null) {
				AppLog.debug("posponer", "DB cerrada");
				opened = false;
				// The helper owns the handle it returned, and this call closes it.
				helper.close();
				database.close();
				helper = null;
				database = null;
			}
		}
	}

	/**
	 * Runs raw SQL at once, without the wait-for-open loop the other methods use.
	 */
	public void execute(String query) {
		database.execSQL(query);
	}

	public void dropTable(String table) {
		// The table name is concatenated into the statement, because SQLite cannot bind
		// identifiers.
		database.execSQL("DROP TABLE IF EXISTS " + table);
	}

	public long insert(ContentValues items, String table) {
		// Polls every three seconds until the handle reports open; an interruption is only printed
		// and the loop goes on.
		while (!database.isOpen()) {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Returns the new row id, or -1 if SQLiteDatabase.insert fails.
		return database.insert(table, null, items);
	}

	public boolean update(String key, String value, ContentValues items, String table) {
		while (!database.isOpen()) {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The value is bound as an argument; the method returns true when at least one row
		// changed.
		int result = database.update(table, items, key + "=?", new String[] { value });
		if (result > 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean updateByKeys(String key1, String key2, int value1, int value2, ContentValues items, String table) {
		while (!database.isOpen()) {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Values are written into the clause as quoted literals, so 3 and 7 give "key1='3' AND
		// key2='7'", with no bound arguments.
		int result = database.update(table, items, key1 + "='" + value1 + "' AND " + key2 + "='" + value2 + "'", null);
		if (result > 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean delete(String key, String value, String table) {
		while (!database.isOpen()) {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Returns true only when at least one matching row was removed.
		int result = database.delete(table, key + "=?", new String[] { value });
		if (result > 0) {
			return true;
		} else {
			return false;
		}
	}

	public Cursor query(String key, String table, String[] columns) {
		while (!database.isOpen()) {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// key is not used, so every row of the table is returned with the given columns.
		return database.query(table, columns, null, null, null, null, null);
	}


	/**
	 * Every clause is passed through to SQLiteDatabase.query; a null clause means no filtering,
	 * grouping or ordering.
	 */
	public Cursor queryRows(String[] select, String where, String[] whereArgs, String groupBy, String having, String orderBy, String table) {
		while (!database.isOpen()) {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return database.query(table, select, where, whereArgs, groupBy, having, orderBy);
	}

	public void deleteRows(String table, String where){
		while (!database.isOpen()) {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// A null where removes every row of the table; the clause takes no bound arguments.
		database.delete(table, where, null);
	}

	/**
	 * Use in the order begin, work, setTransactionSuccessful, endTransaction; if
	 * setTransactionSuccessful is not called, endTransaction rolls the work back.
	 */
	public void beginTransaction() {
		database.beginTransaction();
	}
	public SQLiteStatement compileStatement(String sql) {
		// The statement belongs to the current handle, so it cannot be used after the last close.
		return database.compileStatement(sql);
	}
	public void endTransaction() {
		database.endTransaction();
	}
	public void setTransactionSuccessful() {
		database.setTransactionSuccessful();
	}

}
