/*
 * Tests the menu's version check against a local GameServer serving version and data files from a
 * temporary folder. Each test starts the server with chosen contents, launches the menu and
 * records the version label over time, then checks what was stored in the game preferences. Other
 * cases cover a reply with a foreign uid, an unreachable server and data lacking its end marker.
 */
package com.cylara.phoneinvaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class VersionCheckTest extends AppTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Stays null in tests that never call serve, so stopserver skips it.
	 */
	private GameServer server = null;

	/** Starts the stand-in on a folder of its own, with this version and data. */
	private void serve(String version, String data) throws IOException {
		// The server reads getversion.txt and getdata.txt from this folder.
		Files.write(new File(folder.getRoot(), "getversion.txt").toPath(), version.getBytes());
		Files.write(new File(folder.getRoot(), "getdata.txt").toPath(), data.getBytes());
		server = new GameServer(folder.getRoot());
		SConfig.SERVERURL = server.baseurl();
	}

	@After
	public void stopserver() {
		if (server != null)
			server.stop();
	}

	/** Records each label that the menu shows until labelshown, or for 1 s. */
	private static List<String> labels(ActivityController<? extends Activity> menu, String labelshown) {
		TextView version = menu.get().findViewById(R.id.txtversion);
		List<String> seen = new ArrayList<>();
		long end = System.currentTimeMillis() + 1000;
		Host.until(() -> {
			String label = version.getText().toString();
			if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(label))
				seen.add(label);
			// && binds tighter than ||, so the time limit applies only when labelshown is null.
			return label.equals(labelshown) || labelshown == null && System.currentTimeMillis() > end;
		}, 20000);
		return seen;
	}

	@Test
	public void newerVersionUpdatesTheDataThatMapsAreNamedFrom() throws IOException {
		// The trailing newline still has to yield the label Version:1.1.
		serve("1.1\n", new String(Files.readAllBytes(new File(GameServer.DATAFOLDER, "getdata.txt").toPath())));
		ActivityController<? extends Activity> menu = Host.launch();
		List<String> seen = labels(menu, "Version:1.1");
		// "Updating..." appears between the old and the new version.
		assertTrue(seen.toString(), seen.contains("Updating..."));
		assertEquals("1.1", pref("currentversion"));
		String data = pref("data");
		assertTrue(data, data.startsWith("city;Ashmere;0:city;Quillford;0:") && data.endsWith(";0:EOD"));

		MapActivity map = (MapActivity) Host.press(menu, R.id.btnnewmap).get();
		Host.until(() -> !Map.generating, 60000);
		List<String> names = new ArrayList<>();
		// Names are the second field of each entry before '#'.
		for (String entry : data.split("#")[0].split(":"))
			names.add(entry.split(";")[1]);
		boolean named = false;
		for (Location location : ((Map) Host.field(map, "world")).locations)
			if (location.id > 0) {
				// a location that no unused name fits keeps its category as its name
				assertTrue(location.name, names.contains(location.name) || location.name.equals(location.category));
				named |= names.contains(location.name);
			}
		assertTrue(named);
	}

	@Test
	public void sameVersionAsksForNoData() throws IOException {
		// With the same version the label never changes and no version is stored.
		serve("1.0", "city;Ashmere;0#city;A town.;0:EOD");
		List<String> seen = labels(Host.launch(), null);
		assertEquals("[Version:1.0]", seen.toString());
		assertEquals("", pref("currentversion"));
	}

	@Test
	public void replyWithAnotherUidIsIgnored() {
		MainMenuActivity menu = (MainMenuActivity) Host.launch().get();
		// uid + 1 cannot equal the menu's own uid, so the reply must be dropped.
		menu.sendBroadcast(new Intent(PREFIX + "MainMenuActivity.load")
				.putExtra(PREFIX + "UploadService.uniqueid", menu.uid + 1)
				.putExtra(PREFIX + "UploadService.versionnum", "2.0")
				.putExtra(PREFIX + "UploadService.data", ""));
		Host.step(0);
		assertEquals("Version:1.0", MainMenuActivityTest.text(menu, R.id.txtversion));
		assertEquals("", pref("currentversion"));
	}

	@Test
	public void serverDownFailsAndStoresNothing() {
		// Port 1 is unreachable, so HTTPGet returns "fail".
		assertEquals("fail", HTTPGet.GetURL(SConfig.SERVERURL + "getversion.php"));
		assertEquals("[Version:1.0]", labels(Host.launch(), null).toString());
		assertEquals("", pref("data"));
	}

	@Test
	public void dataWithoutEndMarkerIsNotStored() throws IOException {
		// Without EOD the label stays at Updating..., the version is stored and the data is not.
		serve("1.1", "city;Ashmere;0#city;A town.;0");
		List<String> seen = labels(Host.launch(), null);
		assertEquals("Updating...", seen.get(seen.size() - 1));
		assertFalse(seen.contains("Version:1.1"));
		assertEquals("1.1", pref("currentversion"));
		assertEquals("", pref("data"));
	}
}
