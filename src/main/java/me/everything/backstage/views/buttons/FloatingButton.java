/*
 * When its XML sets floatingBtn_colorNormal, the button swaps its background for a two-state
 * colour drawable: the pressed colour while pressed and the normal colour otherwise. The shorter
 * constructors chain down to the three-argument one and default to the platform button style.
 */
package me.everything.backstage.views.buttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import me.everything.backstage.R;
import me.everything.backstage.utils.Utils;

/**
 * A button whose background takes the floatingBtn_colorNormal and floatingBtn_colorPressed colours.
 */
public class FloatingButton extends Button {
    protected Context mContext;

    public FloatingButton(Context context) {
        this(context, null);
    }

    public FloatingButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public FloatingButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        // A button created from code with no attributes keeps its default background.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FloatingButton, defStyle, 0);
            if (a.hasValue(R.styleable.FloatingButton_floatingBtn_colorNormal)) {
                StateListDrawable background = new StateListDrawable();
                // A StateListDrawable uses the first entry whose states match, so the pressed
                // entry must come before the empty-set entry, which matches every state. A missing
                // pressed colour reads as 0, fully transparent.
                background.addState(new int[]{android.R.attr.state_pressed},
                        new ColorDrawable(a.getColor(R.styleable.FloatingButton_floatingBtn_colorPressed, 0)));
                background.addState(new int[]{},
                        new ColorDrawable(a.getColor(R.styleable.FloatingButton_floatingBtn_colorNormal, 0)));
                Utils.setBackground(this, background);
            }
            a.recycle();
        }
    }
}
