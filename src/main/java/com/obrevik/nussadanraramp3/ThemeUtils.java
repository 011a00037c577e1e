/*
 * Reads theme values: resolveAttribute gives resource ids, and obtainStyledAttributes gives
 * colors, falling back to a given value (0 by default) when the theme leaves the attribute unset.
 */
package com.obrevik.nussadanraramp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads values from a context's theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id the theme gives attr, or 0 when unset. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute yields
        // the final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryColor(Context context) {
        return getAttributeColor(context, R.attr.colorPrimary);
    }

    public static int getSecondaryColor(Context context, int fallback) {
        return getColor(context, R.attr.colorAccent, fallback);
    }

    public static int getAttributeColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // The one-element array makes index 0 the requested attribute; the TypedArray must be
        // recycled, and the finally block does this even if getColor throws.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
