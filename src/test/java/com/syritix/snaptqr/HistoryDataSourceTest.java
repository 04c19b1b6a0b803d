/*
 * Robolectric tests of HistoryDataSource against a real SQLite file in the test application's
 * data. Each test opens a fresh source on an empty database, as the size checks assume, adds rows
 * with createHistory and reads them back with getAllHistory or getSearchedHistory. Together they
 * check ids, the order of the constructor arguments, insertion order, renaming, deleting and title
 * search. One test first builds historyTable without the date column at the same version number,
 * so the list call has to cope with the older layout.
 */
package com.syritix.snaptqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryDataSourceTest {

	private Context context;
	private HistoryDataSource history;

	@Before
	public void open() {
		context = RuntimeEnvironment.getApplication();
		history = new HistoryDataSource(context);
	}

	@Test
	public void addReturnsTheEntryWithItsNewId() {
		history.open();
		// The arguments are title, type, data and date in that order, as the getters checked below
		// show.
		History first = history.createHistory("Site", "url", "http://a.example", "100");
		History second = history.createHistory("Note", "text", "hi", "200");
		// Each insert must return its own new row id, not a shared or default value.
		assertNotEquals(first.getId(), second.getId());
		assertEquals("Note", second.getHistoryTitle());
		assertEquals("text", second.getHistoryType());
		assertEquals("hi", second.getHistoryData());
		assertEquals("200", second.getHistoryDate());
	}

	@Test
	public void listReturnsWhatWasAdded() {
		history.open();
		history.createHistory("Site", "url", "http://a.example", "100");
		history.createHistory("Note", "text", "hi", "200");
		List<History> all = history.getAllHistory();
		assertEquals(2, all.size());
		// Rows come back in insertion order: the first added is at index 0.
		assertEquals("Site", all.get(0).getHistoryTitle());
		assertEquals("200", all.get(1).getHistoryDate());
	}

	@Test
	public void listUpgradesATableFromBeforeTheDateColumn() {
		// Same file name and version as HistoryHelper, so when history.open opens this file later
		// its version already matches and no create or upgrade callback adds the date column.
		SQLiteOpenHelper oldApp = new SQLiteOpenHelper(context, HistoryHelper.DATABASE_NAME, null,
				HistoryHelper.DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table historyTable(_id integer primary key autoincrement,"
						+ " title text, type text, data text)");
				db.execSQL("insert into historyTable (title, type, data) values ('Old', 'text', 'x')");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		// getWritableDatabase is what actually creates the file and runs this onCreate; close
		// releases it before history.open reopens it.
		oldApp.getWritableDatabase();
		oldApp.close();

		history.open();
		List<History> all = history.getAllHistory();
		assertEquals(1, all.size());
		assertEquals("Old", all.get(0).getHistoryTitle());
		// The row from the old layout has no date, so it reads back as null rather than failing.
		assertNull(all.get(0).getHistoryDate());
		// A new row keeps its date, which shows the date column exists once getAllHistory has run
		// on the old table.
		assertEquals("200", history.createHistory("New", "text", "y", "200").getHistoryDate());
	}

	@Test
	public void searchFindsTitlesContainingTheText() {
		history.open();
		history.createHistory("My web site", "url", "http://a.example", "100");
		history.createHistory("Note", "text", "site", "200");
		// "web" occurs only in the middle of the first title, so the search matches substrings.
		List<History> found = history.getSearchedHistory("web");
		assertEquals(1, found.size());
		assertEquals("My web site", found.get(0).getHistoryTitle());
	}

	@Test
	public void renameChangesOnlyTheTitle() {
		history.open();
		History entry = history.createHistory("Site", "url", "http://a.example", "100");
		// The entry's id selects the row; only the title is expected to change.
		history.modifyHistoryTitle(entry, "Renamed");
		List<History> all = history.getAllHistory();
		assertEquals(1, all.size());
		History renamed = all.get(0);
		assertEquals(entry.getId(), renamed.getId());
		assertEquals("Renamed", renamed.getHistoryTitle());
		assertEquals("url", renamed.getHistoryType());
		assertEquals("http://a.example", renamed.getHistoryData());
		assertEquals("100", renamed.getHistoryDate());
	}

	@Test
	public void deleteRemovesThatEntryOnly() {
		history.open();
		History gone = history.createHistory("Site", "url", "http://a.example", "100");
		history.createHistory("Note", "text", "hi", "200");
		// Only the row with this entry's id is removed; the second row survives.
		history.deleteHistory(gone);
		List<History> all = history.getAllHistory();
		assertEquals(1, all.size());
		assertEquals("Note", all.get(0).getHistoryTitle());
	}
}
