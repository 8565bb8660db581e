/*
 * Stand-in for the Mint crash-reporting service, which no reachable registry serves.
 * It reports nothing anywhere: it only logs what the app hands it.
 */
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public class Mint {
    private static final String TAG = "Mint";

    /**
     * apiKey is ignored here; the real Mint starts its reporting session with it.
     */
    public static void initAndStartSession(Context context, String apiKey) {
        Log.i(TAG, "session started for " + context.getPackageName());
    }

    public static void logExceptionMessage(String key, String value, Exception exception) {
        Log.w(TAG, key + ": " + value, exception);
    }
}
