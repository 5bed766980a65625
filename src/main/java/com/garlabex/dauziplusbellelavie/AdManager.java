/*
 * Gives screens two static ad hooks that do nothing: loadContentAd leaves the container untouched,
 * even when it is null, and resetSession keeps no session state. The private constructor keeps the
 * class from being instantiated.
 */
package com.garlabex.dauziplusbellelavie;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Plain stand-in for the content-ad manager. No ad network is built in, so nothing is loaded and
 * the container is left as it is.
 */
final class AdManager
{
    private AdManager()
    {
    }

    /**
     * Would load a content ad into container. container comes from findViewById and may be null.
     */
    static void loadContentAd(Activity activity, LinearLayout container)
    {
        // no ad network: nothing to load
    }

    /**
     * Would mark the start of a new ad session.
     */
    static void resetSession()
    {
        // no ad network: no session to reset
    }
}
