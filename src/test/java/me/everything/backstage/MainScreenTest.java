/*
 * Tests the main screen after login. It covers the remembered Wi-Fi-only choice, the bug report
 * and community links, and the width of the About screen's text on phones and tablets.
 */
package me.everything.backstage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import me.everything.backstage.activities.AboutActivity;
import me.everything.backstage.activities.BackstageActivity;
import me.everything.backstage.utils.DownloadUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class MainScreenTest extends AppTest {

    @Test
    public void wifiOnlyChoiceIsRememberedAndRestored() {
        loggedIn(false);
        startScreen().findViewById(R.id.download_over_wifi_only_checkbox).performClick();
        assertTrue(DownloadUtils.shouldDownloadOverWifiOnly(app));
        // A second startScreen builds a new activity, which must read the stored choice back into
        // the checkbox.
        assertTrue(((CheckBox) startScreen().findViewById(R.id.download_over_wifi_only_checkbox)).isChecked());
    }

    @Test
    public void reportBugOpensSupportFormWithSupportData() throws Exception {
        // The installed versionName becomes launcherVersion in the JSON from
        // Utils.getSupportDataAsJson.
        installLauncher(1041, "2.4.1041");
        loggedIn(true);
        startScreen().findViewById(R.id.btn_report_a_bug).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        Uri form = browser.getData();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("support.example", form.getHost());
        assertEquals("Backstage", form.getQueryParameter("source"));
        // The form's code query parameter carries that JSON as a string, so it is parsed back to
        // read one field.
        assertEquals("2.4.1041", new JSONObject(form.getQueryParameter("code")).getString("launcherVersion"));
    }

    @Test
    public void communityButtonAndLinkOpenCommunityPage() {
        loggedIn(true);
        BackstageActivity activity = startScreen();
        // The button and the join link must lead to the same page.
        for (int id : new int[]{R.id.btn_go_to_community, R.id.join_here}) {
            activity.findViewById(id).performClick();
            assertEquals("https://community.example/testers", shadowOf(app).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void aboutOpensFullWidthAndCloses() {
        loggedIn(true);
        startScreen().findViewById(R.id.about_btn).performClick();
        Intent about = shadowOf(app).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // The About activity is built from the intent the button sent, as the system would build
        // it.
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // On a phone-sized screen the text spans the full width.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.findViewById(R.id.about_text).getLayoutParams().width);
        activity.findViewById(R.id.btn_about).performClick();
        // The About screen's button closes it.
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "large")
    public void aboutTextIsNarrowedOnTablet() {
        // The large qualifier makes Utils.isTablet true, so the text is narrowed to 70% of its
        // parent.
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View text = activity.findViewById(R.id.about_text);
        int screenWidth = ((View) text.getParent()).getWidth();
        // The width is truncated to int: a parent 1000 px wide gives 700, and one 1001 px wide
        // also gives 700 (700.7 cut down); getWidth then confirms the layout applied it.
        assertEquals((int) (screenWidth * 0.7f), text.getLayoutParams().width);
        assertEquals((int) (screenWidth * 0.7f), text.getWidth());
    }
}
