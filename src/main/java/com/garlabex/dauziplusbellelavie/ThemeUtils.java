/*
 * Looks up theme attributes for views. Colors go through resolveColor, which reads one attribute
 * with obtainStyledAttributes and falls back to a caller-given color on a null context or a value
 * that is not a color; resource ids go through resolveAttribute. createThemeContext wraps a
 * context in a theme that the color getters can then read, so callers wrap first and resolve
 * second.
 */
package com.garlabex.dauziplusbellelavie;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and resource ids from the current theme.
 */
final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * Returns the color the theme gives attr, from color data or a color resource, or 0 when it
     * does not resolve.
     */
    static int getAttrColor(Context context, int attr)
    {
        return resolveColor(context, attr, 0);
    }

    /**
     * Returns the resource id the theme gives attr, for example a style, or 0 when it does not
     * resolve.
     */
    static int getAttrResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // With resolveRefs true the lookup follows references, so resourceId is the final
        // resource; a null context or an unresolved attribute gives 0.
        if (context != null && context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        return 0;
    }

    /**
     * Wraps context in the theme themeResId, for example the toolbar theme.
     */
    static Context createThemeContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text color of the themed context (android:textColorPrimary), black when it does
     * not resolve.
     */
    static int getForegroundColor(Context themed)
    {
        return resolveColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The secondary text color of the themed context (android:textColorSecondary), or
     * fallbackColor when it does not resolve.
     */
    static int getSecondaryColor(Context themed, int fallbackColor)
    {
        return resolveColor(themed, android.R.attr.textColorSecondary, fallbackColor);
    }

    /**
     * Resolves attr to a color. A color state list gives its default color.
     */
    private static int resolveColor(Context context, int attr, int fallbackColor)
    {
        if (context == null)
            return fallbackColor;
        // The attribute array has one element, so index 0 in getColor below is attr itself.
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        try
        {
            return array.getColor(0, fallbackColor);
        }
        catch (RuntimeException e)
        {
            // Not a color (for example an unresolved attribute or a missing resource).
            return fallbackColor;
        }
        finally
        {
            // Runs on every path, including the fallback returns, so each TypedArray is recycled
            // exactly once.
            array.recycle();
        }
    }
}
