/*
 * Checks a cold start. It confirms the manifest's application class, its start-up logging and its
 * screen receiver. It then checks the main activity with nothing stored, which shows only the
 * login form with its button disabled.
 */
package me.everything.backstage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.view.View;


import me.everything.backstage.activities.BackstageActivity;
import me.everything.backstage.receivers.ScreenStateReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsLoginScreenAfterStartingMintAndScreenMetrics() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BonzoApplication);
        assertFalse(ShadowLog.getLogsForTag("Mint").isEmpty());
        boolean screenReceiver = false;
        // One ScreenStateReceiver among the receivers for a screen-off intent is enough; the
        // others are ignored.
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF))) {
            screenReceiver |= receiver instanceof ScreenStateReceiver;
        }
        assertTrue(screenReceiver);

        BackstageActivity activity = Robolectric.buildActivity(BackstageActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.container).getVisibility());
        // With the passcode field still empty the login button stays disabled; LoginTest shows it
        // enabling once text is entered.
        assertFalse(activity.findViewById(R.id.login_btn).isEnabled());
    }
}
