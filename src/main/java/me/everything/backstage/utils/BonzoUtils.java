/*
 * Static helpers for the update flow of the launcher package named by PACKAGE_NAME. setAlarm and
 * startUpdateService start the periodic work, and the version lookups, getUpdatePackage and
 * readFromURL make up the update check, which reports failures as UpdateCheckEvents on the default
 * EventBus. getFilenameForUrl names downloaded packages, and makeNotification or installAPK pass
 * the file Uri to InstallRedirect. Every persisted flag lives in the one "bonzo" preferences file
 * returned by prefs, which DownloadUtils shares. Because there is a single notification id,
 * removeNotification cancels whatever makeNotification posted.
 */
package me.everything.backstage.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Patterns;

import com.splunk.mint.Mint;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

import me.everything.backstage.Events.UpdateCheckEvent;
import me.everything.backstage.InstallRedirect;
import me.everything.backstage.R;
import me.everything.backstage.UpdatePackage;
import me.everything.backstage.receivers.PeriodicTaskReceiver;
import me.everything.backstage.services.PeriodicTaskService;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class BonzoUtils {

    private static final String TAG = Log.makeLogTag(BonzoUtils.class);

    /**
     * Every version, install-state and default-launcher lookup in this class checks this package.
     */
    public static final String PACKAGE_NAME = "me.everything.launcher";

    /**
     * getCurrentVersion returns this sentinel when the package info cannot be read.
     */
    public static final int RET_NOT_INSTALLED = -1;
    /**
     * readFromURL returns this string instead of a body when the network fails. The failure itself
     * is only posted as an event, so callers must compare the result against this value.
     */
    public static final String ERROR_RESPONSE = "errorResponse";
    private static final String FEEDBACK_URL = "https://support.example/hc/en-us/requests/new";
    /**
     * makeNotification and removeNotification share this id, so a new update notification replaces
     * the old one and a cancel removes whichever is shown.
     */
    private static final int NOTIFICATION_ID = 1;

    public static final String UPDATE_PACKAGE = "updatePackage";

    /**
     * DownloadUtils.shouldDownloadOverWifiOnly reads this key from the "bonzo" file and treats a
     * missing value as false.
     */
    public static final String DOWNLOAD_OVER_WIFI_ONLY = "downloadOverWifiOnly";

    /**
     * These are boolean flags in the "bonzo" preferences, read by isBackstageStarted and
     * isLoggedIn with a default of false.
     */
    public static final String BACKSTAGE_STARTED = "backstageGetStartedBtnClicked";
    public static final String BACKSTAGE_LOGGED_IN ="backstageGetLoggedIn";
    public static final String BACKSTAGE_DOWNLOAD_COMPLETE_TIME ="backstageDownloadCompleteTime";

    /**
     * Both defaults are 3600 * 1000 = 3,600,000 ms (one hour), in the millisecond units setAlarm
     * expects.
     */
    public static final int ALARM_DEFAULT_TRIGGER_DELAY = 3600 * 1000;
    public static final int ALARM_DEFAULT_INTERVAL = 3600 * 1000;

    public static void setAlarm(Context context, int triggerAtMillsDelay, int intervalMills) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, PeriodicTaskReceiver.class);
        // Each call uses the same target, request code 0 and FLAG_UPDATE_CURRENT, so it gets the
        // same PendingIntent and AlarmManager replaces the earlier alarm instead of adding a
        // second one.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC counts wall-clock time and does not wake a sleeping device. With the defaults, the
        // first broadcast comes one hour from now and then repeats hourly.
        am.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + triggerAtMillsDelay, intervalMills, pi);
    }

    public static void startUpdateService(Context context) {
        Log.d(TAG, "Starting update service directly...");
        Intent service = new Intent(context, PeriodicTaskService.class);
        context.startService(service);
    }

    /**
     * Returns the installed versionCode, or RET_NOT_INSTALLED (-1) when the lookup throws, so
     * callers can compare versions with a plain integer test.
     */
    public static int getCurrentVersion(Context ctx) {
        PackageInfo info = null;
        try { info = ctx.getPackageManager().getPackageInfo(PACKAGE_NAME, 0); }
        catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to get info for " + PACKAGE_NAME, e);
            Mint.logExceptionMessage(TAG, "Failed to get info for " + PACKAGE_NAME, e);
        }
        catch (Exception e)
        {
            // Any other failure is only printed, and it also falls through to -1.
            e.printStackTrace();
        }
        return info == null ? RET_NOT_INSTALLED : info.versionCode;
    }

    /**
     * Returns the installed versionName, or null when the package is missing or declares no name.
     * isEvmeInstalled depends on that null.
     */
    public static String getCurrentVersionName(Context ctx) {
        String versionName;
        PackageInfo info = null;
        try { info = ctx.getPackageManager().getPackageInfo(PACKAGE_NAME, 0); }
        catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Tried to get current version name but failed to get info for " + PACKAGE_NAME);
            Mint.logExceptionMessage(TAG, "Failed to get info for " + PACKAGE_NAME, e);
        }
        if (info == null || info.versionName == null) {
            versionName = null;
            Log.d(TAG, "evme not installed");
        } else {
            versionName = info.versionName;
            Log.d(TAG, "evme installed version: ", versionName);
        }
        return versionName;
    }

    public static boolean isEvmeInstalled(Context context){
        return getCurrentVersionName(context) != null;
    }

    public static boolean isDefaultLauncher(Context context) {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        final PackageManager packageManager = context.getPackageManager();
        // When the user has set no default home app, resolveActivity returns the system chooser
        // instead of a launcher. The package check therefore passes only when PACKAGE_NAME is the
        // chosen default.
        ResolveInfo info = packageManager.resolveActivity(intent, 0);
        return info != null && PACKAGE_NAME.equals(info.activityInfo.packageName);
    }

    /**
     * Reads the whole body as text, joining lines with "\n" and trimming the last one, so lines
     * "a" and "b" give "a\nb". On failure it posts an UpdateCheckEvent and returns ERROR_RESPONSE.
     */
    public static String readFromURL(String _url)
    {
        try {
            URL url = new URL(_url);

            InputStreamReader inStreamReader =  new InputStreamReader(url.openStream());
            BufferedReader bufferedReader = new BufferedReader(inStreamReader);

            String lines = "";
            for (String data = bufferedReader.readLine(); data != null; data = bufferedReader.readLine()) {
                lines += data + "\n";
            }
            bufferedReader.close();

            return lines.trim();
        } catch (UnknownHostException e) {
            Log.d(TAG, "Error: " + e);
            EventBus.getDefault().post(new UpdateCheckEvent(UpdateCheckEvent.RC_ERROR_SERVER_UNAVAILABLE));
        } catch (IOException e) {
            // A malformed URL also lands here, because MalformedURLException is an IOException.
            Log.d(TAG, "Error: " + e);
            EventBus.getDefault().post(new UpdateCheckEvent(UpdateCheckEvent.RC_ERROR));
        }
        return ERROR_RESPONSE;
    }

    /**
     * Returns the first company e-mail account, or else the first e-mail account found.
     */
    public static String getUsername(Context context) {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(context).getAccounts();
        String firstEmail = null;

        // Example: for accounts A (an e-mail), B (not an e-mail) and C (an e-mail ending with
        // INTERNAL_ACCOUNT_DOMAIN), B is skipped, A is remembered and C is returned. Without C the
        // result is A, and with no e-mail account at all it is null.
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                String possibleEmail = account.name;
                if (firstEmail == null)
                    firstEmail = possibleEmail;
                if (possibleEmail.endsWith(Utils.INTERNAL_ACCOUNT_DOMAIN))
                    return possibleEmail;
            }
        }

        return firstEmail;
    }

    /**
     * Retrieve device ID
     */
    public static String getDeviceId(Context context) {
        return android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }


    /**
     * Builds the update-check URL from the given values and fetches it synchronously through
     * readFromURL. The call blocks on the network and may return ERROR_RESPONSE.
     */
    public static String getUpdatePackage(int versionCode, long timeDiff, String username, String deviceId, String metrics)
    {
        // The log shows timeDiff divided by 60, labelled as minutes, while the query below sends
        // the raw value.
        Log.v(TAG, "getUpdatePackage:\n" +
                "versionCode:", versionCode,
                "\ntimeDiff:", timeDiff/60, " minutes ago"
        +"\nuserName:"+username
        +"\ndeviceId:"+deviceId
        +"\nmetrics:"+metrics);
        // The endpoint can be overridden with the backstage.updateUrl system property; otherwise
        // the built-in default is used.
        Uri uri = Uri.parse(System.getProperty("backstage.updateUrl", "https://updates.example/api/client/update"));
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("versionCode", String.valueOf(versionCode));
        builder.appendQueryParameter("timeDiff", String.valueOf(timeDiff));
        builder.appendQueryParameter("username", username);
        builder.appendQueryParameter("deviceId", deviceId);
        builder.appendQueryParameter("metrics", metrics);

        return readFromURL(builder.toString());
    }

    /**
     * The url's hashCode is printed as eight hex digits, so 255 gives 000000ff and -1 gives
     * ffffffff. The same url therefore always maps to the same name, such as bonzo-dl-000000ff.apk
     * in the public Downloads folder.
     */
    public static String getFilenameForUrl(String url) {
        String hash = String.format("%08x", url.hashCode());
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/bonzo-dl-" + hash + ".apk";
    }

    public static boolean downloadFile(String _url) {
        boolean ret = false;
        String filename = getFilenameForUrl(_url);
        byte[] buffer = new byte[8192];
        long total = 0;

        Log.e(TAG, "about to manually download " + _url + " to " + filename);

        try {
            URL url = new URL(_url);
            // Bytes go to a ".bnz" sibling file and are renamed only after the whole body has been
            // read. As a result, the final .apk name, which startDownload tests with exists(),
            // never points at a partial file.
            FileOutputStream outStream = new FileOutputStream(filename + ".bnz");
            BufferedInputStream inStreamReader = new BufferedInputStream(url.openStream());

            // read returns -1 at the end of the stream, which ends the loop; each chunk is at most
            // 8192 bytes.
            for (int amount = 0; (amount = inStreamReader.read(buffer, 0, buffer.length)) > 0; ) {
                total += amount;
                outStream.write(buffer, 0, amount);
                outStream.flush();
            }
            outStream.close();
            inStreamReader.close();
            Log.e(TAG, "got " + total + " bytes");

            // The result is true only when the rename succeeds; an IOException at any point leaves
            // it false.
            ret = (new File(filename + ".bnz")).renameTo(new File(filename));

        } catch (IOException e) {
            Log.e(TAG, "Error: " + e);
        }
        return ret;
    }

    /**
     * Posts the update-ready notification. Tapping it opens InstallRedirect with the file Uri, the
     * same intent installAPK starts directly.
     */
    public static void makeNotification(Context context, Uri uri, UpdatePackage updatePackage) {
        Context app = context.getApplicationContext();
        NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
        textStyle.setBigContentTitle(app.getResources().getString(R.string.update_ready));
        // createNotificationText runs twice, once for the expanded big-text view and once for the
        // collapsed line, so both show the same text.
        textStyle.bigText(createNotificationText(app,updatePackage));

        NotificationCompat.Builder nBuilder =
                new NotificationCompat.Builder(app)
                        .setSmallIcon(R.drawable.backstage_notification_icon)
                        .setContentTitle(app.getResources().getString(R.string.update_ready))
                        .setContentText(createNotificationText(app, updatePackage))
                        .setStyle(textStyle)
                        .setAutoCancel(true);

        Intent intent = new Intent(context, InstallRedirect.class);
        intent.putExtra("uri", uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The fixed request code 20 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
        // overwrites its uri extra, so a tap always opens the file from the latest notification.
        PendingIntent pIntent = PendingIntent.getActivity(app, 20, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        nBuilder.setContentIntent(pIntent);

        NotificationManager notificationManager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, nBuilder.build());
    }

    /**
     * With internal debug prefs on, the branch follows a slash: version "2.1" and branch "dev"
     * format go_install with "2.1" and "/dev". Otherwise the second argument is empty.
     */
    private static String createNotificationText(Context app, UpdatePackage up){

        return Utils.shouldUseInternalDebugPrefs(app) ?
                app.getResources().getString(R.string.go_install, up.getVersion(),"/"+up.getBranch()) :
                app.getResources().getString(R.string.go_install, up.getVersion(),"");
    }

    public static void removeNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager)context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Starts InstallRedirect immediately with the same extra and flags as the notification intent.
     * FLAG_ACTIVITY_NEW_TASK lets this run from a non-activity context.
     */
    public static void installAPK(Context context, Uri uri) {
        Log.d(TAG, "Installing apk...");
        Intent intent = new Intent(context, InstallRedirect.class);
        intent.putExtra("uri", uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Every preference in this package, including the download keys in DownloadUtils, is stored in
     * this one private file named "bonzo".
     */
    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("bonzo", Context.MODE_PRIVATE);
    }

    public static boolean isBackstageStarted(Context context){
        return prefs(context).getBoolean(BACKSTAGE_STARTED, false);
    }

    public static boolean isLoggedIn(Context context){
        return prefs(context).getBoolean(BACKSTAGE_LOGGED_IN, false);
    }

    /**
     * Opens the feedback form through ACTION_VIEW, passing the support JSON from Utils as the
     * "code" parameter and "Backstage" as the source. appendQueryParameter encodes the JSON for
     * the URL.
     */
    public static void launchReportBugScreen(Context context){
        Uri uri = Uri.parse(FEEDBACK_URL);
        String jsonData = Utils.getSupportDataAsJson(context);
        Log.v(TAG, "SupportDataAsJson:\n", jsonData);

        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("code", jsonData);
        builder.appendQueryParameter("source", "Backstage");
        uri = builder.build();

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }

}
