/*
 * BroadcastReceiver whose onReceive is empty, so any broadcast delivered to it has no effect.
 */
package com.mivorio.dev711371.app906305;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    public SoundboardIntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
