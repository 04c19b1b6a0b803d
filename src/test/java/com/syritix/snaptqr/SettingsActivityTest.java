/*
 * Robolectric tests of SettingsActivity's three preference rows: the Facebook checkbox, clearing
 * history and recovering history. Before each test a local WebServer serves a temporary folder,
 * and http traffic is routed to it, so the activity's uploads and downloads become files
 * (device-<uuid>.txt, history-<fbid>.json). The activity works on a background thread and posts
 * results to the main thread, so the helpers click a row by position, press a button on the latest
 * alert dialog and poll with waitFor while idling the main looper. The Facebook class on the test
 * classpath signs in a fixed test user at once.
 */
package com.syritix.snaptqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;

import com.facebook.android.Facebook;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import webserver.WebServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Rule
	public TemporaryFolder serverData = new TemporaryFolder();

	private HttpServer server;
	private Context context;

	@Before
	public void startWebServer() throws Exception {
		// Port 0 asks for any free port; the real port is read back from getAddress below.
		server = WebServer.start(0, serverData.getRoot().toPath());
		// The app's web server host is routed to the replacement on this machine.
		System.setProperty("http.proxyHost", "127.0.0.1");
		// These proxy properties apply only to plain http requests made through the JVM's URL
		// connections.
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopWebServer() {
		// A delay of 0 stops the server at once. A test that already stopped it calls stop twice.
		server.stop(0);
	}

	@Test
	public void opensWithItsThreePreferences() {
		PreferenceScreen screen = Robolectric.setupActivity(SettingsActivity.class).getPreferenceScreen();
		// The three rows are at positions 0, 1 and 2, which is how click reaches fbc, clearHistory
		// and recoverHistory.
		assertEquals(3, screen.getPreferenceCount());
		assertEquals("Connect to Facebook", screen.findPreference("fbc").getTitle());
		assertEquals("Clear History", screen.findPreference("clearHistory").getTitle());
		assertEquals("Recover History", screen.findPreference("recoverHistory").getTitle());
	}

	@Test
	public void connectingFacebookKeepsTheTokenAndSavesTheIdToTheWeb() throws Exception {
		SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
		connect(activity);
		assertTrue(fbc(activity).isChecked());
		// The token goes to the activity's own getPreferences file, not to the SnaptQRPrefs file
		// that appPrefs reads.
		assertTrue(activity.getPreferences(Activity.MODE_PRIVATE).contains("access_token"));
		String uuid = new DeviceUuidFactory(context).getDeviceUuid().toString();
		// Connecting uploads the Facebook user id to a file named after this install's
		// DeviceUuidFactory UUID, which is the same UUID here because the preferences persist
		// within the test.
		assertEquals(Facebook.TEST_USER_ID, new String(Files.readAllBytes(serverData.getRoot()
				.toPath().resolve("device-" + uuid + ".txt")), StandardCharsets.UTF_8));
	}

	@Test
	public void connectingWithAKeptSessionReadsTheIdWithoutSigningInAgain() {
		SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
		activity.getPreferences(Activity.MODE_PRIVATE).edit().putString("access_token", "kept")
				.putLong("access_expires", System.currentTimeMillis() + 60000).commit();
		connect(activity);
		assertTrue(fbc(activity).isChecked());
		// Authorizing would replace the token with a fresh "app|<random>" value, so "kept"
		// surviving shows no new sign-in happened.
		assertEquals("kept", activity.facebook.getAccessToken());
	}

	@Test
	public void connectingOfflineOrCancelledLeavesTheBoxUnticked() {
		SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
		activity.facebook = new Facebook("app") {
			@Override
			public void authorize(Activity activity, String[] permissions, DialogListener listener) {
				// Reporting a cancel without a sign-in lets the test check that the activity
				// closes its dialog and leaves the box unticked.
				listener.onCancel();
			}
		};
		click(activity, 0);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(fbc(activity).isChecked());

		// With no active network the click shows a "No Connection" alert instead of signing in.
		goOffline();
		click(activity, 0);
		assertEquals("No Connection", latestDialogTitle());
		assertFalse(fbc(activity).isChecked());
	}

	@Test
	public void disconnectingYesSignsOut() {
		SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
		connect(activity);
		// Clicking a ticked box asks for confirmation before disconnecting.
		click(activity, 0);
		assertEquals("Disconnect from Facebook", latestDialogTitle());
		answer(AlertDialog.BUTTON_POSITIVE);
		// facebookConnected is written by the background disconnect, so its appearance marks that
		// the work has finished.
		waitFor(() -> appPrefs().contains("facebookConnected"));
		assertFalse(appPrefs().getBoolean("facebookConnected", true));
		assertFalse(fbc(activity).isChecked());
		assertNull(activity.getPreferences(Activity.MODE_PRIVATE).getString("access_token", null));
	}

	@Test
	public void disconnectingNoOrOfflineKeepsTheBoxTicked() {
		SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
		connect(activity);
		click(activity, 0);
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(fbc(activity).isChecked());

		click(activity, 0);
		// Going offline after the click but before "Yes" shows that connectivity is checked when
		// the answer is given.
		goOffline();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("No Connection", latestDialogTitle());
		assertTrue(fbc(activity).isChecked());
	}

	@Test
	public void disconnectingThatFailsKeepsTheSessionAndTheBoxTicked() {
		SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
		connect(activity);
		// A new instance whose request throws stands for a failed withdrawal. The access token
		// stored in the activity's preferences must survive it.
		activity.facebook = new Facebook("app") {
			@Override
			public String request(String graphPath, Bundle params, String httpMethod) throws IOException {
				throw new IOException("network down");
			}
		};
		click(activity, 0);
		answer(AlertDialog.BUTTON_POSITIVE);
		// Waits for the activity's progress dialog to close after the failure.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(fbc(activity).isChecked());
		assertTrue(activity.getPreferences(Activity.MODE_PRIVATE).contains("access_token"));
	}

	@Test
	public void clearHistoryRemovesEveryRowOnlyOnYes() {
		// Rows are added before the activity starts. Each openHistory call returns a new source,
		// so later reads see what is committed.
		HistoryDataSource history = openHistory();
		history.createHistory("one", "text", "1", "1");
		history.createHistory("two", "text", "2", "2");
		SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);

		click(activity, 1);
		assertEquals("Clear History", latestDialogTitle());
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, openHistory().getAllHistory().size());

		click(activity, 1);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, openHistory().getAllHistory().size());
	}

	@Test
	public void recoverHistoryReplacesTheLocalHistoryWithTheServers() throws Exception {
		// A JSON object whose "url" array lists the server's entries; the second entry has a null
		// date.
		Files.write(serverData.getRoot().toPath().resolve("history-42.json"), ("{\"url\":["
				+ "{\"title\":\"Site\",\"type\":\"url\",\"value\":\"http://a.example\",\"date\":\"100\"},"
				+ "{\"title\":\"Note\",\"type\":\"text\",\"value\":\"hi\",\"date\":null}]}")
				.getBytes(StandardCharsets.UTF_8));
		openHistory().createHistory("old", "text", "old", "1");
		// The saved fbid, 42, names the file the recovery downloads.
		appPrefs().edit().putString("fbid", "42").commit();
		SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);

		recover(activity);
		assertEquals("All history has been recovered!", ShadowToast.getTextOfLatestToast());
		List<History> entries = openHistory().getAllHistory();
		assertEquals(2, entries.size());
		// The server's rows replace the local "old" row and keep the array's order.
		assertEquals("Site", entries.get(0).getHistoryTitle());
		assertEquals("http://a.example", entries.get(0).getHistoryData());
		assertEquals("100", entries.get(0).getHistoryDate());
		assertEquals("Note", entries.get(1).getHistoryTitle());
		// A null date is replaced by some all-digit value rather than stored as null.
		assertTrue(entries.get(1).getHistoryDate().matches("\\d+"));
	}

	@Test
	public void recoverHistoryTheServerRefusesFailsOrGarblesKeepsTheLocalHistory() throws Exception {
		openHistory().createHistory("old", "text", "old", "1");
		appPrefs().edit().putString("fbid", "7").commit();
		SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);

		// No history-7.json exists, so the server has nothing to return.
		recover(activity);
		assertEquals("Could not recover history", ShadowToast.getTextOfLatestToast());

		// A body that is not JSON must fail the same way.
		Files.write(serverData.getRoot().toPath().resolve("history-7.json"),
				"<html>busy</html>".getBytes(StandardCharsets.UTF_8));
		recover(activity);
		assertEquals("Could not recover history", ShadowToast.getTextOfLatestToast());

		// With the server stopped the connection itself fails.
		server.stop(0);
		recover(activity);
		assertEquals("Could not recover history", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// None of the three failures may touch the local history.
		assertEquals("old", openHistory().getAllHistory().get(0).getHistoryTitle());
	}

	private void connect(SettingsActivity activity) {
		click(activity, 0);
		// Connecting is done once the background work has saved a non-empty fbid and no dialog is
		// still showing.
		waitFor(() -> !appPrefs().getString("fbid", "").isEmpty()
				&& !ShadowDialog.getLatestDialog().isShowing());
	}

	private void recover(SettingsActivity activity) {
		click(activity, 2);
		assertEquals("Recover History", latestDialogTitle());
		// Clears earlier toasts so that waitFor only sees the one this recovery shows.
		ShadowToast.reset();
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	private static void click(SettingsActivity activity, int position) {
		// The position must match the row order checked in opensWithItsThreePreferences; the row
		// view and id are passed as null and 0. The idle that follows runs the main-thread work
		// the click posts.
		activity.getPreferenceScreen().onItemClick(activity.getListView(), null, position, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String latestDialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	private static CheckBoxPreference fbc(SettingsActivity activity) {
		return (CheckBoxPreference) activity.findPreference("fbc");
	}

	private void goOffline() {
		// A null active network is what this test treats as being offline.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}

	private SharedPreferences appPrefs() {
		// The app-wide preferences file where fbid and facebookConnected are kept.
		return context.getSharedPreferences("SnaptQRPrefs", Context.MODE_PRIVATE);
	}

	private HistoryDataSource openHistory() {
		HistoryDataSource history = new HistoryDataSource(context);
		history.open();
		return history;
	}

	/** Lets the activity's background thread finish, running what it posts to the main thread. */
	private static void waitFor(BooleanSupplier done) {
		// A 10-second deadline, polled every 20 ms, so about 500 rounds at most before the
		// assertion fails the test.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// Idling after each sleep runs whatever the background thread has posted to the main
			// thread since the last check.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
