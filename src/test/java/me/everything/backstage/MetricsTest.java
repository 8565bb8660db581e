/*
 * Drives the battery metrics through broadcasts and a clock moved by hand. A discharge that starts
 * when the charger is removed and ends when it is plugged in yields one report entry. The entry
 * gives the drain per day, the share of time the screen was on and the mean charge.
 */
package me.everything.backstage;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.BatteryManager;

import java.time.Duration;

import me.everything.backstage.services.MetricUtils;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

// Instrumented, the app's own clock reads follow the host's clock, which the tests move on.
@Config(instrumentedPackages = "me.everything.backstage.services")
public class MetricsTest extends AppTest {

    /** The host's part: the battery state the device keeps, then the broadcast that goes with it. */
    private void battery(int level, boolean charging, String action) {
        // The broadcast is sticky, so the latest battery state stays readable after delivery, as
        // it does on a device.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, charging
                        ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        broadcast(new Intent(action));
    }

    @Test
    public void dischargeUntilChargerGivesReportOnce() {
        battery(90, false, Intent.ACTION_POWER_DISCONNECTED);
        // The screen is on for the first of the two hours.
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        battery(80, true, Intent.ACTION_POWER_CONNECTED);

        // 10 points in 2 hours is 120 a day, the screen on half that time, at 85 on average.
        assertEquals("120 0.50 85;", MetricUtils.getInstance(app).getReport());
        // Reading the report consumes it: a second call returns an empty string.
        assertEquals("", MetricUtils.getInstance(app).getReport());
    }

    @Test
    public void chargeRisingWhileDischargingRestartsCounting() {
        battery(90, false, Intent.ACTION_POWER_DISCONNECTED);
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        // The charge rising from 90 to 95 restarts the count at 95; the screen never turns on.
        battery(95, false, Intent.ACTION_SCREEN_OFF);
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        battery(88, true, Intent.ACTION_POWER_CONNECTED);

        // From 95 down to 88 in the last hour is 7 points, or 168 a day; the mean of 95 and 88 is
        // 91.5, reported as 91.
        assertEquals("168 0.00 91;", MetricUtils.getInstance(app).getReport());
    }
}
