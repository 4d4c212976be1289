/*
 * Owns the locales table (coordinates, description, address, type) through a static Database
 * shared by all callers. createTable rebuilds the table on each call. Bulk loads go through
 * compileStatement, which opens a new Database, then beginTransaction, setTransactionSuccessful
 * and endTransaction on that same connection, so compileStatement must come first. getInstance
 * ignores its arguments and lazily creates one shared instance.
 */
package com.fensaren.kirolbet.database;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;

public class LocaleTable {
    private static LocaleTable instance;
    private static Database database;
    
    public LocaleTable() {
    }
    
    public static LocaleTable getInstance(Object... context) {
        if (instance == null) {
            instance = new LocaleTable();
        }
        
        return instance;
    }

    public static void createTable(Context context) {
        LocaleTable.database = new Database(context);
        LocaleTable.database.open();
        // Dropping first means the IF NOT EXISTS create always runs, so every call leaves an empty
        // table.
        LocaleTable.database.dropTable("locales");
        LocaleTable.database.execute("CREATE TABLE IF NOT EXISTS locales (localId integer primary key autoincrement, latitud REAL, longitud REAL, descripcion TEXT, direccion TEXT, tipo INTEGER);");
        LocaleTable.database.close();
    }
    
    public void beginTransaction() {
        database.beginTransaction();
    }
    
    public SQLiteStatement compileStatement(String sql, Context context) {
        database = new Database(context);
        database.open();
        return database.compileStatement(sql);
    }
    
    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }
    
    public void endTransaction() {
        database.endTransaction();
    }
}
