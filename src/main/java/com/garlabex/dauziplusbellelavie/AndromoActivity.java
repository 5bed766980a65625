/*
 * Lifecycle base for the app's screens. onCreate calls super, then the subclass's
 * setContentLayout, then hands the application context to NetworkUtils. onResume asks
 * shouldShowAds each time and calls refreshAdLayout when it answers true. Subclasses supply the
 * abstract title, type, screen-list and layout hooks and may override the toolbar, menu and ad
 * hooks. The nested AdHelper decides from an ad network name and an activity whether ads may be
 * shown.
 */
package com.garlabex.dauziplusbellelavie;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/********************************************************************
 *
 * Base of the app's screens. It sets the content view, keeps the
 * application context for the network checks, and gives the
 * subclasses the hooks for the title, the toolbar colors, the
 * options menu and the ad layout.
 *
 * AppCompat is needed: the screens use the v7 AlertDialog and
 * onRetainCustomNonConfigurationInstance.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Says whether a screen shows ads for the given ad network. This is a plain stand-in (no ad
     * network): "none" and null never show ads. One instance is shared by all screens of a class,
     * as the subclasses hold it in a static field.
     */
    public static class AdHelper
    {
        public AdHelper()
        {
            super();
        }

        /**
         * Returns true when ads should be shown for adNetwork on activity. False for "none" or
         * null, and for a missing or finishing activity.
         */
        public boolean shouldShow(Activity activity, String adNetwork)
        {
            // The name is trimmed and compared without case, so " None " and "NONE" also turn ads
            // off.
            if (adNetwork == null || "none".equalsIgnoreCase(adNetwork.trim()))
                return false;
            // Any other name, even one nothing recognises, allows ads while the activity exists
            // and is not finishing.
            return activity != null && !activity.isFinishing();
        }
    }

    /**
     * The fully qualified class names of the app's screens.
     */
    public abstract String[] getActivityClasses();

    /**
     * The kind of screen, for example "Audio".
     */
    protected abstract String getActivityType();

    /**
     * The screen's title.
     */
    protected abstract String getActivityTitle();

    /**
     * True when this screen shows ads; asked on every resume.
     */
    protected abstract boolean shouldShowAds();

    /**
     * Sets the content view. Called from onCreate, so the views exist when the subclass's onCreate
     * goes on after super.onCreate.
     */
    protected abstract void setContentLayout();

    /**
     * Creates this activity: the content view first, then the application context for
     * NetworkUtils, whose checks take no Context.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // super.onCreate runs first so that AppCompat's delegate and theme are in place before
        // setContentLayout sets the view.
        super.onCreate(savedInstanceState);
        setContentLayout();
        // The application context outlives this activity, so it stays valid for NetworkUtils after
        // the screen is destroyed. Every screen's onCreate calls init again.
        NetworkUtils.init(getApplicationContext());
    }

    /**
     * Refreshes the ad layout when this screen shows ads.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        // The answer is asked on each resume, not once, so a subclass can change it between
        // resumes.
        if (shouldShowAds())
            refreshAdLayout();
    }

    /**
     * Sets the screen's title; AppCompat passes it on to the action bar.
     */
    protected void setActivityTitle(int titleResId)
    {
        setTitle(titleResId);
    }

    /**
     * Colors the toolbar area. -1 means "no value" in both arguments. The base has nothing to
     * color; subclasses that own a bar override this. Only call it after the subclass's onCreate
     * has returned, since the override may look up views that onCreate inflates.
     */
    protected void setToolbarColors(int backgroundColor, int foregroundColor)
    {
    }

    /**
     * Finishes the options menu once the subclass has inflated its items. The base adds no items of
     * its own. It returns the Activity's answer, true, so the menu is shown.
     */
    protected boolean buildOptionsMenu(MenuInflater inflater, Menu menu)
    {
        // super goes straight to AppCompatActivity's onCreateOptionsMenu and bypasses this class's
        // subclasses. A subclass's onCreateOptionsMenu can therefore call buildOptionsMenu without
        // recursing into itself.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Reloads the ads of this screen. The base has no ad layout; subclasses call super first and
     * then fill their own container.
     */
    public void refreshAdLayout()
    {
    }
}
