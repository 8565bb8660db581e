/*
 * Starts and tracks the system DownloadManager download of an update package, keeping its records
 * in the shared "bonzo" preferences: the url, the enqueued id, the version being fetched and, when
 * set, a ready path. startDownload short-circuits to a notification and a DownloadCompletedEvent
 * when a stored path or an existing target file is found. Otherwise it cancels the previous id and
 * enqueues a new request. hasUpdateDownloadInProgress and cancelDownload read the stored id, and
 * deleteDownloadedUpdates clears the keys and the bonzo-dl files.
 */
package me.everything.backstage.utils;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import de.greenrobot.event.EventBus;

import java.io.File;

import me.everything.backstage.Events.DisplayConnectionWarningDialogEvent;
import me.everything.backstage.Events.DownloadCompletedEvent;
import me.everything.backstage.Events.UpdateCheckEvent;
import me.everything.backstage.UpdatePackage;

public class DownloadUtils {

    private static final String TAG = Log.makeLogTag(DownloadUtils.class);

    /**
     * These are keys in the "bonzo" preferences; for DOWNLOAD_ID_KEY, -1 means no download is
     * recorded.
     */
    public static final String DOWNLOAD_URL_KEY = "downloadUrl";
    public static final String DOWNLOAD_ID_KEY = "downloadId";
    public static final String VERSION_CURRENTLY_DOWNLOADING = "versionCurrentlyDownloading";
    public static final String DOWNLOAD_PATH = "downloadPath";
    public static final String DOWNLOAD_VERSION = "downloadVersion";

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void startDownload(Context context, UpdatePackage updatePackage) {
        String url = updatePackage.getUrl();

        Log.i(TAG, "startDownload: ", url);

        SharedPreferences prefs = BonzoUtils.prefs(context);
        // A stored DOWNLOAD_PATH means an earlier file is ready, so it is offered at once without
        // comparing its url or version with this package.
        String path = prefs.getString(DOWNLOAD_PATH, null);
        Uri targetUri;
        if (path != null) {
            Log.d(TAG, "tried to download url: ", url, " but a previously downloaded version is available fo install");
            targetUri = Uri.parse("file://" + path);
            BonzoUtils.makeNotification(context, targetUri, updatePackage);
            EventBus.getDefault().post(new DownloadCompletedEvent(targetUri));
            return; // we don't need to download
        }

        if (url == null) {
            Log.e(TAG, "Can't download file - url is null");
            return;
        }

        prefs.edit().putString(DOWNLOAD_URL_KEY, url).apply();

        // The target name is derived from the url's hash, so a file already at that name is
        // treated as this url's finished download.
        String filename = BonzoUtils.getFilenameForUrl(url);
        targetUri = Uri.parse("file://"+filename);

        File targetFile = new File(filename);

        if (targetFile.exists()) {
            Log.d(TAG, "target file already exists! (", filename, ")");
            BonzoUtils.makeNotification(context, targetUri, updatePackage);
            //short circuit!
            EventBus.getDefault().post(new DownloadCompletedEvent(targetUri));
        } else {
            String versionId = updatePackage.getVersion();
            // The version is saved before the Wi-Fi check, so it stays stored even when the
            // warning stops the download.
            prefs.edit().putString(DOWNLOAD_VERSION, versionId).apply();

            // Warn people if they are trying to download over a metered connection.
            if ((shouldDownloadOverWifiOnly(context)) && !Utils.isConnectedToWifi(context)) {
                EventBus.getDefault().post(new DisplayConnectionWarningDialogEvent());
                return;
            }
            EventBus.getDefault().post(new UpdateCheckEvent(UpdateCheckEvent.RC_DOWNLOADING_UPDATE, versionId));
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            // cancel downloads that are underway from before
            cancelDownload(context, dm);

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .setAllowedNetworkTypes(getAllowedNetworkTypes(context))
                    .setTitle("Updating Launcher")
                    .setDescription("Downloading version " + versionId);

            // setAllowedOverMetered exists from Jelly Bean onward. It permits metered networks,
            // while setAllowedNetworkTypes above still limits the transport type.
            if (SDKSupports.JELLY_BEAN) {
                request.setAllowedOverMetered(true);
            }

            // delete a file with same name as apk
            targetFile.delete();

            // DownloadManager writes straight to the final name, which is why the delete above
            // first removes any stale file there.
            request.setDestinationUri(targetUri);
            // The new id replaces the old one, so cancelDownload and hasUpdateDownloadInProgress
            // always act on the latest request.
            long downloadId = dm.enqueue(request);
            prefs.edit().putLong(DOWNLOAD_ID_KEY, downloadId).apply();
            prefs.edit().putString(VERSION_CURRENTLY_DOWNLOADING, versionId).apply();
        }
    }

    /**
     * Removes the download whose id is stored, if any. The stored id stays until startDownload
     * overwrites it or deleteDownloadedUpdates removes it.
     */
    public static void cancelDownload(Context context, DownloadManager dm) {
        long id = BonzoUtils.prefs(context).getLong(DOWNLOAD_ID_KEY, -1);
        if (id != -1) {
            dm.remove(id);
        }
    }

    /**
     * Returns Wi-Fi only when the preference is set; a false preference gives NETWORK_WIFI |
     * NETWORK_MOBILE.
     */
    private static int getAllowedNetworkTypes(Context context) {

        return shouldDownloadOverWifiOnly(context) ? DownloadManager.Request.NETWORK_WIFI : DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE;
    }

    public static boolean shouldDownloadOverWifiOnly (Context context) {
        boolean ret;
        ret = BonzoUtils.prefs(context).getBoolean(BonzoUtils.DOWNLOAD_OVER_WIFI_ONLY, false);
        Log.v(TAG, "should download over wWi-Fi only?", ret);
        return ret;
    }

    /**
     * Check DownloadManager to see if there is an update download in progress.
     */
    public static boolean hasUpdateDownloadInProgress(Context context) {
        boolean retVal;
        long lastDownloadId = BonzoUtils.prefs(context).getLong(DOWNLOAD_ID_KEY, -1);
        if (lastDownloadId == -1) {
            retVal = false;
            Log.v(TAG, "no update download in progress");
        } else {
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            DownloadManager.Query activeUpdateDownloadInProgressQuery = new DownloadManager.Query()
                    .setFilterById(lastDownloadId)
                    .setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);

            Cursor c = dm.query(activeUpdateDownloadInProgressQuery);
            retVal = ((c != null) && (c.getCount() > 0));
            if (c != null) c.close();
            Log.v(TAG, "hasUpdateDownloadInProgress? " ,retVal);
        }

        return retVal;
    }

    /**
     * Returns the stored path of a downloaded update ready for install, or null.
     */
    public static String getDownloadedUpdatePath(Context context) {
        return BonzoUtils.prefs(context).getString(DOWNLOAD_PATH, null);
    }

    /**
     * Clears the download keys, then deletes every bonzo-dl file in the Download folder, including
     * finished .apk files and the .bnz files from BonzoUtils.downloadFile. It returns how many
     * matching names were found.
     */
    public static int deleteDownloadedUpdates(Context context) {

        // A null context skips the preference cleanup, but the files are still deleted.
        if(context!=null){
            SharedPreferences pref = BonzoUtils.prefs(context);
            SharedPreferences.Editor editor = pref.edit();
            // make sure we remove anything from memory
            editor.remove(DOWNLOAD_PATH).apply();
            editor.remove(DOWNLOAD_URL_KEY).apply();
            editor.remove(DOWNLOAD_ID_KEY).apply();
        }

        String path = Environment.getExternalStorageDirectory().toString() + "/Download";
        File f = new File(path);
        // listFiles returns null when the folder is missing or unreadable, which leaves the count
        // at 0.
        File[] files = f.listFiles();
        int count = 0;

        // check if there are other files in downloads which we've already downloaded
        if (files != null) {
            for (File file : files) {
                String filename = file.getName();

                if (filename.startsWith("bonzo-dl")) {
                    Log.v(TAG, "deleting file: ", filename);
                    file.delete();
                    count++;
                }

            }
        }

        Log.d(TAG, "deleted ", count, " apks");
        return count;
    }
}
