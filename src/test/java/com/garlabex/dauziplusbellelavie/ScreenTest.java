/*
 * Parameterized Robolectric tests that run once for each screen listed in screens(). Each entry
 * gives the class name, the action-bar title, whether the screen has a refreshable feed, and the
 * track titles it must list. start builds that activity by reflection, starts Phone's media server
 * for the expandable one, and waits until the list holds one row per expected track. close takes
 * the activity down after each test. The tests cover the title and tinting, the menu items and
 * their checks, the refresh spinner, releasing service bindings and the track-info dialog. Rows
 * are read by measuring and laying out the real RecyclerView.
 */
package com.garlabex.dauziplusbellelavie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Both screens: each starts and lists its tracks; the base (AndromoActivity)
 * gives it its title, content view and theme-coloured controls; the options menu and its refresh
 * spinner; the v7 track-info dialog.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest
{
    /** The Dark ActionBar overlay's (toolbar_theme) primary and secondary text colours. */
    private static final int ACTIVE = 0xFFFFFFFF;
    private static final int INACTIVE = 0xB3FFFFFF;

    /**
     * The name pattern labels each run with the screen's class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return Arrays.asList(new Object[][] {
            { "Audio624538", "Tones", false, new String[] { "Tone A", "Tone B" } },
            { "Audio624539", "Podcast and Radio", true, new String[] { "Tone C", "Episode 1", "Episode 2", "Stand-in Radio" } },
        });
    }

    private final String screen;
    private final String title;
    private final boolean expandable;
    private final String[] tracks;
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity activity;
    private RecyclerView list;

    public ScreenTest(String screen, String title, boolean expandable, String[] tracks)
    {
        this.screen = screen;
        this.title = title;
        this.expandable = expandable;
        this.tracks = tracks;
    }

    @Before
    public void start() throws Exception
    {
        Phone.install();
        if (expandable)
            Phone.startMediaServer();
        // The simple name is joined to this test's package; asSubclass fails at once if the class
        // is not an AndromoActivity.
        controller = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + screen)
                .asSubclass(AndromoActivity.class)).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.recycler);
        // The longer wait covers the expandable screen, which shows its rows only after the feed
        // is fetched.
        assertTrue("playlist shown", Phone.settle(30000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == tracks.length));
    }

    /** Closes the screen, so it stops listening to the playlist manager's broadcasts in later tests. */
    @After
    public void close()
    {
        // Also destroyed, not just stopped, so its receivers and bindings are released before the
        // next parameter runs.
        controller.pause().stop().destroy();
    }

    /** The screen starts and its list shows one row per track, titled in playlist order. */
    @Test
    public void startsAndListsItsTracks()
    {
        assertEquals(Arrays.asList(tracks), rowTitles());
    }

    /** A screen stopped before its services connect lets both bindings go, so its next start binds afresh. */
    @Test
    public void stopBeforeTheServicesConnectLetsTheBindingsGo()
    {
        // Counts the application's bound connections, then creates and starts a second instance
        // and stops it before the main looper runs. Its services therefore cannot have connected,
        // and an unchanged count means stop released both bindings.
        int bound = shadowOf(activity.getApplication()).getBoundServiceConnections().size();
        ActivityController<? extends AndromoActivity> early = Robolectric.buildActivity(activity.getClass()).create().start();
        early.stop();
        assertEquals(bound, shadowOf(activity.getApplication()).getBoundServiceConnections().size());
        // Destroyed here because the @After only closes the main controller.
        early.destroy();
    }

    /** The title in the action bar, the content view with the inflated controls, tinted from toolbar_theme. */
    @Test
    public void opensWithTitleContentAndThemeColouredControls()
    {
        assertEquals(title, activity.getSupportActionBar().getTitle().toString());
        assertNotNull(activity.findViewById(R.id.contentAdLayout));
        assertTrue("controls stub inflated", activity.findViewById(R.id.music_controls) instanceof LinearLayout);
        for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next })
            assertEquals(new PorterDuffColorFilter(ACTIVE, PorterDuff.Mode.SRC_IN), ((ImageView)activity.findViewById(id)).getColorFilter());
        // Shuffle off and repeat off: the mode indicators show the inactive shade.
        for (int id : new int[] { R.id.indicator_shuffle, R.id.indicator_repeat })
            assertEquals(new PorterDuffColorFilter(INACTIVE, PorterDuff.Mode.SRC_IN), ((ImageView)activity.findViewById(id)).getColorFilter());
        // The text views take the active colour directly rather than through a filter.
        for (int id : new int[] { R.id.track_title, R.id.time_current, R.id.time_total })
            assertEquals(ACTIVE, ((TextView)activity.findViewById(id)).getCurrentTextColor());
    }

    /**
     * The action bar's menu holds refresh (expandable screen only), go to current track,
     * shuffle, repeat and stop; modes chosen there are ticked when the menu is built again; refresh
     * shows the progress view while the playlist expands and drops it after.
     */
    @Test
    public void optionsMenuShowsItsActionsModesAndRefreshSpinner() throws Exception
    {
        Menu menu = actionBarMenu();
        for (int id : new int[] { R.id.goto_current_track, R.id.shuffle_mode, R.id.repeat_mode, R.id.stop })
            assertNotNull(menu.findItem(id));
        assertNull(menu.findItem(R.id.share));
        assertEquals(expandable, menu.findItem(R.id.refresh) != null);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());

        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        // Invalidating and then reading through actionBarMenu, which idles the looper, makes the
        // toolbar rebuild the menu and prepare it again.
        activity.supportInvalidateOptionsMenu();
        menu = actionBarMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());

        if (!expandable)
            return;
        final MenuItem refresh = menu.findItem(R.id.refresh);
        // The refresh spinner from the first expansion must be gone first; otherwise the check
        // after the click could not tell the two spinners apart.
        assertTrue("idle before refresh", Phone.settle(30000, () -> refresh.getActionView() == null));
        activity.onOptionsItemSelected(refresh);
        // Checked right after the call with no idling, so the spinner is set synchronously when
        // refresh is selected.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        assertTrue("spinner stops once expanded", Phone.settle(30000, () -> refresh.getActionView() == null));
        // After a second expansion, the same four titles remain in the same order.
        assertEquals(Arrays.asList(tracks), rowTitles());
    }

    /** A row's "Track info" opens the v7 AlertDialog with its title and the track's; OK closes it. */
    @Test
    public void trackInfoDialogOpensWithTitleAndClosesWithItsButton() throws Exception
    {
        MenuItem info = PlayerScreens.menuEntry(activity, rows().get(0), 6);
        assertNotNull("Track info in the row's context menu", info);
        // The dialog may open only after posted work runs, so its appearance is polled.
        activity.onContextItemSelected(info);
        assertTrue("info dialog shown", Phone.settle(30000,
                () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        final AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.audio_context_menu_track_info),
                ((TextView)dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(tracks[0], ((TextView)dialog.findViewById(R.id.title_text)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the dismissal that the button click posted before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // State saved after closing must not set ShowingTrackInfo; otherwise a recreated activity
        // would open the dialog again.
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        assertFalse("not reopened on a restart", state.getBoolean("ShowingTrackInfo"));
    }

    /** The action bar's menu as the app built it (onCreateOptionsMenu, then onPrepareOptionsMenu). */
    private Menu actionBarMenu()
    {
        // Lets posted menu work run, including the rebuild that supportInvalidateOptionsMenu asks
        // for, before the toolbar's menu is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((Toolbar)activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private List<View> rows()
    {
        // Measured and laid out at 360 by 2000 so the RecyclerView creates its child rows; only
        // laid-out children are returned, so the height must fit every track.
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 2000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(list.getChildAt(i));
        return rows;
    }

    private List<String> rowTitles()
    {
        List<String> titles = new ArrayList<>();
        for (View row : rows())
            titles.add(((TextView)row.findViewById(R.id.row_title)).getText().toString());
        return titles;
    }
}
