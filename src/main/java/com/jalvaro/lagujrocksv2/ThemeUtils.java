package com.jalvaro.lagujrocksv2;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.widget.Toolbar;

public class ThemeUtils
{
    /** The resource a theme attribute points at, or 0 when the theme does not set it. */
    public static int resolveResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** A toolbar styled by the given theme, to read its colours from. */
    public static Toolbar inflateToolbar(Context context, int themeId)
    {
        return new Toolbar(new ContextThemeWrapper(context, themeId));
    }

    public static int getTextColor(Toolbar toolbar)
    {
        return resolveColor(toolbar.getContext(), android.R.attr.textColorPrimary);
    }

    /** The toolbar's icon tint, or fallback when its theme has none. */
    public static int getTintColor(Toolbar toolbar, int fallback)
    {
        return resolveColor(toolbar.getContext(), android.R.attr.colorControlNormal, fallback);
    }

    /** The colour a theme attribute gives, or -1 when it gives none. */
    public static int resolveColor(Context context, int attr)
    {
        return resolveColor(context, attr, -1);
    }

    private static int resolveColor(Context context, int attr, int fallback)
    {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, fallback);
        }
        finally {
            array.recycle();
        }
    }
}
