package com.cylara.phoneinvaders;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
			boolean running = (Boolean) Host.field(MenuMusicService.class, "threadrunning");
			if (running)
				Host.app().startService(new Intent(Host.app(), MenuMusicService.class).setAction(PREFIX + "MenuMusicService.instantkill"));
			return !running;
		}, 10000);
	}

	static String pref(String name) {
		return Host.app().getSharedPreferences(SConfig.GAMEPREFS, 0).getString(PREFIX + name, "");
	}
}
