/*
 * Cleans up after the package named by BonzoUtils.PACKAGE_NAME is installed. If a download URL is
 * still stored (DownloadCompleteService writes it after a download), it clears the stored URL, id
 * and path, removes the download from DownloadManager and deletes downloaded update files.
 * Broadcasts for other packages, or arriving when no URL is stored, change nothing.
 */
package me.everything.backstage.receivers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.everything.backstage.utils.BonzoUtils;
import me.everything.backstage.utils.DownloadUtils;
import me.everything.backstage.utils.Log;

public class PackageManagerReceiver extends BroadcastReceiver {
    private static final String TAG = Log.makeLogTag(PackageManagerReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without data gives an empty name, so the equals call below always has a
        // non-null receiver.
        String packageName = intent.getData()==null?"":intent.getData().getSchemeSpecificPart();

        // Check if it is the launcher package that was installed.
        if (packageName.equals(BonzoUtils.PACKAGE_NAME)) {
            // Get the URL from the preferences
            String downloadUrl = BonzoUtils.prefs(context).getString(DownloadUtils.DOWNLOAD_URL_KEY, "");
            long downloadId = BonzoUtils.prefs(context).getLong(DownloadUtils.DOWNLOAD_ID_KEY, -1L);

            // The stored URL is the marker that an update was downloaded; without it the install
            // is treated as unrelated and nothing is removed.
            if ((null != downloadUrl) && (downloadUrl.length() > 0)) {
                Log.i(TAG, packageName + " was installed");

                BonzoUtils.prefs(context).edit().remove(DownloadUtils.DOWNLOAD_URL_KEY).commit();

                // -1 is the default read above and means no id was stored, so DownloadManager is
                // only asked to remove a stored id.
                if (-1L != downloadId) {
                    DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    dm.remove(downloadId);
                    BonzoUtils.prefs(context).edit().remove(DownloadUtils.DOWNLOAD_ID_KEY).apply();
                }

                BonzoUtils.prefs(context).edit().remove(DownloadUtils.DOWNLOAD_PATH).apply();
                DownloadUtils.deleteDownloadedUpdates(context);
            }
        }
    }
}
