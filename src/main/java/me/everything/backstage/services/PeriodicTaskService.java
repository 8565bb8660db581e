/*
 * Runs one update check per periodic alarm on a worker thread. It first clears any update
 * notification; when offline it only posts ConnectivityStateChangedEvent. Otherwise it sends the
 * installed version, seconds since the last check, user and device ids and the pending metric
 * report through BonzoUtils.getUpdatePackage. An empty reply means up to date, a valid package
 * starts a download and null posts an error; null or ERROR_RESPONSE also return the report to
 * MetricUtils. The wake lock from PeriodicTaskReceiver is released at the end on every path.
 */
package me.everything.backstage.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import de.greenrobot.event.EventBus;

import me.everything.backstage.Events.ConnectivityStateChangedEvent;
import me.everything.backstage.Events.UpdateCheckEvent;
import me.everything.backstage.UpdatePackage;
import me.everything.backstage.receivers.PeriodicTaskReceiver;
import me.everything.backstage.utils.BonzoUtils;
import me.everything.backstage.utils.DownloadUtils;
import me.everything.backstage.utils.Log;
import me.everything.backstage.utils.Utils;

/**
 * This class does the actual asynchronous update check activity when periodic checks are needed.
 *
 * It's called from {@link me.everything.backstage.receivers.PeriodicTaskReceiver} which gets called
 * periodically. If there's a network connection, this service makes use of the networking components
 * in {@link me.everything.backstage.utils.BonzoUtils} to perform the actual network queries.
 *
 * UI updates are done in async through the event bus, and so there is no need for this service to
 * actually forward anything result related.
 */
public class PeriodicTaskService extends IntentService {
    private static final String TAG = Log.makeLogTag(PeriodicTaskService.class);
    /**
     * Preference key for the wall-clock time in ms of the last check attempt.
     */
    private static final String LAST_CHECK_TIMESTAMP_KEY = "lastCheckTimestamp";

    public PeriodicTaskService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        BonzoUtils.removeNotification(this);

        if (!Utils.isConnected(this)) {
            EventBus.getDefault().post(new ConnectivityStateChangedEvent(false));
            Log.e(TAG, "periodic task was started, but there was no connection :(");
        } else {
            int versionCode = BonzoUtils.getCurrentVersion(this);

            // A version code of 0 skips the check entirely and posts no event.
            if (0 != versionCode) {
                long timeDiff = 0;
                long currentTime = System.currentTimeMillis();
                boolean isDefaultLauncher = BonzoUtils.isDefaultLauncher(this);
                SharedPreferences prefs = BonzoUtils.prefs(this);
                // seconds since the last check, only counted while we are the default launcher
                if (isDefaultLauncher) {
                    // Defaulting to now gives a timeDiff of 0 on the first check; a last check
                    // 3,600,000 ms ago gives 3600.
                    long lastCheckTimestamp = prefs.getLong(LAST_CHECK_TIMESTAMP_KEY, currentTime);
                    timeDiff = (currentTime - lastCheckTimestamp) / 1000;
                }

                String userName = BonzoUtils.getUsername(this);
                String deviceId = BonzoUtils.getDeviceId(this);
                // Written on every attempt, before the request and whatever it returns, and also
                // when not the default launcher, so the next difference counts from here.
                prefs.edit().putLong(LAST_CHECK_TIMESTAMP_KEY, currentTime).apply();

                Log.v(TAG, "Checking for updates...");

                EventBus.getDefault().post(new UpdateCheckEvent(UpdateCheckEvent.RC_UPDATE_CHECK_START));
                // getReport empties the stored report, so the report must be restored below when
                // the request fails, or those entries are lost.
                String metricReport = MetricUtils.getInstance(getApplicationContext()).getReport();
                String updatePackageString = BonzoUtils.getUpdatePackage(versionCode, timeDiff, userName, deviceId, metricReport);
                // the report did not reach the server: keep it for the next check
                if (null == updatePackageString || BonzoUtils.ERROR_RESPONSE.equals(updatePackageString)) {
                    // Prepending keeps these older entries ahead of any added while the request
                    // ran.
                    MetricUtils.getInstance(getApplicationContext()).restoreReport(metricReport);
                }

                if (null != updatePackageString) {
                    // ERROR_RESPONSE passes both branches below without posting any event; only
                    // null posts the error event.
                    if (updatePackageString.equals("")) {
                        Log.i(TAG, "evme is up to date");
                        EventBus.getDefault().post(new UpdateCheckEvent(UpdateCheckEvent.RC_NO_UPDATE_NEEDED));
                    } else if (!updatePackageString.equals(BonzoUtils.ERROR_RESPONSE)) {
                        UpdatePackage updatePackage = UpdatePackage.fromJson(this, updatePackageString);
                        Log.d(TAG, "Server returned response:\n", updatePackageString);

                        // Only a parsed, valid package starts a download; otherwise nothing
                        // further happens and no event is posted.
                        if (null != updatePackage && updatePackage.isValid()) {
                            Log.v(TAG, "versionCode: ", versionCode, "\\ntimeDiff: ",
                                        timeDiff, "\\nuserName: ", userName, "\\ndeviceId: ",
                                        deviceId, "\\ndownloadPackage: ", updatePackage.getUrl());
                            DownloadUtils.startDownload(this, updatePackage);
                        }
                    }
                } else {
                    Log.e(TAG, "error occurred while checking for updates");
                    EventBus.getDefault().post(new UpdateCheckEvent(UpdateCheckEvent.RC_ERROR));
                }
            }
        }

        // Runs on every path, including offline and version code 0; otherwise the wake lock from
        // startWakefulService stays held.
        PeriodicTaskReceiver.completeWakefulIntent(intent);
    }
}
