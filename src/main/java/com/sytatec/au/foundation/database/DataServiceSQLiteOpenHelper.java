/*
 * Creates the app's SQLite database from a SQL script that ships as a classpath resource.
 * getDBCreateSql reads that script and cuts it into statements at each ';'. onCreate runs those
 * statements, then the execTriggers hook, inside one transaction. The two-argument-free
 * constructor fixes the database name and version used by the SQLiteOpenHelper base class, and
 * onUpgrade leaves existing data untouched.
 */
package com.sytatec.au.foundation.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sytatec.au.foundation.tool.LogIncoming;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DataServiceSQLiteOpenHelper extends SQLiteOpenHelper {

	protected static final String TAG = DataServiceSQLiteOpenHelper.class.getName();

	public static final String DATABASE_NAME = "incoming_media.db";
	public static final int    DATABASE_VERSION = 63;
	/**
	 * Resource path resolved through getClass().getResourceAsStream, so it is absolute from the
	 * classpath root rather than relative to this package.
	 */
	private static final String SQL_SCRIPT_CREATE_TABLES = "/com/sytatec/au/database/create_tables.sql";

	public DataServiceSQLiteOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public DataServiceSQLiteOpenHelper(Context context) {
		this(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	protected void execMultipleSQL(SQLiteDatabase db, String[] sql) {
		for( String s : sql ) {
			// Pieces made only of whitespace, such as the text after the script's last ';', are
			// skipped so execSQL never gets an empty statement.
			if (s.trim().length() > 0) {
				if (LogIncoming.SHOW_DEBUG)
					LogIncoming.v(TAG, "SQL query:" +  s);
				db.execSQL(s);
			}
		}
	}

	/**
	 * No-op hook that subclasses can override; onCreate calls it inside the same transaction,
	 * after every table statement has run.
	 */
	protected void execTriggers(SQLiteDatabase db) {
	}


	/**
	 * Read create table script from resources file /com/sytatec/au/database/create_tables.sql
	 * @return Create tables SQL script split by statements
	 */
	public String[] getDBCreateSql() {  

		InputStream inputStream =  getClass().getResourceAsStream(SQL_SCRIPT_CREATE_TABLES);

		StringBuilder scriptBuilder = new StringBuilder();

		try {  

			BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));   

			String inputStr;
			// readLine drops line endings and the lines are appended with no separator, so "CREATE
			// TABLE a" followed by "(x);" becomes "CREATE TABLE a(x);" and statements are
			// delimited only by ';'.
			while ((inputStr = streamReader.readLine()) != null)
				scriptBuilder.append(inputStr);

		} catch (IOException e) {  
			LogIncoming.e(TAG, "Failed to read database creation script");
		} finally {
			try {
				inputStream.close();
			} catch (IOException ex) {
			}
		}  

		// For the script "CREATE TABLE a(x);CREATE TABLE b(y);" split yields two statements,
		// because String.split drops trailing empty strings.
		String[] cmds = scriptBuilder.toString().split(";");
		return cmds;
	}


	@Override
	public void onCreate(SQLiteDatabase db) {

		if (LogIncoming.SHOW_DEBUG) LogIncoming.d(TAG, "Creating database");

		// Get tables creation SQL statements
		String [] sql = getDBCreateSql();

		// One transaction covers every statement, so a failure in any of them leaves no partial
		// schema behind.
		db.beginTransaction();

		try {

			execMultipleSQL(db, sql);
			execTriggers(db);
			db.setTransactionSuccessful();

		} catch (SQLException e) {

			// The exception is logged and rethrown. The transaction ends without success, so
			// nothing is committed, no version is recorded and the next open creates anew.
			LogIncoming.w(TAG, "", e);
			throw e;

		} finally {
			db.endTransaction();
			LogIncoming.i(TAG, "End creation Database");
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
