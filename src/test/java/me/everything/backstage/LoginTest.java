/*
 * Exercises the passcode screen. The right passcode, read from BackstageActivity itself, switches
 * to the main screen and is stored. A wrong or empty one clears the field and raises a dialog.
 * Connectivity events leave a logged-out user on the login form.
 */
package me.everything.backstage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;

import me.everything.backstage.Events.ConnectivityStateChangedEvent;
import me.everything.backstage.activities.BackstageActivity;
import me.everything.backstage.utils.BonzoUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends AppTest {

    private static String passcode() throws Exception {
        // Reads the private static CODE by reflection, so the test always uses the activity's
        // current passcode.
        Field code = BackstageActivity.class.getDeclaredField("CODE");
        code.setAccessible(true);
        return (String) code.get(null);
    }

    @Test
    public void rightPasscodeShowsMainScreenAndIsRemembered() throws Exception {
        BackstageActivity activity = startScreen();
        EditText field = activity.findViewById(R.id.login_passcode);
        field.setText(passcode());
        assertTrue(activity.findViewById(R.id.login_btn).isEnabled());
        // IME_ACTION_DONE on the field submits, just as the login button does.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.login_layout).getVisibility());
        // BonzoUtils.isLoggedIn confirms the success was stored, not only shown.
        assertTrue(BonzoUtils.isLoggedIn(app));
    }

    @Test
    public void wrongOrEmptyPasscodeClearsFieldAndShowsErrorDialog() {
        BackstageActivity activity = startScreen();
        EditText field = activity.findViewById(R.id.login_passcode);
        field.setText("wrong");
        activity.findViewById(R.id.login_btn).performClick();
        // A failed attempt empties the field, and the empty field disables the button again.
        assertEquals("", field.getText().toString());
        assertFalse(activity.findViewById(R.id.login_btn).isEnabled());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button only dismisses the dialog; idling lets the dismissal complete.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // Submitting the now empty field fails the same way; this dialog's positive button opens
        // the testers' community page in a browser, and the user stays logged out on the login
        // form.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://community.example/testers", browser.getDataString());
        assertFalse(BonzoUtils.isLoggedIn(app));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_layout).getVisibility());
    }

    @Test
    public void connectionComingBackKeepsTheLoginScreen() {
        BackstageActivity activity = startScreen();
        // Losing and then regaining the connection must not open the main screen for a user who
        // has not logged in.
        EventBus.getDefault().post(new ConnectivityStateChangedEvent(false));
        EventBus.getDefault().post(new ConnectivityStateChangedEvent(true));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.container).getVisibility());
    }
}
