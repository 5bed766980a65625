/*
 * Supplies the source id and display name behind the "Listening to ..." fallback text: the default
 * id is always 0, and getName ignores the id, taking the application's label or, when that label
 * is empty, its package name.
 */
package com.garlabex.dauziplusbellelavie;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Names the source a screen shares from, for the "Listening to ..." text used when a track has no
 * title of its own. The app is the only source, so every id names the app.
 */
final class SourceInfo
{
    private SourceInfo()
    {
    }

    /**
     * Returns the id a screen uses when it has none yet: 0, the app itself.
     */
    static int getDefaultId(Context context)
    {
        return 0;
    }

    /**
     * Returns the display name of source id. Never null: the app label, else the package name.
     */
    static String getName(Context context, int id)
    {
        if (context == null)
            return "";
        ApplicationInfo info = context.getApplicationInfo();
        // A missing ApplicationInfo leaves label null, so control falls through to the package
        // name as well.
        CharSequence label = info != null ? info.loadLabel(context.getPackageManager()) : null;
        if (label != null && label.length() > 0)
            return label.toString();
        return context.getPackageName();
    }
}
