/*
 * Base class of the player tests: it drives the real activities the way a user does and reads back
 * both the views and the AudioService they bind. setUp() boots a fresh Phone and takes its single
 * AudioService. open() starts a screen and settles until its list shows a row and the service has
 * a playlist. Every user action ends with step(), so the service intents it caused are delivered.
 * The await helpers poll through Phone.settle for up to 5 s, while idle() advances only the looper
 * clock that playback time follows.
 */
package com.garlabex.dauziplusbellelavie;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

/** The screens as a user works them, and the one AudioService they bind (test helper of the player tests). */
abstract class PlayerScreens
{
    /**
     * Asset folder of Audio624538's tones; assetSource() joins it with a file name.
     */
    static final String TONES = "Audio624538/playlist_1072310_612866_624538/";
    Activity screen;
    AudioService service;

    @Before
    public void setUp()
    {
        Phone.install();
        // This is the same instance the screens get a binder to, since Phone keeps one controller
        // per class.
        service = Phone.service(AudioService.class);
    }

    <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) throws Exception
    {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screen = controller.get();
        // Allows up to 10 s, since the list and the service's playlist may only appear after
        // several looper passes and service deliveries.
        assertTrue(Phone.settle(10000, () -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0
                && row(0) != null && service.getPlaylist() != null));
        return controller;
    }

    RecyclerView list()
    {
        return screen.findViewById(R.id.recycler);
    }

    View row(int position)
    {
        RecyclerView list = list();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Returns null when no holder is bound at that position.
        return holder != null ? holder.itemView : null;
    }

    void tapRow(int position) throws Exception
    {
        assertTrue(row(position).performClick());
        step();
    }

    void click(int id) throws Exception
    {
        assertTrue(view(id).performClick());
        step();
    }

    /** The row's entry of that group, from the context menu the row builds. */
    MenuItem rowEntry(int position, int group)
    {
        return menuEntry(screen, row(position), group);
    }

    /** The entry of that group in the context menu the row builds on screen, or null when the menu lacks it. */
    static MenuItem menuEntry(Activity screen, View row, int group)
    {
        // Builds a fresh menu on every call, so entries from earlier calls never leak in. The
        // first item of the group wins, and null means the row did not offer that entry.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        return null;
    }

    void select(MenuItem item) throws Exception
    {
        assertNotNull(item);
        // True means the screen handled the item; the test fails otherwise.
        assertTrue(screen.onContextItemSelected(item));
        step();
    }

    /** Picks an item of the screen's options menu. */
    void option(int id) throws Exception
    {
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertTrue(screen.onOptionsItemSelected(menu.findItem(id)));
        step();
    }

    void drag(SeekBar bar, float fraction)
    {
        // x lies that fraction of the way along the track inside the padding; for example, width
        // 300, paddings 10 and fraction 2/3 give 10 + 280 × 2/3 ≈ 196.7.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 20 ms after the down at the same point. The looper then idles so posted
        // callbacks run, but no services are delivered.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void await(final AudioService.PlayState state) throws Exception
    {
        assertTrue("waiting for " + state + ", is " + service.getPlayState(),
                Phone.settle(5000, () -> service.getPlayState() == state));
    }

    void awaitPlaying(final String title) throws Exception
    {
        assertTrue("waiting for " + title + ", is " + service.getNowPlayingText() + " " + service.getPlayState(),
                Phone.settle(5000, () -> service.isPlaying() && title.equals(service.getNowPlayingText())));
    }

    /** Runs the main looper and delivers the services the screen started, once. */
    static void step() throws Exception
    {
        // Millis 0 with a done that is always true gives exactly one settle pass.
        Phone.settle(0, () -> true);
    }

    static void idle(long millis)
    {
        // Moves the main looper clock forward and runs what comes due; services started meanwhile
        // wait for the next settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    View view(int id)
    {
        return screen.findViewById(id);
    }

    SeekBar seekBar()
    {
        return (SeekBar)view(R.id.seekbar);
    }

    String rowText(int position, int id)
    {
        return ((TextView)row(position).findViewById(id)).getText().toString();
    }

    String text(int id)
    {
        return ((TextView)view(id)).getText().toString();
    }

    static DataSource assetSource(String path) throws IOException
    {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(path);
        // The DataSource key comes from the descriptor transform Phone.install() set, giving the
        // same "asset@offset" string the player's own open produces; the key stays usable after
        // the descriptor is closed.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        return source;
    }
}
