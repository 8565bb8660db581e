/*
 * Preference screen loaded from a layout resource; init wires its rows. One button opens
 * AllBuildsActivity. One deletes downloaded updates through DownloadUtils and toasts the returned
 * count. A version row shows the app's versionName. init must run after
 * addPreferencesFromResource, since findPreference only finds keys on the loaded screen.
 */
package me.everything.backstage;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import me.everything.backstage.activities.AllBuildsActivity;
import me.everything.backstage.utils.DownloadUtils;

public class DebugPrefs extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.debug_preferences_screen);
        init();
    }

    private void init() {

        findPreference("btnAllBuilds").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent allBuildsActivity = new Intent(preference.getContext(), AllBuildsActivity.class);
                startActivity(allBuildsActivity);
                // Returning false leaves the click to the default preference handling; the
                // activity has already been started by then.
                return false;
            }
        });

        findPreference("btnDeleteApks").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                int deletedItems = DownloadUtils.deleteDownloadedUpdates(getActivity());
                Toast.makeText(getActivity(), "Deleted " + deletedItems + " items", Toast.LENGTH_SHORT).show();
                return false;
            }
        });

        Preference versionPref = findPreference("prefVersionNum");
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            versionPref.setTitle("Version: " + version);

        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package can't be looked up, the version row is removed instead of
            // keeping its resource title.
            getPreferenceScreen().removePreference(versionPref);
        }
    }
}
