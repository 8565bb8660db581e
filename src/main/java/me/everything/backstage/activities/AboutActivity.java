/*
 * Shows the about screen and closes it when onClick is called. On tablets it waits for the first
 * layout pass to learn the text view's measured width. It then narrows that view to a fraction of
 * the width, centers it and adds a uniform margin. The listener removes itself first, so the
 * resize happens once rather than on every later layout.
 */
package me.everything.backstage.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import me.everything.backstage.R;
import me.everything.backstage.utils.SDKSupports;
import me.everything.backstage.utils.Utils;

/**
 * @class: AboutActivity
 * @desc: provides information about this APP.
 */
public class AboutActivity extends Activity {
    private static final float TABLET_SCREEN_PERCENTAGE = 0.7f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        if (Utils.isTablet(this)) {
            final View aboutTextView = findViewById(R.id.about_text);
            // The width is zero until the view has been laid out, so the resize is deferred to the
            // global layout callback instead of being done directly in onCreate.
            aboutTextView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                @Override
                public void onGlobalLayout() {
                    // Removing the listener before setLayoutParams matters: the new params trigger
                    // another layout pass, which would otherwise call this again and shrink the
                    // view each time.
                    if (SDKSupports.JELLY_BEAN) {
                        aboutTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        aboutTextView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    int width = aboutTextView.getWidth();
                    // For example, a measured width of 1000 px gives a new width of 700 px, with
                    // the height wrapping its content.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            (int) (width * TABLET_SCREEN_PERCENTAGE), FrameLayout.LayoutParams.WRAP_CONTENT);
                    lp.gravity = Gravity.CENTER_HORIZONTAL;
                    // The 16 dp margin is converted to pixels for this device, so it looks the
                    // same size across screen densities.
                    int margin = (int) Utils.convertDipToPixel(AboutActivity.this, 16);
                    lp.setMargins(margin, margin, margin, margin);
                    aboutTextView.setLayoutParams(lp);
                }
            });
        }
    }

    public void onClick(View view) {
        this.finish();
    }
}
