/*
 * Reads and deletes tickets in "boletos" and their lines in "lineasBoleto" through one static
 * Database, returning raw cursors the caller must close. openDatabase creates the Database once
 * and opens it, and the query methods assume it is open. compileStatement instead replaces the
 * static Database with a newly opened one. The transaction methods act on whichever Database is
 * current, so a bulk load calls compileStatement first. Queries split tickets by estadoBoleto and
 * sitCobroBoleto codes and sort by expiry or scan date, newest first.
 */
package com.fensaren.kirolbet.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

public class TicketTable {
	
	private static TicketTable instance;
	private static Database database;

	public TicketTable() {
	}
	
	public static TicketTable getInstance(Object... context) {
		if (instance == null) {
			instance = new TicketTable();
		}
		
		return instance;
	}
	
	public static void openDatabase(Context context) {
		if (database == null) {
			database = new Database(context);
		}
		
		database.open();
	}
	
	/**
	 * Closes the shared database, which openDatabase or compileStatement must have created first,
	 * otherwise this throws.
	 */
	public static void closeDatabase(Context context) {
		database.close();
	}
	
	public Cursor getAllTicketCodes() {
		return database.query("codBoleto", "boletos", Database.ticketColumns);
	}
	
	public void deleteTicket(String ticketCodes) {
		// The same list is spliced into both IN clauses: "5,7" deletes tickets with idBoleto 5 or
		// 7 and every line whose codBoletoLinea is 5 or 7.
		database.deleteRows("boletos", "idBoleto IN (" + ticketCodes + ")");
		database.deleteRows("lineasBoleto", "codBoletoLinea IN (" + ticketCodes + ")");
	}
	
	/**
	 * Get a cursor for a specific ticket by ID
	 * 
	 * Returns Cursor
	 */
	
	public Cursor getTicketById(String id) {
		String[] whereArgs = { id };
		return database.queryRows(Database.ticketColumns, "idBoleto= ?", 
				whereArgs, null, null, null, "boletos");
	}

	/**
	 * Get a cursor for a specific ticket line by code
	 * 
	 * Returns Cursor
	 */
	
	public Cursor getLineByCode(String code) {
		String[] whereArgs = { code };
		return database.queryRows(Database.ticketLineColumns, "codBoletoLinea= ?", 
				whereArgs, null, null, null, "lineasBoleto");
	}
	
	public SQLiteStatement compileStatement(String sql, Context context) {
		database = new Database(context);
		database.open();
		return database.compileStatement(sql);
	}
	
	public void beginTransaction() {
		database.beginTransaction();
	}

	public void setTransactionSuccessful() {
		database.setTransactionSuccessful();
	}

	public void endTransaction() {
		database.endTransaction();
	}

	/**
	 * Get a cursor for tickets with sitCobroBoleto = 1, by expiry date
	 * 
	 * Returns Cursor
	 */
	
	public Cursor getUnpaidTickets() {
		String[] whereArgs = { "1" };		
		return database.queryRows(Database.ticketColumns, "sitCobroBoleto= ?", 
				whereArgs, null, null, "fechaCaducidadBoleto desc", "boletos");
	}
	
	/**
	 * Get a cursor for tickets with sitCobroBoleto other than 1 and estadoBoleto 1, 3 or 5
	 * 
	 * Returns Cursor
	 */
	
	public Cursor getPayableTickets() {
		// The conditions are fixed SQL with no bind arguments: a ticket with sitCobroBoleto 0 and
		// estadoBoleto 3 is returned, one with sitCobroBoleto 1 never is.
		return database.queryRows(Database.ticketColumns, 
				"sitCobroBoleto<> 1 AND estadoBoleto IN (1,3,5)", null, null, null, "fechaCaducidadBoleto desc", "boletos");
	}
	
	/**
	 * Get a cursor for tickets with estadoBoleto = 0, by scan date
	 * 
	 * Returns Cursor
	 */
	
	public Cursor getScannedTickets() {
		String[] whereArgs = { "0" };		
		return database.queryRows(Database.ticketColumns, "estadoBoleto= ?", 
				whereArgs, null, null, "fechaEscaneadoBoleto desc", "boletos");
	}
	
	/**
	 * Get a cursor for tickets with estadoBoleto 2 or 4
	 * 
	 * Returns Cursor
	 */
	
	public Cursor getActiveTickets() {
		return database.queryRows(Database.ticketColumns, 
				"estadoBoleto IN (2,4)", null, null, null, "fechaCaducidadBoleto desc", "boletos");
	}

	/**
	 * Get a cursor for the lines of the given ticket codes
	 * 
	 * Returns Cursor
	 */
	
	public Cursor getLinesByTicket(String ticket) {
		// Spliced like deleteTicket, so either one code or a comma-separated list of codes can be
		// passed.
		String where = "codBoletoLinea IN (" + ticket + ")";
		return database.queryRows(Database.ticketLineColumns, where, 
				null, null, null, null, "lineasBoleto");
	}
}
