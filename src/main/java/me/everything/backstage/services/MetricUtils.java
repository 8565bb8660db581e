/*
 * Tracks battery drain and screen-on time between charging events and turns them into a compact
 * text report. A process-wide singleton keeps its counters in the "metrics" preferences and saves
 * them after each change, so the values survive restarts; the constructor also registers a
 * ScreenStateReceiver for screen on and off. Receivers drive setScreenState and setBatteryState.
 * When the charger is connected, or the battery drops more than 10 points, prepareReport appends
 * an entry. PeriodicTaskService takes the report with getReport and hands it back with
 * restoreReport if sending fails.
 */
package me.everything.backstage.services;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import java.util.Locale;

import me.everything.backstage.receivers.ScreenStateReceiver;
import me.everything.backstage.utils.Log;

public class MetricUtils {
    private static final String TAG = Log.makeLogTag(MetricUtils.class);
    private static MetricUtils sInstance = null;
    private SharedPreferences mSP;
    /**
     * The Context first passed to getInstance, used for preferences, receiver registration and
     * battery reads.
     */
    Context mContext;

    private int mPercent = 0;
    private boolean mCharging = false;
    private boolean mScreenState = false;
    /**
     * Start of the current discharge window: wall-clock time in ms and the battery percent at that
     * moment.
     */
    private long mDischargeStartTime, mDischargeStartPercent;
    /**
     * Screen-on milliseconds accumulated in the window, and when the current on period began.
     */
    private long mScreenActiveTime, mScreenActiveStartTime;

    private String mReport = "";
    private final ScreenStateReceiver mReceiver;

    private MetricUtils(Context context) {
        mContext = context;
        restartCounting();
        loadState();
        final IntentFilter theFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mReceiver = new ScreenStateReceiver();
        context.registerReceiver(mReceiver, theFilter);
    }

    /**
     * Later calls ignore their Context argument, so the first caller's Context serves every later
     * call.
     */
    public static MetricUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MetricUtils(context);
        }
        return sInstance;
    }

    private void loadState() {
        long t = System.currentTimeMillis();
        mSP = mContext.getSharedPreferences("metrics", Context.MODE_PRIVATE);
        mPercent = mSP.getInt("mPercent", 0);
        // With nothing saved the baseline is charging at 0 percent, so a first reading of, say, 80
        // percent while discharging takes the charger-disconnected branch and restarts counting.
        mCharging = mSP.getBoolean("mCharging", true);
        mScreenState = mSP.getBoolean("mScreenState", false);
        mScreenActiveTime = mSP.getLong("mScreenActiveTime", 0);
        mScreenActiveStartTime = mSP.getLong("mScreenActiveStartTime", t);
        mDischargeStartTime = mSP.getLong("mDischargeStartTime", t);
        // Defaults to the loaded mPercent, so a fresh window counts drain from the last known
        // level.
        mDischargeStartPercent = mSP.getLong("mDischargeStartPercent", mPercent);
        mReport = mSP.getString("mReport", mReport);
    }

    private void saveState() {
        mSP.edit()
                .putInt("mPercent", mPercent)
                .putBoolean("mCharging", mCharging)
                .putBoolean("mScreenState", mScreenState)
                .putLong("mScreenActiveTime", mScreenActiveTime)
                .putLong("mScreenActiveStartTime", mScreenActiveStartTime)
                .putLong("mDischargeStartTime", mDischargeStartTime)
                .putLong("mDischargeStartPercent", mDischargeStartPercent)
                .putString("mReport", mReport)
                .apply();

    }

    public void setScreenState(boolean active) {
        // Only a real transition counts; a repeated on or off event is ignored.
        if (active != mScreenState) {
            mScreenState = active;

            long ct = System.currentTimeMillis();

            if (!active) {
                // Adds the ended on period, e.g. on at 1000 ms and off at 61000 ms adds 60000.
                mScreenActiveTime += ct - mScreenActiveStartTime;
            } else {
                mScreenActiveStartTime = ct;
            }

            Log.e(TAG, "setScreenState: ct=" + ct + " ac-st=-" + (ct - mScreenActiveStartTime)
                    + " ac-time=" + mScreenActiveTime);
            saveState();
        }
    }

    public void setBatteryState() {
        // Are we charging / charged?
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED returns the last
        // battery broadcast without subscribing to later ones.
        Intent batteryStatus = mContext.registerReceiver(null, ifilter);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        boolean charging = (status == BatteryManager.BATTERY_STATUS_CHARGING) ||
                (status == BatteryManager.BATTERY_STATUS_FULL);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Scales to 0-100 with integer division, e.g. level 45 of scale 50 gives 90.
        int percent = (level * 100) / scale;

        Log.e(TAG, "BATT: status=" + status + " level=" + level + " scale=" + scale + " >> Charging=" + charging
                + " Level=" + percent);
        Log.e(TAG, "BATT: saved: percent=" + mDischargeStartPercent + " charging=" + mCharging
                + " start=-" + (System.currentTimeMillis() - mDischargeStartTime));

        // Nothing is recomputed or saved unless the charging state or the percent changed.
        if (charging != mCharging || percent != mPercent) {
            boolean prevCharging = mCharging;
            int prevPercent = mPercent;

            mCharging = charging;
            mPercent = percent;

            boolean report = false;
            // && binds tighter than ||, so this reads: charging yet the level fell, or discharging
            // yet it rose; either contradicts the previous state.
            if (prevCharging && percent < prevPercent || !prevCharging && percent > prevPercent) {
                // Bad state, just restart counting
                Log.e(TAG, "Bad state, just restart counting");
                restartCounting();
            } else if (prevCharging && !charging) {
                Log.e(TAG, "Disconnected charger: restart counting");
                // mPercent already holds the new level, so the new discharge window starts from
                // it.
                restartCounting();
            } else if (!prevCharging && charging) {
                // Connected charger; prepare a report
                Log.e(TAG, "Connected charger: prepare a report");
                report = true;
            } else if (!prevCharging && (prevPercent - percent) > 10) {
                // Still discharging, lost more than 10 percent of battery; prepare a report and restart counting
                Log.e(TAG, "Still discharging, lost more than 10 percent of battery: perpare a report and restart counting");
                // The drop is measured from the previous reading, not from the window start, so
                // only a jump of more than 10 points at once, e.g. 80 to 69, reports here.
                report = true;
            }

            if (report) {
                // prepareReport restarts counting itself, so every report begins a new window.
                prepareReport();
            }

            saveState();
        }
    }


    private void restartCounting() {
        long ct = System.currentTimeMillis();

        mScreenActiveTime = 0;
        mScreenActiveStartTime = ct;

        mDischargeStartTime = ct;
        mDischargeStartPercent = mPercent;
        Log.e(TAG, "restarted counting :(");
    }

    private void prepareReport() {
        long ct = System.currentTimeMillis();
        long discDuration = ct - mDischargeStartTime;
        // Points lost per day, e.g. 90 down to 60 over 43,200,000 ms (half a day) gives 30 / 0.5 =
        // 60.
        long dRate = (long) ((mDischargeStartPercent - mPercent) / ((double) discDuration / 1000. / 3600. / 24.));
        long activeTime = mScreenActiveTime;
        if (mScreenState) {
            // add the current screen-on period
            activeTime += ct - mScreenActiveStartTime;
        }
        // Fraction of the window with the screen on, e.g. 3 hours on in 12 gives 0.25.
        float asRate = 1.f * activeTime / discDuration;
        // Average of the start and end levels, e.g. (90 + 60) / 2 = 75.
        long battLevel = (mPercent + mDischargeStartPercent) / 2;

        // An entry is kept only for a positive rate, a window over 10 seconds and more than 5
        // points lost; counting restarts either way.
        if (dRate > 0 && discDuration > 10000 && mDischargeStartPercent - mPercent > 5) {
            // Each entry is "rate ratio level;", e.g. "60 0.25 75;"; the US locale keeps the
            // decimal point a dot.
            String oneReport = String.format(Locale.US, "%d %.2f %d;", dRate, asRate, battLevel);
            Log.e(TAG, "added report: " + oneReport);
            mReport += oneReport;
        }

        restartCounting();
    }

    public String getReport() {
        // Hands over the accumulated report and saves it as empty; a caller that cannot send it
        // passes it back to restoreReport.
        String ret = mReport;
        mReport = "";
        saveState();
        return ret;
    }

    /** Puts back a report that could not be sent, ahead of any newer one. */
    public void restoreReport(String report) {
        mReport = report + mReport;
        saveState();
    }
}
