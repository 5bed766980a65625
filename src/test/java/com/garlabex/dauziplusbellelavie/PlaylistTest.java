/*
 * Robolectric tests that drive the two audio screens and the Audio624539 playlist manager end to
 * end. Each test builds a screen and waits with Phone.settle until its RecyclerView rows, or the
 * status that readStatus returns, reach the expected state. It then reads back the rows, the
 * refresh item's action view and the saved playlist file. The network helper starts an HttpServer
 * that answers the podcast feed and installs a default ProxySelector that routes every port-8080
 * request to it. tearDown restores the original selector and stops that server. writeFile
 * backdates a saved file, which decides whether the screen loads it or fetches the feed again.
 */
package com.garlabex.dauziplusbellelavie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The playlists as the screens and the playlist managers build, show, change and keep them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * Name of the file in the app's private storage (getFileStreamPath) that writeFile, readFile
     * and the save checks share.
     */
    static final String FILE = "Audio624539_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before any test replaces the JVM-wide default, so
     * tearDown can put it back; otherwise later tests would keep sending port-8080 traffic to a
     * stopped server.
     */
    private final ProxySelector directProxies = ProxySelector.getDefault();
    /**
     * Set only by the one-argument network helper; it stays null in tests that serve no feed,
     * which is why tearDown checks it.
     */
    private HttpServer network;

    @Before
    public void setUp()
    {
        Phone.install();
    }

    @After
    public void tearDown()
    {
        ProxySelector.setDefault(directProxies);
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        if (network != null)
            network.stop(0);
    }

    @Test
    public void assetScreenShowsItsTrackArrays() throws Exception
    {
        // Audio624538 is built from resource arrays alone, so its rows are read right after setup
        // without settling.
        Audio624538 screen = Robolectric.buildActivity(Audio624538.class).setup().get();
        // Each row is "title|description|status"; the trailing "|" means neither row shows a
        // status.
        assertEquals("[Tone A|A short low tone (440 Hz).|, Tone B|A short high tone (660 Hz).|]", rows(screen).toString());
        // No refresh item: this screen has no feed to expand.
        assertNull(refreshItem(screen));
    }

    @Test
    public void savedPlaylistYoungerThanADayIsLoaded() throws Exception
    {
        // 23 hours is just under a day, so the saved file counts as fresh. No server is started,
        // so the three rows can only come from the file, with the feed entry still unexpanded as
        // row 1.
        writeFile(unexpanded624539(), 23 * 3600000L);
        final Audio624539 screen = Robolectric.buildActivity(Audio624539.class).setup().get();
        assertTrue(Phone.settle(20000, () -> rows(screen).size() == 3));
        assertEquals("Tone C", rows(screen).get(0).split("\\|")[0]);
        assertEquals("Stand-in Podcast", rows(screen).get(1).split("\\|")[0]);
    }

    @Test
    public void olderPlaylistIsExpandedShownAndSaved() throws Exception
    {
        // 25 hours is past a day, so the screen fetches the feed again; the proxy answers with the
        // bytes of stubs/media/podcast.xml.
        writeFile(unexpanded624539(), 25 * 3600000L);
        network(() -> Files.readAllBytes(new File("stubs/media/podcast.xml").toPath()));
        final Audio624539 screen = Robolectric.buildActivity(Audio624539.class).setup().get();
        // Both conditions are polled together, because the rows can appear before the file is
        // written.
        assertTrue(Phone.settle(20000, () -> status() == PlaylistStatus.SAVED && rows(screen).size() == 4));
        assertEquals("[Tone C, Episode 1, Episode 2, Stand-in Radio]", titles(rows(screen)));
        // The saved file keeps the local tone as a bare name and the feed's two episodes plus the
        // stream as full URLs, in row order.
        assertEquals("[tone_c.ogg, http://localhost:8080/media/episode_1.ogg, http://localhost:8080/media/episode_2.ogg, "
                + "http://localhost:8080/stream]", readFile().files.toString());
        // A null action view means the refresh spinner has been taken down.
        assertNull(MenuItemCompat.getActionView(refreshItem(screen)));
    }

    @Test
    public void feedThatCannotBeFetchedStopsTheSpinner() throws Exception
    {
        // Two latches hold the server thread inside the answer: asked tells the test that the
        // request arrived, and answer releases it. Returning null then makes the server reply 503.
        // The 20 s bound keeps the server thread from waiting forever if the test fails first.
        final CountDownLatch asked = new CountDownLatch(1);
        final CountDownLatch answer = new CountDownLatch(1);
        network(() -> {
            asked.countDown();
            answer.await(20, TimeUnit.SECONDS);
            return null;
        });
        final Audio624539 screen = Robolectric.buildActivity(Audio624539.class).setup().get();
        assertTrue(Phone.settle(20000, () -> asked.getCount() == 0));
        // While the request is held, the refresh item carries an action view, the spinner.
        assertNotNull(MenuItemCompat.getActionView(refreshItem(screen)));
        answer.countDown();
        assertTrue(Phone.settle(20000, () -> MenuItemCompat.getActionView(refreshItem(screen)) == null));
        // A 503 leaves the manager in ERROR_EXPANDING with no rows at all, not even the tracks
        // outside the feed.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals(0, rows(screen).size());
    }

    @Test
    public void refreshExpandsAgainAndStopSaves() throws Exception
    {
        // A one-element array, because the lambda can only capture effectively final locals;
        // replacing episodes[0] changes what the next fetch receives.
        final String[] episodes = { "<item><title>Old</title><enclosure url='http://localhost:8080/old.ogg'/></item>" };
        network(() -> ("<rss><channel>" + episodes[0] + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
        ActivityController<Audio624539> controller = Robolectric.buildActivity(Audio624539.class).setup();
        final Audio624539 screen = controller.get();
        // Three rows: Tone C, Old and the radio entry.
        assertTrue(Phone.settle(20000, () -> status() == PlaylistStatus.SAVED && rows(screen).size() == 3));
        episodes[0] = "<item><title>New 1</title><enclosure url='http://localhost:8080/1.ogg'/></item>"
                + "<item><title>New 2</title><enclosure url='http://localhost:8080/2.ogg'/></item>";
        // Refresh fetches the feed again, so the two new episodes replace Old and the list grows
        // to four.
        screen.onOptionsItemSelected(refreshItem(screen));
        assertTrue(Phone.settle(20000, () -> status() == PlaylistStatus.SAVED && rows(screen).size() == 4));
        assertEquals("[Tone C, New 1, New 2, Stand-in Radio]", titles(rows(screen)));
        // Index 2 of the saved file is the second episode: 0 Tone C, 1 New 1, 2 New 2.
        assertEquals("New 2", readFile().getItem(2).title);

        // The file is deleted first, so its return after pause and stop proves that stopping the
        // screen saves the playlist; the wait covers a save that happens later.
        assertTrue(app.getFileStreamPath(FILE).delete());
        controller.pause().stop();
        assertTrue(Phone.settle(20000, () -> app.getFileStreamPath(FILE).exists() && status() == PlaylistStatus.SAVED));
        assertEquals("New 1", readFile().getItem(1).title);
    }

    @Test
    public void shuffleAndRepeatChangeThePlaylistShowAndLastAcrossRestarts() throws Exception
    {
        Audio624538 screen = Robolectric.buildActivity(Audio624538.class).setup().get();
        // A click on the indicator turns shuffle on; the menu items set a mode directly instead of
        // toggling it.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertModes(screen, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_off));
        assertModes(screen, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // Three clicks on the repeat indicator cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertModes(screen, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertModes(screen, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertModes(screen, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_single));
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on));
        assertModes(screen, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK);

        Phone.install(); // a new process: only the settings are left
        assertModes(Robolectric.buildActivity(Audio624538.class).setup().get(),
                Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK);
    }

    @Test
    public void nextAndPreviousMoveTheListWhenThePlayerHasAnother() throws Exception
    {
        // A playlist built from Audio624539's arrays is handed to the service before Audio624538
        // opens, so the player holds a different list than the screen's.
        Playlist.Builder other = new Playlist.Builder(app).addTracks(app, R.array.Audio624539_track_files,
                R.array.Audio624539_track_titles, R.array.Audio624539_track_descriptions, R.array.Audio624539_track_types);
        other.id = Audio624539.class.getName();
        Phone.service(AudioService.class).setPlaylist(other.build());
        Audio624538 screen = Robolectric.buildActivity(Audio624538.class).setup().get();
        String current = app.getString(R.string.audio_row_current);
        List<Integer> shown = new ArrayList<>();
        for (int button : new int[] { R.id.next, R.id.next, R.id.next, R.id.prev })
        {
            screen.findViewById(button).performClick();
            List<String> rows = rows(screen);
            // Records which row carries the current label: 0, 1, or -1 if neither of the first two
            // does.
            shown.add(rows.get(0).endsWith("|" + current) ? 0 : rows.get(1).endsWith("|" + current) ? 1 : -1);
        }
        // Next marks row 0, then row 1; the third next leaves the mark on row 1, and prev brings
        // it back to row 0.
        assertEquals("[0, 1, 1, 0]", shown.toString());
        // The service still holds the other playlist, with no current track (-1), so the buttons
        // moved only the screen's list.
        assertEquals(Audio624539.class.getName(), Phone.service(AudioService.class).getPlaylist().id);
        assertEquals(-1, Phone.service(AudioService.class).getPlaylist().getCurrentIndex());
    }

    /** The modes as the service's playlist, both indicators, the menu's checks and the settings show them. */
    private static void assertModes(Audio624538 screen, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat)
    {
        Playlist playlist = Phone.service(AudioService.class).getPlaylist();
        assertEquals(shuffle, playlist.shuffleMode);
        assertEquals(repeat, playlist.repeatMode);
        // The screen's private colour fields are read by reflection, so the expected filters use
        // the colours the screen actually resolved.
        int active = ReflectionHelpers.getField(screen, "activeColor");
        int inactive = ReflectionHelpers.getField(screen, "inactiveColor");
        ImageView shuffleView = screen.findViewById(R.id.indicator_shuffle);
        assertEquals(new PorterDuffColorFilter(shuffle == Playlist.ShuffleMode.SHUFFLE ? active : inactive,
                PorterDuff.Mode.SRC_IN), shuffleView.getColorFilter());
        ImageView repeatView = screen.findViewById(R.id.indicator_repeat);
        // The repeat indicator is active for both ONE_TRACK and ALL_TRACKS; only its drawable,
        // checked next, tells the two apart.
        assertEquals(new PorterDuffColorFilter(repeat == Playlist.RepeatMode.OFF ? inactive : active,
                PorterDuff.Mode.SRC_IN), repeatView.getColorFilter());
        assertEquals(repeat == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp,
                shadowOf(repeatView.getDrawable()).getCreatedFromResId());
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Called explicitly so the checks reflect the current modes rather than the state when the
        // menu was first built.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(shuffle == Playlist.ShuffleMode.SHUFFLE ? R.id.shuffle_mode_on : R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(repeat == Playlist.RepeatMode.OFF ? R.id.repeat_mode_off
                : repeat == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single : R.id.repeat_mode_all).isChecked());
    }

    /** Each row as "title|description|status". */
    static List<String> rows(Activity screen)
    {
        // Binds each position into a fresh ViewHolder instead of reading laid-out children, so
        // every item is read even though the list was never measured; with no adapter, the result
        // is an empty list.
        RecyclerView list = screen.findViewById(R.id.recycler);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++)
        {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(text(holder.itemView, R.id.row_title) + "|" + text(holder.itemView, R.id.row_description) + "|"
                    + text(holder.itemView, R.id.row_status));
        }
        return rows;
    }

    private static String text(android.view.View row, int id)
    {
        TextView view = row.findViewById(id);
        // A hidden view counts as "", which is why rows without a status end in "|".
        return view.getVisibility() == android.view.View.VISIBLE ? view.getText().toString() : "";
    }

    private static String titles(List<String> rows)
    {
        List<String> titles = new ArrayList<>();
        for (String row : rows)
            titles.add(row.split("\\|")[0]);
        return titles.toString();
    }

    private static android.view.MenuItem refreshItem(Activity screen)
    {
        return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    }

    private PlaylistStatus status()
    {
        return Audio624539_PlaylistManager.readStatus(app);
    }

    /** Audio624539's arrays as they stand, the feed not expanded. */
    static Playlist unexpanded624539()
    {
        Application app = RuntimeEnvironment.getApplication();
        // Built the way the screen builds it from its arrays, without fetching the feed, so the
        // feed entry stays a single track.
        Playlist.Builder builder = new Playlist.Builder(app).addTracks(app, R.array.Audio624539_track_files,
                R.array.Audio624539_track_titles, R.array.Audio624539_track_descriptions, R.array.Audio624539_track_types);
        builder.id = Audio624539.class.getName();
        builder.assetPath = "Audio624539/playlist_1072310_612866_624539";
        return builder.build();
    }

    /** Saves the playlist as Audio624539's file, dated ageMillis back. */
    static void writeFile(Playlist playlist, long ageMillis) throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // Written through PlaylistFile so the JSON has the format the manager reads. Only
        // savedAtMillis is then rewritten; for example, ageMillis of 25 * 3600000 puts it 25 hours
        // before now.
        new Playlist.PlaylistFile(playlist).write(app, FILE);
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("savedAtMillis", System.currentTimeMillis() - ageMillis);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Playlist readFile() throws IOException
    {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(app, FILE);
        // Converts the file back into a Playlist, so tests compare files and titles the way the
        // app loads them.
        return file.toPlaylist(app);
    }

    private void network(java.util.concurrent.Callable<byte[]> answer) throws IOException
    {
        // Proxied HTTP requests carry the absolute URL, so this full string is what the server
        // sees as the request URI.
        network = network(answer, "http://localhost:8080/podcast.xml");
    }

    /**
     * Stands in for the network the phone reaches localhost:8080 through: a proxy of the test's own on 127.0.0.1
     * that answers the feed with the bytes answer gives (null: 503) and nothing else. The caller stops it and restores
     * the ProxySelector.
     */
    static HttpServer network(final java.util.concurrent.Callable<byte[]> answer, final String feed) throws IOException
    {
        // Port 0 lets the system pick a free port; that address is what the ProxySelector below
        // points at.
        HttpServer network = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        network.createContext("/", exchange -> {
            try
            {
                // Only the exact feed URI gets answer's bytes; any other request gets an empty
                // body.
                byte[] body = exchange.getRequestURI().toString().equals(feed) ? answer.call() : new byte[0];
                // null gives 503 with -1 (no body); a non-empty body gives 200 with its length; an
                // empty body gives 404.
                exchange.sendResponseHeaders(body == null ? 503 : body.length > 0 ? 200 : 404, body == null ? -1 : body.length);
                if (body != null)
                    exchange.getResponseBody().write(body);
            } catch (Exception e)
            {
                // An exception thrown by answer, such as an interrupted await, turns into a 500
                // reply.
                exchange.sendResponseHeaders(500, -1);
            } finally
            {
                // Closing in finally ends the exchange on every path, so the client never waits on
                // an open response.
                exchange.close();
            }
        });
        // A cached pool keeps a held answer, as in the latch test, from blocking other requests.
        network.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        network.start();
        final SocketAddress address = network.getAddress();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri)
            {
                // Only port 8080 goes through the proxy; every other URI connects directly.
                return Collections.singletonList(uri.getPort() == 8080 ? new Proxy(Proxy.Type.HTTP, address) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe)
            {
            }
        });
        return network;
    }
}
