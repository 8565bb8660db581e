/*
 * Finds the launcher activity through the package manager's launch intent instead of naming it,
 * and builds it with setup. It then prints which of the three top-level layouts is shown and walks
 * the visible view tree, printing each text.
 */
package me.everything.backstage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric as Android does, the manifest's application and then its launcher
 * activity, and prints what the screen shows. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name comes from the manifest's launcher entry, so a change of launcher
        // activity needs no change here.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("Started " + app.getClass().getSimpleName() + " and " + launcher.getSimpleName());
        for (int id : new int[]{R.id.login_layout, R.id.container, R.id.error_container}) {
            View layout = activity.findViewById(id);
            // isShown is false when the view or any of its ancestors is not visible.
            System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                    + (layout.isShown() ? "shown" : "hidden"));
        }
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // A hidden view hides its whole subtree, so the walk stops there.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty view prints its hint in brackets, so empty fields and buttons still appear,
            // and disabled ones are marked.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            System.out.println("  " + shown + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
