/*
 * Refreshes battery tracking in the MetricUtils singleton on every broadcast, whatever its action;
 * MetricUtils reads the current battery state itself.
 */
package me.everything.backstage.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.everything.backstage.services.MetricUtils;
import me.everything.backstage.utils.Log;

public class PowerConnectionReceiver extends BroadcastReceiver {
    private static final String TAG = Log.makeLogTag(PowerConnectionReceiver.class);
    @Override
    public void onReceive(Context context, Intent intent) {
        MetricUtils.getInstance(context).setBatteryState();
    }
}
