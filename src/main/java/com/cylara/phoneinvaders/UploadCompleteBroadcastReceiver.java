/*
 * Receives broadcasts and does nothing with them; onReceive has an empty body.
 */
package com.cylara.phoneinvaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UploadCompleteBroadcastReceiver extends BroadcastReceiver {  
	    @Override  
	    public void onReceive(Context context, Intent intent) {  
	    }  
	}
