package com.cylara.phoneinvaders;

/**
 * Callback for reacting to an activity change; the int identifies the activity.
 */
public interface MyActivityLoader {
	/** Called when activity changed. */
	public void onChangeActivity(int activity);
}
