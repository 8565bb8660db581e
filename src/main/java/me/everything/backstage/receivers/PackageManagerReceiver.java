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
        String packageName = intent.getData()==null?"":intent.getData().getSchemeSpecificPart();

        // Check if it is the launcher package that was installed.
        if (packageName.equals("me.everything.launcher")) {
            // Get the URL from the preferences
            String downloadUrl = BonzoUtils.prefs(context).getString("downloadUrl", "");
            long downloadId = BonzoUtils.prefs(context).getLong("downloadId", -1L);

            if ((null != downloadUrl) && (downloadUrl.length() > 0)) {
                Log.i(TAG, packageName + " was installed");

                BonzoUtils.prefs(context).edit().remove("downloadUrl").commit();

                if (-1L != downloadId) {
                    DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    dm.remove(downloadId);
                    BonzoUtils.prefs(context).edit().remove("downloadId").apply();
                }

                BonzoUtils.prefs(context).edit().remove("downloadPath").apply();
                DownloadUtils.deleteDownloadedUpdates(context);
            }
        }
    }
}
