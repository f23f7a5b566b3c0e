package com.mivorio.dev137436.app214079;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Keeps whether the device has a network connection, from the system's connectivity-change
 * broadcast. AudioCacheService registers it while it runs; until told otherwise the device counts
 * as connected.
 */
public class ConnectivityChecker extends BroadcastReceiver {

    private static volatile boolean available = true;

    public static boolean isAvailable() {
        return available;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        }
    }
}
