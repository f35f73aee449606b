package com.cylara.phoneinvaders;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/**
 * Does the part of the Android host that Robolectric leaves undone: it launches the launcher
 * activity, runs the services and the activities that the app starts, and lets time pass on the
 * main looper. Used by the tests and by the start, AppStart.
 */
final class Host {
	private static final HashMap<String, ServiceController<? extends Service>> services = new HashMap<>();
	private static Application servicesapp = null;
	private static int startid = 0;

	private Host() {}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Lets MediaPlayer play any source, as a device would: the menu track lasts 4 s. */
	static void playablemedia() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
	}

	/** Launches the activity that the manifest names as launcher, as Android does. */
	static ActivityController<? extends Activity> launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		ResolveInfo launcher = app().getPackageManager().queryIntentActivities(main, 0).get(0);
		return start(main.setClassName(app(), launcher.activityInfo.name));
	}

	/** The app's class that an explicit intent names. */
	private static <T> Class<? extends T> target(Intent intent, Class<T> kind) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(kind);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	static ActivityController<? extends Activity> start(Intent intent) {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(target(intent, Activity.class), intent).setup();
		step(0);
		return controller;
	}

	/**
	 * Pauses the screen that asked to leave, starts the screen that it asked for, if any, then stops
	 * and destroys the old one, as Android does after finish().
	 */
	static ActivityController<? extends Activity> next(ActivityController<? extends Activity> from) {
		assertTrue(from.get().isFinishing());
		from.pause();
		Intent intent = shadowOf(from.get()).getNextStartedActivity();
		// an intent for another app (the market link) finds no app here to open it
		while (intent != null && intent.getComponent() == null)
			intent = shadowOf(from.get()).getNextStartedActivity();
		ActivityController<? extends Activity> to = intent == null ? null : start(intent);
		from.stop().destroy();
		step(0);
		return to;
	}

	/** Presses the button with this id on the screen, then goes where the screen asked to go. */
	static ActivityController<? extends Activity> press(ActivityController<? extends Activity> screen, int button) {
		screen.get().findViewById(button).performClick();
		return next(screen);
	}

	/** The Back key. */
	static void back(ActivityController<? extends Activity> screen) {
		screen.get().onBackPressed();
		step(0);
	}

	/** Runs each service intent sent so far in its one service instance, then lets ms pass. */
	static void step(long ms) {
		if (servicesapp != app()) {
			services.clear();
			servicesapp = app();
		}
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			final Intent command = intent;
			ServiceController<? extends Service> service = services.computeIfAbsent(command.getComponent().getClassName(),
					name -> Robolectric.buildService(target(command, Service.class), command).create());
			service.withIntent(command).startCommand(0, ++startid);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Reads a field that the app keeps to itself: owner is the object, or the class of a static field. */
	static Object field(Object owner, String name) {
		try {
			Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
			java.lang.reflect.Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner instanceof Class ? null : owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets time pass, 50 ms a step, until done holds; fails after timeoutms of real time. */
	static void until(BooleanSupplier done, long timeoutms) {
		long end = System.currentTimeMillis() + timeoutms;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			step(50);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
