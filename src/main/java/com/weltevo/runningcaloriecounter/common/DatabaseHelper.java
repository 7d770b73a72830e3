/*
 * Wraps SQLiteOpenHelper for one table whose name and CREATE statement the caller supplies. The
 * schema version is fixed at 1, and onUpgrade drops the table and recreates it, losing its rows.
 */
package com.weltevo.runningcaloriecounter.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	private final String table_name, table_create;

	public DatabaseHelper(Context context, String _db_name, String _table_name, String _table_create) {
		
		super(context, _db_name, null, 1);
		
		table_name = _table_name;
		table_create = _table_create;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		
		try { 
			// A failing statement is swallowed, leaving the database without the table.
			database.execSQL(table_create);
		} catch (Exception e) { }
	}

	@Override
	public void onUpgrade(SQLiteDatabase _sqlite, int _oldversion, int _newversion) {
		
		try { 
			_sqlite.execSQL("DROP TABLE IF EXISTS " + table_name);
			onCreate(_sqlite);
		} catch (Exception e) { }
	}
}
