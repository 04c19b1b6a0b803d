/*
 * Reads and writes history rows in the historyTable SQLite table through a HistoryHelper, turning
 * each row into a History object. open must run before any query or write, since it sets the
 * shared database handle they all use, and close releases the helper. When reading all rows
 * throws, a date column is added and the rows are read again.
 */
package com.syritix.snaptqr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class HistoryDataSource {

	// Database fields
	private SQLiteDatabase database;
	private HistoryHelper dbHelper;
	/**
	 * This order fixes the indices cursorToHistory reads: 0 is _id, 1 title, 2 type, 3 data, 4
	 * date.
	 */
	private String[] allColumns = { "_id", "title", "type", "data", "date" };

	public HistoryDataSource(Context context) {
		dbHelper = new HistoryHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Reached from the catch in getAllHistory; it adds the date column, then reads every row again
	 * through getAllHistory.
	 */
	public List<History> upgradeDB() {
		database.execSQL("ALTER TABLE historyTable ADD date text");
		return getAllHistory();
	}

	public void close() {
		dbHelper.close();
	}

	public History createHistory(String tTitle, String tType, String tData,
			String tDate) {
		ContentValues values = new ContentValues();
		values.put("title", tTitle);
		values.put("type", tType);
		values.put("data", tData);
		values.put("date", tDate);
		// insert returns the new row id, which the query below uses to read the stored row back,
		// so the returned History carries its generated id.
		long insertId = database.insert("historyTable", null,
				values);
		Cursor cursor = database.query("historyTable", allColumns,
				"_id = " + insertId, null, null, null,
				null);
		cursor.moveToFirst();
		History newHistory = cursorToHistory(cursor);
		cursor.close();
		return newHistory;
	}

	public void deleteHistory(History history) {
		long id = history.getId();
		database.delete("historyTable", "_id = " + id, null);
	}

	public void modifyHistoryTitle(History oldHistory, String newTitle) {
		ContentValues values = new ContentValues();
		// the row id makes replace overwrite the existing entry
		values.put("_id", oldHistory.getId());
		values.put("title", newTitle);
		// Type, data and date are copied from oldHistory so the replaced row keeps them and only
		// the title changes.
		values.put("type", oldHistory.getHistoryType());
		values.put("data", oldHistory.getHistoryData());
		values.put("date", oldHistory.getHistoryDate());
		database.replace("historyTable", null, values);
	}

	public void removeAllHistory() {
		database.delete("historyTable", null, null);
	}

	public List<History> getAllHistory() {
		List<History> histories = new ArrayList<History>();
		try {
			Cursor cursor = database.query("historyTable",
					allColumns, null, null, null, null, null);
			// On an empty table moveToFirst leaves the cursor past the end, so the loop never runs
			// and an empty list is returned.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				History history = cursorToHistory(cursor);
				histories.add(history);
				cursor.moveToNext();
			}
			// make sure to close the cursor
			cursor.close();
			return histories;
		} catch (Exception e) {
			// older tables lack the date column
			histories = upgradeDB();
		}
		return histories;
	}

	public List<History> getSearchedHistory(String searchResult) {
		List<History> histories = new ArrayList<History>();

		// Wrapping the text in % matches it anywhere in the title, so searching ab finds crab
		// shell; an empty search matches every non-null title.
		Cursor cursor = database.query("historyTable", allColumns,
				"title like ?", new String[] { "%" + searchResult + "%" },
				null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			History history = cursorToHistory(cursor);
			histories.add(history);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return histories;
	}

	private History cursorToHistory(Cursor cursor) {
		History history = new History();
		history.setId(cursor.getLong(0));
		history.setHistory(cursor.getString(1), cursor.getString(2),
				cursor.getString(3), cursor.getString(4));
		return history;
	}
}
