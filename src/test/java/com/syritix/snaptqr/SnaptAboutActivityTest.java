/*
 * Starts SnaptAboutActivity through Robolectric and checks three things: its title, that the first
 * child of the content frame is a TextView with the about text, and that onCreateOptionsMenu
 * returns true when given an empty RoboMenu.
 */
package com.syritix.snaptqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class SnaptAboutActivityTest {

	@Test
	public void opensWithAboutTextAndInflatesItsMenu() {
		SnaptAboutActivity activity = Robolectric.setupActivity(SnaptAboutActivity.class);
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertEquals("About", activity.getTitle().toString());
		assertEquals("About Example App", ((TextView) content.getChildAt(0)).getText().toString());
		assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
	}
}
