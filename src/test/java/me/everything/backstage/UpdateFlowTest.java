/*
 * Follows the update flow end to end against a local HTTP server that serves the shipped folder.
 * backstage.updateUrl points at its update endpoint, and the user is already logged in. A test
 * installs a launcher package of a given version and lets the main screen start the update check.
 * It runs the started services on this thread, then plays DownloadManager's side with
 * finishDownload. Each step is checked through the status text, the install and error views, the
 * download keys in BonzoUtils.prefs, the DownloadManager requests and the notification.
 */
package me.everything.backstage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;

import me.everything.backstage.activities.BackstageActivity;
import me.everything.backstage.receivers.PeriodicTaskReceiver;
import me.everything.backstage.services.PeriodicTaskService;
import me.everything.backstage.utils.BonzoUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;


public class UpdateFlowTest extends AppTest {
    /**
     * File name under which the server offers the newest build, version name 2.5.1052 and version
     * code 1052.
     */
    private static final String NEWEST_APK = "launcher-1052.apk";
    private String base;

    @Before
    public void startUpdateServer() throws Exception {
        base = startStandIn();
        System.setProperty("backstage.updateUrl", base + "/api/client/update");
        // Every test starts past the passcode with get started already clicked; tests that need
        // the get-started step call loggedIn(false) again.
        loggedIn(true);
    }

    @After
    public void forgetUpdateUrl() {
        // The property is JVM-wide, and failedChecksShowTheirErrors changes it mid-test, so it is
        // cleared after every test.
        System.clearProperty("backstage.updateUrl");
    }

    private DownloadManager downloadManager() {
        return (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** Where the app keeps the newest build's apk: DownloadManager's destination and the retry's target. */
    private File newestApk() {
        // Uses the same url-to-path mapping as the app, so tests can create, inspect and delete
        // the very file the app downloads to.
        return new File(BonzoUtils.getFilenameForUrl(base + "/" + NEWEST_APK));
    }

    private String status(BackstageActivity activity) {
        return text(activity, R.id.title_text_view);
    }

    /** The launcher one build behind: the check starts the newest build's download. */
    private BackstageActivity startDownloadOfNewestBuild() throws Exception {
        // Version code 1041 is below the served 1052, so the check started by startScreen decides
        // to download.
        installLauncher(1041, "2.4.1041");
        BackstageActivity activity = startScreen();
        // The check runs here, on this thread, so the download request exists when this returns.
        runStartedServices();
        return activity;
    }

    /** The host's part of a download: DownloadManager ends it and says so. */
    private void finishDownload(long id, int status) throws Exception {
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            // Only a successful download leaves a file, holding a few bytes of content.
            try (FileWriter apk = new FileWriter(newestApk())) {
                apk.write("apk");
            }
        }
        DownloadManager.Request request = shadowOf(downloadManager()).getRequest(id);
        // An id DownloadManager never issued has no request and so no status to set, but the
        // broadcast is still sent.
        if (request != null) {
            shadowOf(request).setStatus(status);
        }
        broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Runs whatever the completion receiver started, so the app's handling is finished before
        // the caller asserts.
        runStartedServices();
    }

    @Test
    public void getStartedSetsHourlyAlarmAndChecks() {
        // Undoes the setup's flag so the get-started button is still there to click.
        loggedIn(false);
        BackstageActivity activity = startScreen();
        activity.findViewById(R.id.btn_get_started).performClick();

        assertTrue(BonzoUtils.isBackstageStarted(app));
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // 3,600,000 ms is one hour.
        assertEquals(3600000, alarm.getIntervalMs());
        assertEquals(PeriodicTaskReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Besides setting the alarm, the click starts the check at once and shows
        // checking_for_updates.
        assertEquals(PeriodicTaskService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.checking_for_updates), status(activity));
    }

    @Test
    public void hourlyAlarmFindsLauncherUpToDate() throws Exception {
        // Version code 1052 equals the newest build, so there is nothing to download.
        installLauncher(1052, "2.5.1052");
        BackstageActivity activity = startScreen();
        // Drops the check that startScreen started, so the count below includes only the alarm's.
        shadowOf(app).clearStartedServices();

        // Firing the alarm's PendingIntent delivers it to PeriodicTaskReceiver; idling runs the
        // receiver, which must start exactly one service.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, runStartedServices());

        assertEquals(app.getString(R.string.you_are_up_to_date), status(activity));
        // Compound drawables are ordered left, top, right, bottom, so index 1 is the icon above
        // the up-to-date text.
        assertNotNull(((TextView) activity.findViewById(R.id.title_text_view)).getCompoundDrawables()[1]);
        assertEquals(0, shadowOf(downloadManager()).getRequestCount());
    }

    @Test
    public void newerBuildIsDownloadedAndOfferedForInstall() throws Exception {
        BackstageActivity activity = startDownloadOfNewestBuild();
        assertEquals(app.getString(R.string.downloading, "2.5.1052"), status(activity));
        // The app stores the DownloadManager id under downloadId; -1 appears only if the key is
        // missing.
        long id = BonzoUtils.prefs(app).getLong("downloadId", -1);
        DownloadManager.Request request = shadowOf(downloadManager()).getRequest(id);
        assertEquals(Uri.parse(base + "/" + NEWEST_APK), shadowOf(request).getUri());
        // Wi-Fi-only is off by default, so both Wi-Fi and mobile networks are allowed.
        assertEquals(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE,
                shadowOf(request).getAllowedNetworkTypes());

        // A completion for an id other than the stored one must be ignored: the install button
        // stays hidden.
        finishDownload(id + 1, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(View.GONE, activity.findViewById(R.id.btn_install_update).getVisibility());

        finishDownload(id, DownloadManager.STATUS_SUCCESSFUL);
        String apk = newestApk().getPath();
        // The finished apk's path is stored as downloadPath, the install button appears, and
        // notification 1 names the new version.
        assertEquals(apk, BonzoUtils.prefs(app).getString("downloadPath", null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_install_update).getVisibility());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        assertTrue(shadowOf(notification).getContentText().toString().contains("2.5.1052"));

        // Install, from the button or the notification.
        activity.findViewById(R.id.btn_install_update).performClick();
        Intent redirect = shadowOf(app).getNextStartedActivity();
        assertEquals(InstallRedirect.class.getName(), redirect.getComponent().getClassName());
        assertEquals(InstallRedirect.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // create alone is enough: InstallRedirect hands over to the package installer as soon as
        // it is created.
        Robolectric.buildActivity(InstallRedirect.class, redirect).create();
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer receives the stored apk through a VIEW intent with the apk MIME type, and
        // downloadUrl holds the same uri.
        assertEquals(apk, installer.getData().getPath());
        assertEquals(installer.getData().toString(), BonzoUtils.prefs(app).getString("downloadUrl", null));
    }

    @Test
    public void failedDownloadIsFetchedAgainThenFailsWithGeneralError() throws Exception {
        BackstageActivity activity = startDownloadOfNewestBuild();
        long id = BonzoUtils.prefs(app).getLong("downloadId", -1);
        // The first failure makes the app fetch newestApk itself; finishDownload writes no file on
        // failure, so the file's existence shows the retry ran.
        finishDownload(id, DownloadManager.STATUS_FAILED);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_install_update).getVisibility());
        assertTrue(newestApk().exists());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        // The notification's intent carries the retried file under the uri extra.
        Uri offered = shadowOf(notification.contentIntent).getSavedIntent().getParcelableExtra("uri");
        assertEquals(newestApk().getPath(), offered.getPath());

        newestApk().delete();
        // With the apk gone and the server stopped, the retry cannot succeed, so the second
        // failure ends in error_general and downloadUrl is removed.
        server.stop(0);
        finishDownload(id, DownloadManager.STATUS_FAILED);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_container).getVisibility());
        assertEquals(app.getString(R.string.error_general), text(activity, R.id.error_msg));
        assertNull(BonzoUtils.prefs(app).getString("downloadUrl", null));
    }

    @Test
    public void alreadyDownloadedBuildGoesStraightToInstall() throws Exception {
        // An empty file already at the download path counts as downloaded: no request is made and
        // install is offered at once.
        newestApk().getParentFile().mkdirs();
        new FileWriter(newestApk()).close();
        BackstageActivity activity = startDownloadOfNewestBuild();
        assertEquals(0, shadowOf(downloadManager()).getRequestCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_install_update).getVisibility());
    }

    @Test
    public void wifiOnlyOffWifiWarnsThenDownloadButtonStartsIt() throws Exception {
        // Wi-Fi-only is on while the active network is mobile, so the check asks first instead of
        // downloading.
        BonzoUtils.prefs(app).edit().putBoolean("downloadOverWifiOnly", true).commit();
        network(ConnectivityManager.TYPE_MOBILE);
        BackstageActivity activity = startDownloadOfNewestBuild();
        assertEquals(0, shadowOf(downloadManager()).getRequestCount());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's positive button opens the Wi-Fi picker.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, shadowOf(app).getNextStartedActivity().getAction());

        network(ConnectivityManager.TYPE_WIFI);
        // Back on Wi-Fi, the download button starts the download, and its request allows Wi-Fi
        // only.
        activity.findViewById(R.id.btn_download_update).performClick();
        assertEquals(1, shadowOf(downloadManager()).getRequestCount());
        DownloadManager.Request request =
                shadowOf(downloadManager()).getRequest(BonzoUtils.prefs(app).getLong("downloadId", -1));
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(request).getAllowedNetworkTypes());
    }

    @Test
    public void failedChecksShowTheirErrors() throws Exception {
        BackstageActivity activity = startScreen();
        // Each case pairs an update url with the name of the string resource its error should
        // show: a host that cannot be reached, a path the server lacks, and a file that is not an
        // update answer.
        String[][] cases = {
                {"http://updates.invalid/api/client/update", "error_server_unavailable"},
                {base + "/api/missing", "error_general"},
                {base + "/rssAll.xml", "error_general"},
        };
        for (String[] failure : cases) {
            // Hiding the error container first makes each case prove that it shows the error
            // again.
            activity.findViewById(R.id.error_container).setVisibility(View.GONE);
            System.setProperty("backstage.updateUrl", failure[0]);
            // Starts the check directly, as the alarm would, then runs it here.
            BonzoUtils.startUpdateService(app);
            runStartedServices();
            assertEquals(failure[0], View.VISIBLE, activity.findViewById(R.id.error_container).getVisibility());
            assertEquals(failure[0], app.getString(app.getResources().getIdentifier(failure[1], "string", app.getPackageName())),
                    text(activity, R.id.error_msg));
        }

        // With no network at all the check reports cant_connect and offers the settings entry.
        network(-1);
        BonzoUtils.startUpdateService(app);
        runStartedServices();
        assertEquals(app.getString(R.string.cant_connect), text(activity, R.id.error_msg));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_container).getVisibility());
    }

    @Test
    public void installedLauncherClearsDownloadState() throws Exception {
        startDownloadOfNewestBuild();
        long id = BonzoUtils.prefs(app).getLong("downloadId", -1);
        finishDownload(id, DownloadManager.STATUS_SUCCESSFUL);

        // An install announced for the launcher's own package.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + BonzoUtils.PACKAGE_NAME));
        // Robolectric registers the manifest's receivers without their <data> scheme, so no "package:"
        // broadcast matches them: the host hands it to the receivers of its action.
        for (android.content.BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(added)) {
            receiver.onReceive(app, added);
        }
        System.out.println("RECEIVERS " + BonzoUtils.prefs(app).getAll());
        // After the install the stored url, path and id are all removed, the DownloadManager
        // request is removed and the apk file is deleted.
        assertFalse(BonzoUtils.prefs(app).contains("downloadUrl"));
        assertFalse(BonzoUtils.prefs(app).contains("downloadPath"));
        assertFalse(BonzoUtils.prefs(app).contains("downloadId"));
        assertEquals(0, shadowOf(downloadManager()).getRequestCount());
        assertFalse(newestApk().exists());
    }

    @Test
    public void invalidInstallUriGoesBackToMainScreen() {
        // A uri to a file that does not exist makes InstallRedirect return to BackstageActivity
        // instead of starting the installer.
        Intent redirect = new Intent(app, InstallRedirect.class).putExtra("uri", Uri.parse("file:///nowhere.apk"));
        Robolectric.buildActivity(InstallRedirect.class, redirect).create();
        assertEquals(BackstageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resumeShowsInstalledVersionAndDownloadInProgress() throws Exception {
        BackstageActivity activity = startDownloadOfNewestBuild();
        // Pausing and resuming the same activity must restore both texts without starting a second
        // check.
        screen.pause().resume();
        assertEquals(app.getString(R.string.version_installed, "2.4.1041"), text(activity, R.id.version_name_text_view));
        assertEquals(app.getString(R.string.downloading, "2.5.1052"), status(activity));
        assertEquals(0, runStartedServices());
    }

    @Test
    public void resumeOffersFreshApkAndChecksAgainForExpiredOrMissingOne() throws Exception {
        installLauncher(1041, "2.4.1041");
        File apk = newestApk();
        apk.getParentFile().mkdirs();
        apk.createNewFile();
        // An apk downloaded just now, with its completion time set to the present.
        BonzoUtils.prefs(app).edit().putString("downloadPath", apk.getPath())
                .putLong("backstageDownloadCompleteTime", System.currentTimeMillis()).commit();
        BackstageActivity activity = startScreen();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_install_update).getVisibility());
        // A fresh apk is offered directly, with no update check.
        assertNull(shadowOf(app).getNextStartedService());

        // A completion time 3,700,000 ms ago is just past an hour and counts as expired, so resume
        // starts a new check.
        BonzoUtils.prefs(app).edit().putLong("backstageDownloadCompleteTime", System.currentTimeMillis() - 3700000).commit();
        screen.pause().resume();
        assertEquals(PeriodicTaskService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.checking_for_updates), status(activity));

        // A fresh time no longer helps once the file is gone: the stale downloadPath is dropped
        // and a check starts.
        apk.delete();
        BonzoUtils.prefs(app).edit().putLong("backstageDownloadCompleteTime", System.currentTimeMillis()).commit();
        screen.pause().resume();
        assertFalse(BonzoUtils.prefs(app).contains("downloadPath"));
        assertEquals(PeriodicTaskService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void offlineScreenOpensSystemSettings() {
        // With no network from the start, the main screen opens on the cant_connect error, and its
        // settings entry opens the system settings.
        network(-1);
        BackstageActivity activity = startScreen();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_container).getVisibility());
        assertEquals(app.getString(R.string.cant_connect), text(activity, R.id.error_msg));
        activity.findViewById(R.id.settings_container).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
