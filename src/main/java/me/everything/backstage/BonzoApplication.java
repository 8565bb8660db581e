/*
 * Starts a Splunk Mint session and creates the MetricUtils instance once, when the application
 * process is created.
 */
package me.everything.backstage;

import android.app.Application;

import com.splunk.mint.Mint;

import me.everything.backstage.services.MetricUtils;

public class BonzoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");

        MetricUtils.getInstance(this);
    }
}
