/*
 * Robolectric tests of two view helpers: the community button must draw the "g" of "g+" as its own
 * red text event in the Catull font without asking for another draw or changing its text, and
 * BonzoTypeFace must return its typefaces and add anti-alias and linear-text flags to paint flags.
 */
package me.everything.backstage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import me.everything.backstage.views.BonzoTypeFace;
import me.everything.backstage.views.buttons.GPlusCommunityButton;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowTypeface;

public class ViewsTest extends AppTest {

    @Test
    public void gPlusButtonDrawsGPlusInRedAndKeepsItsTextWithoutAskingForAnotherDraw() {
        loggedIn(true);
        GPlusCommunityButton button = startScreen().findViewById(R.id.btn_go_to_community);
        String label = button.getText().toString();
        Canvas canvas = new Canvas(Bitmap.createBitmap(600, 100, Bitmap.Config.ARGB_8888));
        // Clearing the flag first means wasInvalidated below reflects only what draw() itself did,
        // so a draw that calls invalidate would fail the test.
        shadowOf(button).clearWasInvalidated();
        button.draw(canvas);
        assertFalse(shadowOf(button).wasInvalidated());

        ShadowCanvas drawn = shadowOf(canvas);
        // The label's character index is used as the draw-event index, so this relies on one
        // drawText event per character: with "g+" at index 5, event 5 must be the lone "g".
        int g = label.indexOf("g+");
        assertEquals("g", drawn.getDrawnTextEvent(g).text);
        assertEquals(Color.RED, drawn.getDrawnTextEvent(g).paint.getColor());
        ShadowTypeface catull = Shadow.extract(drawn.getDrawnTextEvent(g).paint.getTypeface());
        assertEquals("Catull.ttf", catull.getFontDescription().getFamilyName());
        // Event 0 comes before "g+", so text outside it must keep the button's own paint colour.
        assertEquals(button.getPaint().getColor(), drawn.getDrawnTextEvent(0).paint.getColor());
        assertEquals(label, button.getText().toString());
    }

    @Test
    public void typefacesLoadFromAssetsAndPaintFlagsAddAntiAliasAndLinearText() {
        BonzoTypeFace.reset();
        assertNotNull(BonzoTypeFace.getLightTypeface(app));
        assertNotNull(BonzoTypeFace.getMediumTypeface(app));
        // Passing 0 shows that exactly these two flags are added and nothing else.
        assertEquals(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG, BonzoTypeFace.getPaintFlags(0));
    }
}
