/*
 * Resolves theme attributes into resource ids and colours, building a separate theme from a style
 * id when asked.
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colours and resources from themes. Colours are -1 where the theme has none. */
public class ThemeUtils {
    /**
     * Returns 0 when the attribute is not present in the context's theme. References are followed
     * through, so the id is that of the final resource.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * Builds a fresh theme from the app's resources and applies the style with force true, so the
     * style's values replace any already set.
     */
    static Resources.Theme obtainTheme(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeId, true);
        return theme;
    }

    static int getPrimaryColor(Resources.Theme theme) {
        return themeColor(theme, android.R.attr.textColorPrimary, -1);
    }

    /**
     * The caller chooses the value returned when the theme has no secondary text colour.
     */
    static int getSecondaryColor(Resources.Theme theme, int fallback) {
        return themeColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    static int resolveColor(Context context, int attr) {
        return themeColor(context.getTheme(), attr, -1);
    }

    /**
     * Every colour getter funnels through this method. It reads one attribute from the theme,
     * returns fallback when the attribute is missing, and recycles the TypedArray even when
     * getColor throws.
     */
    private static int themeColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }
}
