/*
 * Exercises the dungeon screen and the Dungeon generator under Robolectric, driving screens
 * through Host. The first test opens the screen from the menu, waits for the picture, then uses
 * the Back-opened options panel to refuse an empty name, save under names and finally leave for
 * the menu. The second test builds a Dungeon directly, checks its floor regions and bitmap
 * colours, then replaces the private random source and re-runs the private testmap carving to
 * check an edge case.
 */
package com.cylara.phoneinvaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class DungeonActivityTest extends AppTest {
	@Test
	public void newDungeonShowsProgressThenPictureAndSaves() {
		// Host.press clicks the button on the launched menu and returns the controller of the
		// screen that the menu started.
		ActivityController<? extends Activity> screen = Host.press(Host.launch(), R.id.btnnewdungeon);
		// shownwhenready asserts a "Progress:N%" label, waits up to 60 s for the screen's private
		// ready flag, checks the label is hidden and returns the shown bitmap.
		Bitmap picture = shownwhenready(screen, R.id.txtprogress2, R.id.imgdungeon);
		assertEquals(((Dungeon) Host.field(screen.get(), "dungeon")).bmpmap, picture);

		// The first Back does not leave: it shows the save options panel.
		Host.back(screen);
		View panel = screen.get().findViewById(R.id.frmoptions2);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// Saving with the name field still empty keeps the panel open and writes no file into the
		// dungeon folder.
		screen.get().findViewById(R.id.btnsave2).performClick();
		Host.step(100);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(0, new File(SConfig.DUNGEONFOLDER).list().length);
		((EditText) screen.get().findViewById(R.id.edsave2)).setText("crypt");
		screen.get().findViewById(R.id.btnsave2).performClick();
		// The panel hides once the named save completes, so this waits up to 10 s of real time for
		// it.
		Host.until(() -> panel.getVisibility() == View.INVISIBLE, 10000);
		Bitmap saved = BitmapFactory.decodeFile(SConfig.DUNGEONFOLDER + "crypt.png");
		// sameAs compares pixels, so the decoded PNG must match the shown picture exactly.
		assertTrue(saved.sameAs(picture));

		// Back at once after Save: leaving waits for the picture to be written
		Host.back(screen);
		// Back with the panel hidden opens it again instead of leaving.
		assertEquals(View.VISIBLE, panel.getVisibility());
		((EditText) screen.get().findViewById(R.id.edsave2)).setText("vault");
		screen.get().findViewById(R.id.btnsave2).performClick();
		Host.until(() -> new File(SConfig.DUNGEONFOLDER + "vault.png").exists(), 10000);
		// A Back while the panel is open finishes the screen, and Host.next starts the menu it
		// asked for.
		Host.back(screen);
		assertTrue(Host.next(screen).get() instanceof MainMenuActivity);
		// Both files come from the same dungeon, so vault.png matches crypt.png pixel for pixel.
		assertTrue(BitmapFactory.decodeFile(SConfig.DUNGEONFOLDER + "vault.png").sameAs(saved));
	}

	/** Checks that every 4-connected floor region has at least 60 cells; returns the floor cells. */
	private static int floorcells(Dungeon dungeon) {
		// Cells are stored row by row, so cell index = row * w + column.
		int w = Dungeon.maxx;
		boolean[] seen = new boolean[dungeon.map.length];
		int floors = 0;
		for (int start = 0; start < seen.length; start++) {
			// Only the value 2 counts as floor; seen keeps a cell in one region only.
			if (dungeon.map[start] != 2 || seen[start])
				continue;
			int size = 0;
			// Breadth-first flood fill from the first unseen floor cell of a region.
			ArrayDeque<Integer> todo = new ArrayDeque<>(List.of(start));
			seen[start] = true;
			while (!todo.isEmpty()) {
				int cell = todo.poll();
				size++;
				// The four neighbours; the column test rejects a wrap across rows: with w = 10,
				// cell 9 + 1 = 10 has column 0, a difference of 9, so it is not joined, while up
				// and down keep the same column.
				for (int next : new int[] {cell - 1, cell + 1, cell - w, cell + w})
					if (next >= 0 && next < seen.length && Math.abs(next % w - cell % w) <= 1 && dungeon.map[next] == 2 && !seen[next]) {
						seen[next] = true;
						todo.add(next);
					}
			}
			// Any region under 60 cells fails, with its size in the message.
			assertTrue("a floor region of " + size, size >= 60);
			floors += size;
		}
		// The total of all regions, so 0 means the map has no floor at all.
		return floors;
	}

	@Test
	public void floorRegionsAreLargeAndOnlyDungeonColoursAreDrawn() throws Exception {
		Dungeon dungeon = new Dungeon(true, "", null);
		// Generation runs apart from this thread; the static generated flag is polled for up to 60
		// s.
		Host.until(() -> Dungeon.generated, 60000);
		assertTrue(floorcells(dungeon) > 0);

		int w = Dungeon.maxx;
		// Pixels are read row-major with bmpw per row.
		int[] pixels = new int[Dungeon.bmpw * Dungeon.bmph];
		dungeon.bmpmap.getPixels(pixels, 0, Dungeon.bmpw, 0, 0, Dungeon.bmpw, Dungeon.bmph);
		Set<Integer> colours = Set.of(Dungeon.rgbfloor, Dungeon.rgbwall, Dungeon.rgbcave, Dungeon.rgbborder);
		// Any pixel outside the four dungeon colours fails, reported in hex.
		for (int pixel : pixels)
			assertTrue(Integer.toHexString(pixel), colours.contains(pixel));
		// the middle of each 20x20 tile shows what the tile is
		int[] tiles = {Dungeon.rgbcave, Dungeon.rgbwall, Dungeon.rgbfloor};
		// Map values 0, 1 and 2 index cave, wall and floor; cell w + 1 is tile row 1, column 1,
		// sampled at pixel (30, 30).
		for (int cell = 0; cell < dungeon.map.length; cell++)
			assertEquals(tiles[dungeon.map[cell]], pixels[(cell / w * 20 + 10) * Dungeon.bmpw + cell % w * 20 + 10]);

		// carving seeded at the last cell that the random numbers allow still makes floor
		Field rand = Dungeon.class.getDeclaredField("rand");
		// rand is private, so reflection is needed to swap it.
		rand.setAccessible(true);
		// the other draws come from a fixed seed, so that each run carves the same dungeon
		rand.set(dungeon, new Random(1) {
			// Counts every nextInt call on this instance.
			private int calls = 0;

			@Override
			public int nextInt(int bound) {
				// the first three draws are the layout choice and the seed's x and y
				return ++calls <= 3 ? bound - 1 : super.nextInt(bound);
			}
		});
		// testmap is private and re-carves dungeon.map with the replaced rand.
		Method testmap = Dungeon.class.getDeclaredMethod("testmap");
		testmap.setAccessible(true);
		testmap.invoke(dungeon);
		// The carving from the forced corner must still yield floor regions of at least 60 cells.
		assertTrue(floorcells(dungeon) > 0);
	}
}
