/*
 * Tests the villain screen reached by pressing the new-villain button. For each of the four slots,
 * fourtypes matches the slot's text to an entry of the activity's villains array and compares the
 * portrait bitmaps. The test then clicks refresh twenty times and collects the shown texts.
 */
package com.cylara.phoneinvaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class VillainActivityTest extends AppTest {
	private static final int[] TEXTS = {R.id.txtvillain0, R.id.txtvillain1, R.id.txtvillain2, R.id.txtvillain3};
	private static final int[] PORTRAITS = {R.id.imgvillain0, R.id.imgvillain1, R.id.imgvillain2, R.id.imgvillain3};

	/** Checks that the four slots show four villains of four types, each with its own portrait. */
	private static Set<String> fourtypes(Activity screen) {
		Object[] villains = (Object[]) Host.field(screen, "villains");
		Set<Integer> types = new HashSet<>();
		Set<String> shown = new HashSet<>();
		for (int slot = 0; slot < 4; slot++) {
			String text = ((TextView) screen.findViewById(TEXTS[slot])).getText().toString();
			int index = 0;
			// This search assumes the text is in the array; if it is not, index runs past the end
			// and the lookup throws.
			while (!Host.field(villains[index], "text").equals(text))
				index++;
			// Reads the array as blocks of four per type, so index 9 gives type 2.
			types.add(index / 4);
			shown.add(text);
			int portrait = (Integer) Host.field(villains[index], "resid");
			BitmapDrawable background = (BitmapDrawable) ((ImageView) screen.findViewById(PORTRAITS[slot])).getBackground();
			assertTrue(background.getBitmap().sameAs(((BitmapDrawable) screen.getDrawable(portrait)).getBitmap()));
		}
		assertEquals(4, types.size());
		return shown;
	}

	@Test
	public void fourVillainsOfDifferentTypesAndRefreshDrawsAgain() {
		Activity screen = Host.press(Host.launch(), R.id.btnnewvillain).get();
		Set<String> first = fourtypes(screen);
		Set<String> drawn = new HashSet<>(first);
		for (int i = 0; i < 20; i++) {
			screen.findViewById(R.id.btnrefresh).performClick();
			Host.step(0);
			drawn.addAll(fourtypes(screen));
		}
		// Passes only if at least one refresh showed a villain absent from the first draw.
		assertTrue(drawn.size() > first.size());
	}
}
