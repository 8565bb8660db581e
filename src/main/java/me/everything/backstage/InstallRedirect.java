/*
 * Activity that takes a file uri from the "uri" extra. If that file exists, it clears the
 * notification, stores the uri in prefs under DownloadUtils.DOWNLOAD_URL_KEY and hands the file to
 * the system package installer as an APK. Otherwise it opens BackstageActivity. Either way it
 * finishes itself, so it never stays on screen.
 */
package me.everything.backstage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

import me.everything.backstage.activities.BackstageActivity;
import me.everything.backstage.utils.BonzoUtils;
import me.everything.backstage.utils.DownloadUtils;
import me.everything.backstage.utils.Log;

public class InstallRedirect extends Activity {

    private static final String TAG = Log.makeLogTag(InstallRedirect.class);

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        android.util.Log.e(TAG, "InstallRedirect onNewIntent");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        Intent intent = getIntent();
        // Callers must start this activity with extras present; only a missing or null "uri" value
        // reaches the fallback below.
        Uri uri = (Uri) intent.getExtras().getParcelable("uri");
        if(uri != null) {
            File file = new File(uri.getPath());
            if(file.exists()) {
                Log.i(TAG, "Installing update: ", uri.getPath());
                BonzoUtils.removeNotification(this);
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(uri, "application/vnd.android.package-archive");
                install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // commit() writes synchronously, so the uri is stored before the installer
                // activity starts.
                BonzoUtils.prefs(this).edit()
                        .putString(DownloadUtils.DOWNLOAD_URL_KEY, uri.toString()).commit();
                startActivity(install);
                finish();
                // Returning here skips the fallback that opens BackstageActivity.
                return;
            }
        }
        Log.e(TAG, "invalid uri, terminating InstallRedirect activity");
        startActivity(new Intent(this, BackstageActivity.class));
        finish();
    }

}
