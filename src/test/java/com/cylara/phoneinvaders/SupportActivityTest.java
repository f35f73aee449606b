/*
 * Checks the support screen: its picture shows an image and sends a view intent with a market URI,
 * a refused start does not close the screen, and its back button returns to the menu.
 */
package com.cylara.phoneinvaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class SupportActivityTest extends AppTest {
	@Test
	public void pictureOpensMarketLinkAndBackReturnsToMenu() {
		ActivityController<? extends Activity> screen = Host.press(Host.launch(), R.id.btnsupport);
		ImageView picture = screen.get().findViewById(R.id.imgsupport);
		assertNotNull(picture.getDrawable());

		picture.performClick();
		// The shadow records the started intent rather than opening it.
		Intent market = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market", market.getData().getScheme());

		// no store here: Android's refusal is only logged
		shadowOf(Host.app()).checkActivities(true);
		// With checkActivities on, starting an intent no activity resolves throws inside
		// Robolectric; the screen must stay open.
		picture.performClick();
		assertFalse(screen.get().isFinishing());

		// The back button finishes the screen and starts the menu.
		assertTrue(Host.press(screen, R.id.btnbacksupport).get() instanceof MainMenuActivity);
	}
}
