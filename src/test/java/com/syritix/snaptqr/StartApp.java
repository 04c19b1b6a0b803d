/*
 * main turns the command line into a single JUnit run of this class, so that the Robolectric
 * runner can build the Android environment. The words travel through a system property, which
 * start splits again. start then launches the named activity and, for each key, finds its row,
 * clicks it, presses the positive button of any alert now showing and prints the screen. settle
 * waits for background work by polling the main looper until no progress dialog is showing.
 */
package com.syritix.snaptqr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.Objects;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts one screen of the app under Robolectric, as Android starts an activity, and prints what
 * it shows. Not part of the suite: run it with the README's start command, naming the activity
 * (SettingsActivity or SnaptAboutActivity), then optionally the keys of preferences to click in
 * turn; a dialog that a click opens is answered with its first button ("Yes", "OK").
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	public static void main(String[] args) {
		// Set before the run starts so that the Robolectric runner picks it up.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		// The arguments are joined with spaces and split on spaces in start, so an argument that
		// contains a space becomes two. With no arguments the class name becomes
		// "com.syritix.snaptqr." and loading fails.
		System.setProperty("startApp.args", String.join(" ", args));
		Result result = JUnitCore.runClasses(StartApp.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		// The exit code is 0 only when the run succeeded. Failure traces go to standard error.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		String[] args = System.getProperty("startApp.args").split(" ");
		Activity activity = Robolectric.setupActivity(
				Class.forName("com.syritix.snaptqr." + args[0]).asSubclass(Activity.class));
		show(activity);
		for (int i = 1; i < args.length; i++) {
			System.out.println("> click " + args[i]);
			// Keys only work for PreferenceActivity screens; giving a key with SnaptAboutActivity
			// fails this cast.
			PreferenceScreen screen = ((PreferenceActivity) activity).getPreferenceScreen();
			int position = 0;
			// A linear search by key. A key that is not on the screen runs past the last
			// preference and ends in an exception.
			while (!args[i].equals(screen.getPreference(position).getKey())) {
				position++;
			}
			screen.onItemClick(((PreferenceActivity) activity).getListView(), null, position, 0);
			settle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// The latest alert may come from an earlier click, so it is answered only while it is
			// still showing.
			if (dialog != null && dialog.isShowing()) {
				System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " - "
						+ shadowOf(dialog).getMessage());
				System.out.println("> " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				settle();
			}
			show(activity);
		}
	}

	/** Runs the main thread until no progress dialog shows, so background work has finished. */
	private static void settle() throws InterruptedException {
		// The toast seen before the click is remembered so that only a new one gets printed.
		String toast = ShadowToast.getTextOfLatestToast();
		// Up to 100 rounds with 100 ms sleeps, about 10 seconds in total. The break needs wait >
		// 2, so there are always at least four idles and three sleeps, about 300 ms, which gives a
		// background thread time to post before the check can stop.
		for (int wait = 0; wait < 100; wait++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog latest = ShadowDialog.getLatestDialog();
			if (wait > 2 && !(latest instanceof ProgressDialog && latest.isShowing())) {
				break;
			}
			Thread.sleep(100);
		}
		// Objects.equals also copes with null when no toast has been shown yet.
		if (!Objects.equals(toast, ShadowToast.getTextOfLatestToast())) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static void show(Activity activity) {
		System.out.println("Screen: " + activity.getTitle());
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// CompoundButton extends TextView, so this branch must come first, or a checkbox would
		// print its text instead of [x] or [ ].
		if (view instanceof CompoundButton) {
			System.out.println("  [" + (((CompoundButton) view).isChecked() ? "x" : " ") + "]");
		} else if (view instanceof TextView && view.isShown()
				&& ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			// Children are printed depth-first in layout order.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
