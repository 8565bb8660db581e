/*
 * Lazily loads Roboto typefaces from the app's assets and caches each one in a static field after
 * the first request. Loading goes through one shared instance that holds the Context passed on its
 * first creation. Calling reset clears the cached fonts but keeps that instance.
 */
package me.everything.backstage.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;

public class BonzoTypeFace {

    private static Typeface medium;
    private static Typeface light;
    private static Typeface regular;
    private static Typeface black;

    private static BonzoTypeFace instance;
    private Context mContext;

    private BonzoTypeFace(Context ctx) {
        this.mContext = ctx;
    }

    /**
     * Later calls ignore their ctx, so fonts always load with the first Context given.
     */
    private static BonzoTypeFace getInstance(Context ctx) {

        if (instance == null) {
            instance = new BonzoTypeFace(ctx);
        }

        return instance;
    }

    /**
     * After this, the next getter call reloads its font from the asset file.
     */
    public static void reset() {
        medium = null;
        light = null;
        regular = null;
        black = null;
    }

    public static Typeface getLightTypeface(Context ctx) {
        if (light == null) {
            light = getInstance(ctx).getFont("Roboto-Light.ttf");
        }
        return light;
    }

    public static Typeface getMediumTypeface(Context ctx) {
        if (medium == null) {
            medium = getInstance(ctx).getFont("Roboto-Medium.ttf");
        }
        return medium;
    }

    private Typeface getFont(String fontName) {
        return Typeface.createFromAsset(mContext.getResources().getAssets(), fontName);
    }

    /**
     * The given flags are kept and both text flags are added, so a variant of 0 returns
     * ANTI_ALIAS_FLAG | LINEAR_TEXT_FLAG.
     */
    public static int getPaintFlags(int variant) {
        int flags = variant;
        flags |= Paint.ANTI_ALIAS_FLAG;
        flags |= Paint.LINEAR_TEXT_FLAG;

        return flags;
    }
}
