/*
 * Runnable whose run method does nothing when executed.
 */
package com.cylara.phoneinvaders;

public class MyRunnable implements Runnable {
	@Override
	public void run() {
	}
}
