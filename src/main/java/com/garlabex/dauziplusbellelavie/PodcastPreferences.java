/*
 * Has only static members and a hidden constructor; getPlayerStyle ignores its context and always
 * returns STREAM, so every caller gets the same style.
 */
package com.garlabex.dauziplusbellelavie;

import android.content.Context;

/**
 * Player settings shared by the audio screens.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The player style to use; never null. STREAM is the default and the only style.
     */
    static PlayerStyle getPlayerStyle(final Context context) {
        return PlayerStyle.STREAM;
    }
}
