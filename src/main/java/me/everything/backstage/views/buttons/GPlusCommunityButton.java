package me.everything.backstage.views.buttons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Region;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import me.everything.backstage.utils.Utils;

public class GPlusCommunityButton extends FloatingButton {

    public GPlusCommunityButton(Context context) {
        super(context);
    }

    public GPlusCommunityButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GPlusCommunityButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String content = getText().toString();
        if (!content.contains("g+")) {
            super.onDraw(canvas);
            return;
        }

        // Only the first "g+" gets the special style.
        int start = content.indexOf("g+");
        int end = start + "g+".length();

        TextPaint catullPaint = new TextPaint(getPaint());
        catullPaint.drawableState = getDrawableState();
        catullPaint.setColor(Color.RED);
        Typeface catullTypeFace = Typeface.createFromAsset(getContext().getAssets(),"Catull.ttf");
        catullPaint.setTypeface(catullTypeFace);
        // Fixed 17dp size, independent of the button's own text size.
        catullPaint.setTextSize(Utils.convertDipToPixel(mContext, 17));
        int baseline = getBaseline();

        float gPlusWidth = catullPaint.measureText("g+");
        float restWidth = getPaint().measureText(content.substring(0, start) + content.substring(end));
        // Centers the whole run horizontally: width 300, "g+" 30 and remaining text 150 gives x =
        // 60.
        float x = (getWidth() - gPlusWidth - restWidth)/2;

        // Draw char by char: "g+" in the red Catull font, slightly raised, the rest with the normal paint
        for(int i = 0 ; i < content.length() ; i++)
        {
            String c = ""+content.charAt(i);
            float adv;
            if ( i >= start && i < end)
            {
                // Raised 3dp above the baseline used by the other characters.
                canvas.drawText(c,x, baseline - Utils.convertDipToPixel(mContext,3), catullPaint);
                adv = catullPaint.measureText(c);
            }
            else
            {
                canvas.drawText(c,x, baseline, getPaint());
                adv = getPaint().measureText(c);
            }
            // Advances by each character's own measured width, since the two paints differ.
            x+=adv;
        }

        // Let the base class draw without the default text: its text area is clipped away, since
        // setting the text here would ask for another draw.
        canvas.save();
        canvas.clipRect(getCompoundPaddingLeft(), getCompoundPaddingTop(), getWidth() - getCompoundPaddingRight(),
                getHeight() - getCompoundPaddingBottom(), Region.Op.DIFFERENCE);
        super.onDraw(canvas);
        canvas.restore();
    }

}
