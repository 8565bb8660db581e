/*
 * Records, once when the class is initialised, whether the device's API level is at least each
 * named release. Callers such as startDownload can then branch on a boolean instead of comparing
 * Build.VERSION.SDK_INT.
 */
package me.everything.backstage.utils;

import android.os.Build;

/**
 * Each flag is true for its release and every later one; on API 19, for example, KIT_KAT and all
 * earlier flags are true while LOLLIPOP is false.
 */
public class SDKSupports {
    public final static boolean GINGERBREAD = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    public final static boolean GINGERBREAD_MR1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
    public final static boolean HONEYCOMB = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    public final static boolean HONEYCOMB_MR1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    public final static boolean HONEYCOMB_MR2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
    public final static boolean ICE_CREAM_SANDWICH = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    public final static boolean ICE_CREAM_SANDWICH_MR1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    public final static boolean JELLY_BEAN = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    public final static boolean JELLY_BEAN_MR1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    public final static boolean JELLY_BEAN_MR2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    public final static boolean KIT_KAT = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    public final static boolean LOLLIPOP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
}
