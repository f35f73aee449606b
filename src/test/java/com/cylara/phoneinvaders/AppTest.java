package com.cylara.phoneinvaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the tests: the game server is down unless a test starts the stand-in, media plays, and
 * the music thread, whose state is static, is ended after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final String PREFIX = "com.cylara.phoneinvaders.";

	@Before
	public void host() {
		SConfig.SERVERURL = "http://127.0.0.1:1/rpg/";
		Host.playablemedia();
	}

	/** Sends instantkill until the music thread, once its handler is up, has ended. */
	@After
	public void endmusic() {
		Host.until(() -> {
			boolean running = threadrunning();
			if (running)
				music("instantkill");
			return !running;
		}, 10000);
	}

	/** Checks the progress label of a generating screen, waits until it is ready, returns the picture shown. */
	static Bitmap shownwhenready(ActivityController<? extends Activity> screen, int progressid, int imageid) {
		TextView progress = screen.get().findViewById(progressid);
		assertTrue(progress.getText().toString().matches("Progress:\\d+%"));
		Host.until(() -> (Boolean) Host.field(screen.get(), "ready"), 60000);
		assertEquals(View.INVISIBLE, progress.getVisibility());
		return ((BitmapDrawable) ((ImageView) screen.get().findViewById(imageid)).getDrawable()).getBitmap();
	}

	/** Sends the music service an action, as the screens do. */
	static void music(String action) {
		Host.app().startService(new Intent(Host.app(), MenuMusicService.class).setAction(PREFIX + "MenuMusicService." + action));
	}

	static boolean threadrunning() {
		return (Boolean) Host.field(MenuMusicService.class, "threadrunning");
	}

	static String pref(String name) {
		return Host.app().getSharedPreferences(SConfig.GAMEPREFS, Context.MODE_PRIVATE).getString(PREFIX + name, "");
	}
}
