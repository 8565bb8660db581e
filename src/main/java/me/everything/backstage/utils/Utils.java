/*
 * Stateless static helpers used across the app. The two network checks share getActiveNetworkInfo.
 * The rest convert units, judge screen size, handle the keyboard and view backgrounds, spot
 * internal testers by account name, and build the JSON of device details that goes with a bug
 * report.
 */
package me.everything.backstage.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    private static final String TAG = Log.makeLogTag(Utils.class);
    /**
     * Account-name suffix that marks an internal tester; endsWith compares it case-sensitively.
     */
    static final String INTERNAL_ACCOUNT_DOMAIN = "@staff.example";

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A null NetworkInfo means there is no active network, so both checks return false when
        // offline instead of dereferencing it.
        return info != null && info.isConnected();
    }

    public static boolean isConnectedToWifi(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Only the active network counts: while a mobile network is the active one, this returns
        // false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static float convertDipToPixel(Context context, float dip) {
        // DIP scales by the display density, so 16 dip on a density of 2.0 gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    public static boolean isTablet(Context context) {
        // The mask keeps only the size bits, and the size constants rise from small to xlarge, so
        // both large and xlarge layouts count as tablets.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Internal testers are those with a company account on the device.
     */
    public static boolean shouldUseInternalDebugPrefs(Context context) {
        String username = BonzoUtils.getUsername(context);
        // A device with no username is never treated as internal.
        return username != null && username.endsWith(INTERNAL_ACCOUNT_DOMAIN);
    }

    public static void hideSoftKeyboard(Activity activity) {
        View focused = activity.getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void setBackground(View view, Drawable drawable) {
        // setBackground exists only from Jelly Bean on, so older releases fall back to the
        // deprecated setBackgroundDrawable.
        if (SDKSupports.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * The device and launcher details sent with a bug report.
     */
    public static String getSupportDataAsJson(Context context) {
        JSONObject data = new JSONObject();
        try {
            data.put("launcherVersion", BonzoUtils.getCurrentVersionName(context));
            data.put("deviceModel", Build.MODEL);
            data.put("androidVersion", Build.VERSION.RELEASE);
            data.put("deviceId", BonzoUtils.getDeviceId(context));
        } catch (JSONException e) {
            Log.e(TAG, "failed to build support data", e);
        }
        return data.toString();
    }
}
