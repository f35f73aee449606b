package com.cylara.phoneinvaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

public class MenuMusicTest extends AppTest {
	static final float VOLUME = (float) (1 - Math.log(80) / Math.log(100));

	static MediaPlayer player() {
		return (MediaPlayer) Host.field(MenuMusicService.class, "menumediaplayer");
	}

	/** Waits until the music thread's player is playing and its handler is up, and returns the player. */
	static MediaPlayer playing() {
		Host.until(() -> {
			Handler handler = (Handler) Host.field(MenuMusicService.class, "handler");
			return player() != null && player().isPlaying() && handler != null && handler.getLooper().getThread().isAlive();
		}, 10000);
		return player();
	}

	@Test
	public void menuResumeStartsLoopingTrack() {
		Host.launch();
		MediaPlayer player = playing();
		assertTrue(player.isLooping());
		assertEquals(VOLUME, shadowOf(player).getLeftVolume(), 0.0001f);
		assertEquals(VOLUME, shadowOf(player).getRightVolume(), 0.0001f);
	}

	@Test
	public void audioButtonMutesUnmutesAndIsRemembered() {
		ActivityController<? extends Activity> menu = Host.launch();
		MediaPlayer player = playing();
		menu.get().findViewById(R.id.btntoggleaudio).performClick();
		Host.until(() -> shadowOf(player).getLeftVolume() == 0f, 5000);
		assertEquals("Audio Off", MainMenuActivityTest.text(menu.get(), R.id.btntoggleaudio));
		assertEquals("0", pref("toggleaudio"));
		menu.get().findViewById(R.id.btntoggleaudio).performClick();
		Host.until(() -> shadowOf(player).getLeftVolume() == VOLUME, 5000);
		assertEquals("Audio On", MainMenuActivityTest.text(menu.get(), R.id.btntoggleaudio));
		assertEquals("1", pref("toggleaudio"));

		// muted, leave the app and start it again: the setting holds and the new player is silent
		menu.get().findViewById(R.id.btntoggleaudio).performClick();
		Host.press(menu, R.id.btnbackZ);
		Host.until(() -> !threadrunning(), 5000);
		menu = Host.launch();
		assertEquals("Audio Off", MainMenuActivityTest.text(menu.get(), R.id.btntoggleaudio));
		assertEquals(0f, shadowOf(playing()).getLeftVolume(), 0f);

		// unmuted and left: a mute that comes before the next start holds for the next player
		menu.get().findViewById(R.id.btntoggleaudio).performClick();
		Host.press(menu, R.id.btnbackZ);
		Host.until(() -> !threadrunning(), 5000);
		music("muteon");
		music("start");
		Host.step(0);
		assertEquals(0f, shadowOf(playing()).getLeftVolume(), 0f);
	}

	@Test
	public void leavingTheAppReleasesPlayerAndEndsThread() {
		// instantkill: the menu's back button closes the app
		ActivityController<? extends Activity> menu = Host.launch();
		MediaPlayer player = playing();
		Host.press(menu, R.id.btnbackZ);
		Host.until(() -> !threadrunning(), 5000);
		assertNull(player());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

		// finish: the menu leaves for a screen that never comes up
		menu = Host.launch();
		MediaPlayer second = playing();
		menu.get().findViewById(R.id.btnnewvillain).performClick();
		menu.pause();
		Host.step(2000);
		assertTrue(second.isPlaying());
		Host.until(() -> !threadrunning(), 5000);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());

		// a leave that comes while the music thread is still setting up ends it too
		music("start");
		music("instantkill");
		Host.step(0);
		Host.until(() -> !threadrunning(), 5000);
	}

	@Test
	public void startWithinFinishDelayKeepsPlaying() {
		ActivityController<? extends Activity> menu = Host.launch();
		MediaPlayer player = playing();
		ActivityController<? extends Activity> villain = Host.press(menu, R.id.btnnewvillain);
		Host.step(5000);
		assertSame(player, player());
		assertTrue(player.isPlaying());
		assertTrue(threadrunning());
		assertFalse(villain.get().isFinishing());
	}
}
