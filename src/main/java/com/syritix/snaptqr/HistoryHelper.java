/*
 * Opens or creates history.db through SQLiteOpenHelper. onCreate runs only when the file does not
 * exist yet and builds historyTable with an autoincrement _id and title, type, data and date text
 * columns.
 */
package com.syritix.snaptqr;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database that holds historyTable; its columns are the ones HistoryDataSource reads.
 */
public class HistoryHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "history.db";
	/**
	 * A file made before the date column already has version 1, so with this value neither
	 * onCreate nor onUpgrade runs for it; HistoryDataSourceTest's old-table test depends on that.
	 */
	public static final int DATABASE_VERSION = 1;

	private static final String DATABASE_CREATE = "create table historyTable("
			+ "_id integer primary key autoincrement, title text, type text, data text, date text);";

	public HistoryHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A table from before the date column is upgraded by HistoryDataSource.upgradeDB.
	}
}
