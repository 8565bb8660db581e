/*
 * Forwards each periodic alarm broadcast to PeriodicTaskService through startWakefulService, so a
 * wake lock is held until the service calls completeWakefulIntent with the same intent.
 */
package me.everything.backstage.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import me.everything.backstage.services.PeriodicTaskService;
import me.everything.backstage.utils.Log;

/**
 * Receives notifications that a periodic update check needs to run.
 * Since it's a WakefulBroadcastReceiver, will hold a partial wakelock
 * to ensure the CPU running while it passes along the task to the
 * {@link me.everything.backstage.services.PeriodicTaskService} which handles
 * the actual update check.
 */
public class PeriodicTaskReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = Log.makeLogTag(PeriodicTaskReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Got periodic alarm");
        // A fresh explicit intent is built, so nothing from the alarm's intent reaches the
        // service.
        Intent service = new Intent(context, PeriodicTaskService.class);
        startWakefulService(context, service);
    }

}
