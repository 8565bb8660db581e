/*
 * Shows the DebugPrefs fragment as the activity's whole content, in android.R.id.content, where
 * findFragmentById can find it again.
 */
package me.everything.backstage.activities;

import android.app.Activity;
import android.os.Bundle;

import me.everything.backstage.DebugPrefs;

/**
 * Shows the internal debug preferences.
 */
public class BackstagePreferences extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new DebugPrefs())
                .commit();
    }
}
