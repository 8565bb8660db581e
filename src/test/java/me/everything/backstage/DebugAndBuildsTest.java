/*
 * Covers the internal debug preferences and the list of all builds. Each test serves the shipped
 * folder over a local HTTP server and points the backstage.feedsUrl system property at it. The
 * build list fills in the background, so its tests poll with idleUntil.
 */
package me.everything.backstage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Environment;
import android.preference.Preference;
import android.widget.ListView;

import java.io.File;
import java.util.Map;

import me.everything.backstage.activities.AllBuildsActivity;
import me.everything.backstage.activities.BackstagePreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DebugAndBuildsTest extends AppTest {
    private String base;

    @Before
    public void startFeedServer() throws Exception {
        base = startStandIn();
        System.setProperty("backstage.feedsUrl", base);
    }

    @After
    public void forgetFeedsUrl() {
        // System properties live for the whole JVM, so leaving this one set would point later
        // tests at a stopped server.
        System.clearProperty("backstage.feedsUrl");
    }

    @Test
    public void longPressOpensDebugPrefsForInternalTestersOnly() {
        loggedIn(true);
        startScreen().findViewById(R.id.app_view_container).performLongClick();
        // Without an internal account the long press starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        // This account name ends in the suffix Utils.INTERNAL_ACCOUNT_DOMAIN checks, so on a newly
        // built screen the long press opens BackstagePreferences.
        shadowOf(AccountManager.get(app)).addAccount(new Account("tester@staff.example", "com.google"));
        startScreen().findViewById(R.id.app_view_container).performLongClick();
        assertEquals(BackstagePreferences.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void debugPrefsOpenAllBuildsDeleteApksAndShowVersion() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // Two apks with the app's download prefix and one unrelated file; the delete button must
        // remove exactly the two.
        for (String name : new String[]{"bonzo-dl-1.apk", "bonzo-dl-2.apk", "photo.jpg"}) {
            new File(downloads, name).createNewFile();
        }
        // The fragment is found in android.R.id.content, where BackstagePreferences places it.
        DebugPrefs prefs = (DebugPrefs) Robolectric.buildActivity(BackstagePreferences.class).setup().get()
                .getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("Version: 1.0", prefs.findPreference("prefVersionNum").getTitle());

        Preference allBuilds = prefs.findPreference("btnAllBuilds");
        // The listeners are called directly, as a click on the preference would.
        allBuilds.getOnPreferenceClickListener().onPreferenceClick(allBuilds);
        assertEquals(AllBuildsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Preference deleteApks = prefs.findPreference("btnDeleteApks");
        deleteApks.getOnPreferenceClickListener().onPreferenceClick(deleteApks);
        assertEquals("Deleted 2 items", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(downloads, "bonzo-dl-1.apk").exists());
        assertTrue(new File(downloads, "photo.jpg").exists());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void allBuildsListsFeedWithChangelogAndOpensApk() throws Exception {
        ListView list = Robolectric.buildActivity(AllBuildsActivity.class).setup().get().findViewById(R.id.listView);
        // The adapter can be set before the changelog text arrives; a " - " in the first
        // description shows the changelog lines are in.
        idleUntil(() -> list.getAdapter() != null
                && ((Map<String, String>) list.getAdapter().getItem(0)).get("description").contains(" - "));

        Map<String, String> newest = (Map<String, String>) list.getAdapter().getItem(0);
        // The feed yields two builds, newest first; the description holds the build's date and
        // ends with one line per change.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("#1052: Faster app search", newest.get("title"));
        assertTrue(newest.get("description").contains("2026"));
        assertTrue(newest.get("description").endsWith(
                "\n - search results show while typing\n - fixed a crash when opening a folder"));

        // Clicking a build opens its apk url.
        list.performItemClick(null, 0, 0);
        assertEquals("https://builds.example/app-launcher.1052.apk", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void unreadableFeedLeavesListEmpty() throws Exception {
        // A path the server does not have must still end with an adapter, just an empty one.
        System.setProperty("backstage.feedsUrl", base + "/missing");
        ListView list = Robolectric.buildActivity(AllBuildsActivity.class).setup().get().findViewById(R.id.listView);
        idleUntil(() -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getCount());
    }
}
