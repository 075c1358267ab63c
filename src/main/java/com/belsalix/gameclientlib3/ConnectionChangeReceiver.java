/*
 * Logs whether the device has a connected active network each time a connectivity broadcast
 * arrives; it only logs and keeps no state.
 */
package com.belsalix.gameclientlib3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectionChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "ConnectionChange";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The filter it is registered with also holds ACTION_BATTERY_CHANGED.
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network counts as disconnected, the same as
        // an active network that is not yet connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            Log.i(TAG, "network connected: " + info.getTypeName());
        } else {
            Log.i(TAG, "network disconnected");
        }
    }
}
