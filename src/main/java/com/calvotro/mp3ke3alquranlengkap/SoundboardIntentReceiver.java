/*
 * Receives broadcasts but ignores each one, because onReceive is empty.
 */
package com.calvotro.mp3ke3alquranlengkap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
	
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
