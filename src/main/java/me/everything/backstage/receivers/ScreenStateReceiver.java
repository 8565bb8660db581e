/*
 * Feeds screen on and off broadcasts into the MetricUtils singleton, which accumulates screen-on
 * time, and then refreshes its battery state. MetricUtils registers an instance of this receiver
 * for exactly these two actions.
 */
package me.everything.backstage.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.everything.backstage.services.MetricUtils;
import me.everything.backstage.utils.Log;

public class ScreenStateReceiver extends BroadcastReceiver {
    private static final String TAG = Log.makeLogTag(ScreenStateReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();
        Log.e(TAG, "ScreenState " + action);

        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            MetricUtils.getInstance(context).setScreenState(false);
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            MetricUtils.getInstance(context).setScreenState(true);
        }
        // Runs for every action, including one that matches neither branch.
        MetricUtils.getInstance(context).setBatteryState();
    }
}
