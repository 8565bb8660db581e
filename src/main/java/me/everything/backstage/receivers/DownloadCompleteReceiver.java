/*
 * Reacts to the system's download-complete broadcast, but only when the finished download's id
 * equals the id stored under DownloadUtils.DOWNLOAD_ID_KEY. For a match it records the completion
 * time and hands a copy of the broadcast to DownloadCompleteService under a wake lock. Because the
 * copy keeps the original extras, the service reads the same download id, and it must call
 * completeWakefulIntent to release the lock.
 */
package me.everything.backstage.receivers;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import me.everything.backstage.services.DownloadCompleteService;
import me.everything.backstage.utils.BonzoUtils;
import me.everything.backstage.utils.DownloadUtils;
import me.everything.backstage.utils.Log;

public class DownloadCompleteReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = Log.makeLogTag(DownloadCompleteReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Download complete!");

        String action = intent.getAction();

        // Other actions are ignored: no time is saved and no service starts.
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

            // Make sure this is our download
            if (checkDownloadId(context, intent)) {

                // Save the time the download completed.
                BonzoUtils.prefs(context).edit().putLong(BonzoUtils.BACKSTAGE_DOWNLOAD_COMPLETE_TIME, System.currentTimeMillis()).commit();

                Intent service = new Intent(intent);
                service.setClass(context, DownloadCompleteService.class);
                startWakefulService(context, service);
            }
        }
    }

    private boolean checkDownloadId(Context context, Intent intent) {
        long downloadId = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
        long downloadIdStored = BonzoUtils.prefs(context).getLong(DownloadUtils.DOWNLOAD_ID_KEY, -1L);
        Log.v(TAG, "checkDownloadId ", downloadId + " " + downloadIdStored);

        // True only for an exact match; when no id was stored, the stored side reads as the
        // default -1.
        return (downloadId == downloadIdStored);
    }
}
