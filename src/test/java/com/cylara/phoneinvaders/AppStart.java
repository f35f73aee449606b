package com.cylara.phoneinvaders;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The app's start: `mvn -B test -Dtest=AppStart`. Starts the game server's stand-in and points the
 * app at it, launches the launcher activity in Robolectric, lets the version check finish, then
 * writes the screen to target/mainmenu.png and prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws IOException {
		GameServer server = new GameServer(GameServer.DATAFOLDER);
		SConfig.SERVERURL = server.baseurl();
		Host.playablemedia();
		Activity menu = Host.launch().get();
		// the check ends when the menu shows the stand-in's version
		String served = new String(Files.readAllBytes(new File(GameServer.DATAFOLDER, "getversion.txt").toPath())).trim();
		TextView version = menu.findViewById(R.id.txtversion);
		Host.until(() -> version.getText().toString().equals("Version:" + served), 20000);
		server.stop();

		View screen = menu.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/mainmenu.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen " + menu.getClass().getSimpleName() + ", written to target/mainmenu.png:");
		printtexts(screen);
	}

	private static void printtexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printtexts(((ViewGroup) view).getChildAt(i));
	}
}
