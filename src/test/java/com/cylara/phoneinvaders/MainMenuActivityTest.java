/*
 * Checks the main menu: it shows version and audio labels at launch, each of its four screen
 * buttons leads to a screen whose Back path returns to a new menu, and its own back button closes
 * the app.
 */
package com.cylara.phoneinvaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class MainMenuActivityTest extends AppTest {
	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void menuStartsWithVersionAndAudio() {
		Activity menu = Host.launch().get();
		assertTrue(menu instanceof MainMenuActivity);
		// The server URL from AppTest is unreachable, so the label keeps 1.0.
		assertEquals("Version:1.0", text(menu, R.id.txtversion));
		assertEquals("Audio On", text(menu, R.id.btntoggleaudio));
	}

	@Test
	public void backFromEachScreenReturnsToMenuAndMenuBackCloses() {
		ActivityController<? extends Activity> menu = Host.launch();
		int[] buttons = {R.id.btnnewmap, R.id.btnnewdungeon, R.id.btnnewvillain, R.id.btnsupport};
		// Each pass continues from the menu that the previous screen returned to.
		for (int button : buttons) {
			ActivityController<? extends Activity> screen = Host.press(menu, button);
			// Map and dungeon screens are left only after their static generating flags clear.
			if (screen.get() instanceof MapActivity)
				Host.until(() -> !Map.generating, 60000);
			if (screen.get() instanceof DungeonActivity)
				Host.until(() -> !Dungeon.generating, 60000);
			if (screen.get() instanceof SupportActivity)
				screen.get().findViewById(R.id.btnbacksupport).performClick();
			else
				Host.back(screen);
			// the map and the dungeon first offer to save; a second Back leaves
			if (!screen.get().isFinishing())
				Host.back(screen);
			menu = Host.next(screen);
			assertTrue(menu.get() instanceof MainMenuActivity);
		}
		// The menu's back button finishes it without starting a screen, so Host.next returns null.
		assertNull(Host.press(menu, R.id.btnbackZ));
	}
}
