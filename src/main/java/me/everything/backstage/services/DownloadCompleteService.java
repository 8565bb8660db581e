/*
 * Handles on a worker thread a finished download passed on by DownloadCompleteReceiver. It
 * compares the download id with the stored one again and queries DownloadManager for the row's
 * status and source URL. On success it stores the local path and URL, shows a notification and
 * posts DownloadCompletedEvent. On failure it tries the fetch again through
 * BonzoUtils.downloadFile; if that also fails, it clears the stored URL and id and posts an error
 * UpdateCheckEvent.
 */
package me.everything.backstage.services;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import de.greenrobot.event.EventBus;

import java.io.File;

import me.everything.backstage.Events.DownloadCompletedEvent;
import me.everything.backstage.Events.UpdateCheckEvent;
import me.everything.backstage.UpdatePackage;
import me.everything.backstage.receivers.DownloadCompleteReceiver;
import me.everything.backstage.utils.BonzoUtils;
import me.everything.backstage.utils.DownloadUtils;
import me.everything.backstage.utils.Log;

public class DownloadCompleteService extends IntentService {
    private static final String TAG = Log.makeLogTag(DownloadCompleteService.class);

    public DownloadCompleteService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long id = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
        long expectedId = BonzoUtils.prefs(this).getLong(DownloadUtils.DOWNLOAD_ID_KEY, -1L);

        Log.d(TAG, "Download complete - got id=" + id + " expectedId=" + expectedId + " intent=" + intent.toUri(0));
        // On a mismatch all processing is skipped, and only the wake lock is released below.
        if (expectedId == id) {
            // Get the download path.
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(id);

            Cursor c = dm.query(query);
            // An empty cursor, such as when the download row no longer exists, skips processing,
            // but the cursor is still closed below.
            if (c.moveToFirst()) {
                int statusIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int urlIndex = c.getColumnIndex(DownloadManager.COLUMN_URI);
                // The local path is built from the source URL through BonzoUtils.getFilenameForUrl
                // rather than read from a DownloadManager column; both branches below use this
                // same Uri.
                Uri downloadedFileUri = Uri.fromFile(new File(BonzoUtils.getFilenameForUrl(c.getString(urlIndex))));

                UpdatePackage updatePackage = UpdatePackage.getLast(this);

                if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(statusIndex)) {
                    // Clearing the in-progress version marks the download as finished; the stored
                    // URL is what PackageManagerReceiver checks later to clean up after the
                    // install.
                    BonzoUtils.prefs(this).edit().remove(DownloadUtils.VERSION_CURRENTLY_DOWNLOADING).apply();
                    BonzoUtils.prefs(this).edit().putString(DownloadUtils.DOWNLOAD_PATH, downloadedFileUri.getPath()).apply();
                    BonzoUtils.prefs(this).edit().putString(DownloadUtils.DOWNLOAD_URL_KEY, c.getString(urlIndex)).apply();

                    BonzoUtils.makeNotification(this, downloadedFileUri, updatePackage);
                    EventBus.getDefault().post(new DownloadCompletedEvent(downloadedFileUri));
                } else {
                    // try to get the file again
                    if (BonzoUtils.downloadFile(c.getString(urlIndex))) {
                        // In this branch only the URL is stored before notifying.
                        BonzoUtils.prefs(this).edit().putString(DownloadUtils.DOWNLOAD_URL_KEY, c.getString(urlIndex)).apply();
                        BonzoUtils.makeNotification(this, downloadedFileUri, updatePackage);
                        EventBus.getDefault().post(new DownloadCompletedEvent(downloadedFileUri));
                    } else {
                        // Both keys are cleared, so PackageManagerReceiver treats no download as
                        // pending and a later broadcast no longer matches the old id.
                        BonzoUtils.prefs(this).edit().remove(DownloadUtils.DOWNLOAD_URL_KEY).apply();
                        BonzoUtils.prefs(this).edit().remove(DownloadUtils.DOWNLOAD_ID_KEY).apply();
                        EventBus.getDefault().post(new UpdateCheckEvent(UpdateCheckEvent.RC_ERROR));
                    }
                }
            }
            c.close();
        }

        // Runs on every path, matched or not; otherwise the wake lock taken by startWakefulService
        // stays held.
        DownloadCompleteReceiver.completeWakefulIntent(intent);
    }
}
