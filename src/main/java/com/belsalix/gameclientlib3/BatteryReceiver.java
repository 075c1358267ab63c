/*
 * Keeps the battery percentage from battery-changed broadcasts for getLevel to read; it stays 0
 * until the first broadcast arrives.
 */
package com.belsalix.gameclientlib3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

public class BatteryReceiver extends BroadcastReceiver {
    private int mLevel = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        if (scale > 0) {
            // Integer math truncates, so level 7 of scale 9 gives 700 / 9 = 77. A scale of 0 skips
            // the update and keeps the old value.
            mLevel = level * 100 / scale;
        }
    }

    /**
     * The last battery level received, in percent.
     */
    public int getLevel() {
        return mLevel;
    }
}
