/*
 * Handler subclass whose handleMessage ignores every message it is given.
 */
package com.cylara.phoneinvaders;

import android.os.Handler;
import android.os.Message;

public class MyHandler extends Handler {
	public void handleMessage(Message msg) {
	}
}
