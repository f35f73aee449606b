/*
 * Tests the map screen: generation with labels and positioned icons, the notes panel, saving a map
 * as a PNG and a .dat file and reopening it from the menu list, the parsing of stored location
 * templates, and the listing rule for saved files. Helpers open a map from the menu and wait for
 * its private ready flag, read the private world, and look up overlay views. Files written to the
 * image and notes folders by one save are what the menu list and reopened maps read back.
 */
package com.cylara.phoneinvaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MapActivityTest extends AppTest {
	/**
	 * Only these categories get an image on the overlay; every placed location gets a text label.
	 */
	private static final List<String> ICONS = List.of("city", "dungeon", "village", "keep");

	/** Opens a map from the menu, by its button or, with a name, from the list, and waits for it. */
	static ActivityController<? extends Activity> openmap(ActivityController<? extends Activity> menu, String name) {
		// Defaults to the new-map button; a list entry whose text equals name is clicked instead,
		// and a null name matches none.
		View entry = menu.get().findViewById(R.id.btnnewmap);
		ViewGroup list = menu.get().findViewById(R.id.layvert);
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i)).getText().toString().equals(name))
				entry = list.getChildAt(i);
		entry.performClick();
		ActivityController<? extends Activity> map = Host.next(menu);
		// Loading or generating finishes when the screen's private ready field turns true, waited
		// for up to 60 s.
		Host.until(() -> (Boolean) Host.field(map.get(), "ready"), 60000);
		return map;
	}

	static Map world(ActivityController<? extends Activity> map) {
		return (Map) Host.field(map.get(), "world");
	}

	static int visibility(ActivityController<? extends Activity> screen, int id) {
		return screen.get().findViewById(id).getVisibility();
	}

	/**
	 * The icon's view id is the location's id; null when the overlay holds no such image.
	 */
	static ImageView icon(ActivityController<? extends Activity> map, int id) {
		ViewGroup overlay = map.get().findViewById(R.id.frmmapoverlay);
		for (int i = 0; i < overlay.getChildCount(); i++)
			if (overlay.getChildAt(i) instanceof ImageView && overlay.getChildAt(i).getId() == id)
				return (ImageView) overlay.getChildAt(i);
		return null;
	}

	/**
	 * The menu's saved-map list, in its display order.
	 */
	static List<String> listed(ActivityController<? extends Activity> menu) {
		ViewGroup list = menu.get().findViewById(R.id.layvert);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i)).getText().toString());
		return names;
	}

	@Test
	public void newMapShowsProgressImageLabelsAndIcons() {
		ActivityController<? extends Activity> map = Host.press(Host.launch(), R.id.btnnewmap);
		Bitmap picture = shownwhenready(map, R.id.txtprogress, R.id.imgmap);
		Map world = world(map);
		assertEquals(world.bmpmap, picture);
		List<String> labels = new ArrayList<>();
		int icons = 0;
		ViewGroup overlay = map.get().findViewById(R.id.frmmapoverlay);
		// Text views are the labels and must be white; every other overlay child is counted as an
		// icon.
		for (int i = 0; i < overlay.getChildCount(); i++) {
			View view = overlay.getChildAt(i);
			if (view instanceof TextView) {
				labels.add(((TextView) view).getText().toString());
				assertEquals(0xFFFFFFFF, ((TextView) view).getCurrentTextColor());
			} else
				icons++;
		}
		int locations = 0;
		int wanticons = 0;
		// Only locations with id > 0 are placed on the map.
		for (Location location : world.locations)
			if (location.id > 0) {
				locations++;
				assertTrue(labels.contains(location.name));
				if (ICONS.contains(location.category)) {
					wanticons++;
					ImageView icon = icon(map, location.id);
					assertNotNull(icon.getDrawable());
					// the icon stands on the location's point of the 1280x720 display
					FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) icon.getLayoutParams();
					// Location points scale from 200x120 to the display: x = 100 gives 100 * 1280
					// / 200 = 640, and the icon centre must be within 6 px.
					assertTrue(Math.abs(at.leftMargin + at.width / 2 - location.x * 1280 / 200) <= 6);
					assertTrue(Math.abs(at.topMargin + at.height / 2 - location.y * 720 / 120) <= 6);
				}
			}
		// One label per placed location, and exactly one image per icon category location.
		assertTrue(locations > 0);
		assertEquals(locations, labels.size());
		assertEquals(wanticons, icons);
	}

	@Test
	public void notesEditAndBackClosesPanel() {
		ActivityController<? extends Activity> map = openmap(Host.launch(), null);
		Location location = null;
		// The last placed location with an icon category is used.
		for (Location each : world(map).locations)
			if (each.id > 0 && ICONS.contains(each.category))
				location = each;
		String text = location.description;
		// Clicking the icon opens the description panel filled with the location's text.
		icon(map, location.id).performClick();
		Host.step(0);
		assertEquals(View.VISIBLE, visibility(map, R.id.frmdescription));
		EditText desc = (EditText) Host.field(map.get(), "txtdesc");
		assertEquals(text, desc.getText().toString());
		desc.setText("The mayor hides a dragon egg.");
		// OK writes the edited text back into the Location object and hides the panel.
		map.get().findViewById(R.id.btndescok).performClick();
		Host.step(0);
		assertEquals("The mayor hides a dragon egg.", location.description);
		assertEquals(View.INVISIBLE, visibility(map, R.id.frmdescription));

		icon(map, location.id).performClick();
		Host.step(0);
		// Back while the description panel is open only closes it: the options panel stays hidden
		// and the screen stays open.
		Host.back(map);
		assertEquals(View.INVISIBLE, visibility(map, R.id.frmdescription));
		assertEquals(View.INVISIBLE, visibility(map, R.id.frmoptions));
		assertFalse(map.get().isFinishing());
	}

	@Test
	public void saveThenOpenFromMenuList() {
		ActivityController<? extends Activity> map = openmap(Host.launch(), null);
		Map world = world(map);
		Location noted = null;
		for (Location each : world.locations)
			if (each.id > 0)
				noted = each;
		// A changed note must survive the save and reload.
		noted.description = "Bandits camp here.";

		Host.back(map);
		assertEquals(View.VISIBLE, visibility(map, R.id.frmoptions));
		File png = new File(SConfig.MAPIMAGEFOLDER + "castle.png");
		File dat = new File(SConfig.NOTESFOLDER + "castle.dat");
		// Saving with no name leaves the panel open and the image folder empty.
		map.get().findViewById(R.id.btnsave).performClick();
		Host.step(100);
		assertEquals(View.VISIBLE, visibility(map, R.id.frmoptions));
		assertEquals(0, new File(SConfig.MAPIMAGEFOLDER).list().length);

		((EditText) map.get().findViewById(R.id.edsave)).setText("castle ");
		// The trailing space is dropped: the files are castle.png and castle.dat and the list
		// shows castle.
		map.get().findViewById(R.id.btnsave).performClick();
		Host.until(() -> visibility(map, R.id.frmoptions) == View.INVISIBLE, 10000);
		assertTrue(dat.isFile());
		Bitmap saved = BitmapFactory.decodeFile(png.getPath());
		assertTrue(saved.sameAs(world.bmpmap));

		Host.back(map);
		assertEquals(View.VISIBLE, visibility(map, R.id.frmoptions));
		Host.back(map);
		ActivityController<? extends Activity> menu = Host.next(map);
		// The list holds exactly the one saved map.
		assertEquals(List.of("castle"), listed(menu));

		ActivityController<? extends Activity> opened = openmap(menu, "castle");
		// A reopened map fills the save field with its name.
		assertEquals("castle", ((EditText) opened.get().findViewById(R.id.edsave)).getText().toString());
		Map loaded = world(opened);
		assertTrue(loaded.bmpmap.sameAs(saved));
		// Every cell's location must match between the generated and the reloaded map, empty cells
		// by id alone.
		for (int i = 0; i < Map.maxx * Map.maxy; i++) {
			Location a = world.locations[i];
			Location b = loaded.locations[i];
			String at = "cell " + i;
			assertEquals(at, a.id, b.id);
			if (a.id > 0) {
				// Joined values let one failing message show all fields of the cell.
				assertEquals(at, a.x + "," + a.y + "," + a.score, b.x + "," + b.y + "," + b.score);
				assertEquals(at, a.category + "|" + a.name + "|" + a.description, b.category + "|" + b.name + "|" + b.description);
				if (ICONS.contains(a.category))
					assertNotNull(icon(opened, a.id));
			}
		}

		// Back at once after Save: leaving waits for the map to be written
		Host.back(opened);
		((EditText) opened.get().findViewById(R.id.edsave)).setText("tower");
		// Saved right after reopening; the new file has the same pixels as castle.png.
		opened.get().findViewById(R.id.btnsave).performClick();
		Host.until(() -> new File(SConfig.MAPIMAGEFOLDER + "tower.png").exists(), 10000);
		Host.back(opened);
		assertTrue(listed(Host.next(opened)).contains("tower"));
		assertTrue(BitmapFactory.decodeFile(SConfig.MAPIMAGEFOLDER + "tower.png").sameAs(saved));
	}

	@Test
	public void templatesComeFromStoredDataAndSkipEndMarker() {
		// Entries split on ':', fields on ';', with descriptions after '#' and EOD at the end.
		Host.app().getSharedPreferences(SConfig.GAMEPREFS, Context.MODE_PRIVATE).edit()
				.putString(PREFIX + "data", "city;Alpha;x:city;Beta;0x2:bad#city;A walled town.;1:EOD").commit();
		ActivityController<? extends Activity> map = openmap(Host.launch(), null);
		Location[] template = (Location[]) Host.field(map.get(), "locationtemplate");
		// The asserts expect score x read as 0, 0x2 read as 2, the fragment bad before '#' to give
		// no entry, and the EOD slot to stay null.
		assertEquals(4, template.length);
		assertEquals("city Alpha 0", template[0].category + " " + template[0].name + " " + template[0].score);
		assertEquals("city Beta 2", template[1].category + " " + template[1].name + " " + template[1].score);
		assertTrue(template[2].isdescription);
		assertEquals("city A walled town. 1", template[2].category + " " + template[2].description + " " + template[2].score);
		assertNull(template[3]);
	}

	@Test
	public void pngWithoutDatIsNotListed() throws Exception {
		// Creates the image and notes folders before files are placed in them.
		SConfig.setupfolders(Host.app());
		for (String name : new String[] {"lonely", "paired"})
			assertTrue(new File(SConfig.MAPIMAGEFOLDER + name + ".png").createNewFile());
		assertTrue(new File(SConfig.NOTESFOLDER + "paired.dat").createNewFile());
		assertTrue(new File(SConfig.NOTESFOLDER + "notes.dat").createNewFile());
		// Only a PNG with a matching .dat is listed; a .dat without a PNG is not.
		assertEquals(List.of("paired"), listed(Host.launch()));
	}
}
