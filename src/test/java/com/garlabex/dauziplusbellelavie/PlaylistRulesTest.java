/*
 * Checks the playlist machinery below the screens: the saved playlist file and its age check,
 * expanding a podcast feed into episodes, handing expanded lists to the player, cancelling an
 * expansion or load, and parsing track types. setUp() boots Phone and listens on the local
 * broadcast manager for the Audio624539 manager's four broadcasts, recording each as "NAME STATUS"
 * in heard. load() sends a LOAD intent and returns the first answer. expand() runs
 * Playlist.PlaylistExpander directly on the Audio624539 arrays with a chosen feed URL. The
 * manager-level tests start the manager services and settle until a broadcast or a playlist swap
 * shows up.
 */
package com.garlabex.dauziplusbellelavie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The rules the playlists rest on: the playlist file, its age check, feed expansion, cancelling, track types. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest
{
    /**
     * Prefix of the Audio624539 manager's actions and broadcasts; actions append "action." and
     * broadcasts append "broadcast.".
     */
    private static final String MANAGER = "com.garlabex.dauziplusbellelavie.Audio624539.PlaylistManager.";
    /**
     * Prefix of every extra key the managers read and send, for example EXTRA + "STATUS".
     */
    private static final String EXTRA = "com.garlabex.dauziplusbellelavie.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Answers recorded by the receiver, in arrival order.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp()
    {
        Phone.install();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR" })
            filter.addAction(MANAGER + "broadcast." + b);
        // A filter must list every category an intent carries to match it, so broadcasts sent with
        // CATEGORY_DEFAULT would not match without this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // MANAGER.length() + 10 skips the prefix and "broadcast." (10 characters). For
                // example, MANAGER + "broadcast.ERROR" with status CANCELLED_EXPANDING is recorded
                // as "ERROR CANCELLED_EXPANDING", and a missing status shows as "null".
                heard.add(intent.getAction().substring(MANAGER.length() + 10) + " " + intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
    }

    @Test
    public void fileRoundTripAndAgeCheck() throws Exception
    {
        Playlist playlist = PlaylistTest.unexpanded624539();
        playlist.setCurrentIndex(2);
        long before = System.currentTimeMillis();
        Playlist.PlaylistFile written = new Playlist.PlaylistFile(playlist);
        written.write(app, PlaylistTest.FILE);
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(app, PlaylistTest.FILE);
        Playlist read = file.toPlaylist(app);
        assertTrue(read.isEqualTo(playlist));
        assertEquals(playlist.audioFolder, read.audioFolder);
        // The stamp is no earlier than the start of the test, and the read copy carries the
        // writer's value.
        assertTrue(file.savedAtMillis >= before && file.savedAtMillis == written.savedAtMillis);

        PlaylistTest.writeFile(playlist, -3600000L);
        // Under a one-day limit, the file written with offset -3600000 is answered STALE. With a
        // limit of 0, the file written with a 30-day offset loads and becomes the manager's
        // current playlist.
        assertEquals("PLAYLIST_NOT_LOADED STALE", load(86400000L));
        PlaylistTest.writeFile(playlist, 30 * 86400000L);
        assertEquals("PLAYLIST_LOADED null", load(0L));
        assertTrue(Audio624539_PlaylistManager.getCurrentPlaylist().isEqualTo(playlist));
        // JSON cut off after its first key cannot be parsed and gives ERROR_LOADING; a deleted
        // file gives NOT_FOUND.
        java.nio.file.Files.write(app.getFileStreamPath(PlaylistTest.FILE).toPath(), "{\"id\":".getBytes(StandardCharsets.UTF_8));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", load(86400000L));
        assertTrue(app.deleteFile(PlaylistTest.FILE));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", load(86400000L));
    }

    @Test
    public void feedFromOwnServerBecomesItsEpisodes() throws Exception
    {
        // Each item tests one feed rule: <title> wins over itunes:title, CDATA markup is kept as
        // text, an item without an enclosure is dropped, element order does not matter, and a
        // missing description ends up empty.
        final String feed = "<?xml version='1.0' encoding='UTF-8'?>"
                + "<rss version='2.0' xmlns:itunes='http://www.itunes.com/dtds/podcast-1.0.dtd'><channel><title>Channel</title>"
                + "<item><title>One</title><itunes:title>Not this</itunes:title>"
                + "<description><![CDATA[<b>first</b> one]]></description><enclosure url='media/one.ogg' type='audio/ogg'/></item>"
                + "<item><title>No audio</title><description>text only</description></item>"
                + "<item><enclosure url='http://127.0.0.1:9/two.ogg'/><title>Two</title></item>"
                + "</channel></rss>";
        // Port 0 lets the system pick a free port, which is read back into host.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only /feeds/podcast.xml serves the feed; /gone.xml answers 404, and every other path
            // gets a 200 HTML page.
            byte[] body = (path.equals("/feeds/podcast.xml") ? feed : "<html><body>no feed</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.equals("/gone.xml") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        try
        {
            Playlist expanded = expand(host + "/feeds/podcast.xml");
            List<String> tracks = new ArrayList<>();
            for (int i = 0; i < expanded.size(); i++)
            {
                AudioItem item = expanded.getItem(i);
                tracks.add(item.uri + "|" + item.title + "|" + item.description + "|" + item.trackType);
            }
            // Row 0 and the stream row come from the resource arrays around the feed entry. The
            // relative enclosure media/one.ogg resolves against the feed URL to
            // host/feeds/media/one.ogg, while the absolute one stays as given, and feed episodes
            // are typed FILE.
            assertEquals("[tone_c.ogg|Tone C|A short tone (550 Hz).|ASSET, "
                    + host + "/feeds/media/one.ogg|One|<b>first</b> one|FILE, "
                    + "http://127.0.0.1:9/two.ogg|Two||FILE, "
                    + "http://localhost:8080/stream|Stand-in Radio|A live stream that loops a short tone.|STREAM]", tracks.toString());
            assertEquals(Audio624539.class.getName(), expanded.id);
            assertEquals("Audio624539/playlist_1072310_612866_624539", expanded.audioFolder);
            // Neither a 404 nor a 200 page that is not a feed yields a playlist.
            assertNull(expand(host + "/gone.xml"));
            assertNull(expand(host + "/page.html"));
        } finally
        {
            server.stop(0);
        }
    }

    /** Each manager hands the player the playlist it expanded, for a screen that no longer listens. */
    @Test
    public void expandedPlaylistReachesThePlayer() throws Exception
    {
        ProxySelector direct = ProxySelector.getDefault();
        // The supplier reads stubs/media/podcast.xml for the URL the arrays name; the default
        // ProxySelector is saved beforehand and put back in finally.
        HttpServer network = PlaylistTest.network(() -> java.nio.file.Files.readAllBytes(new java.io.File("stubs/media/podcast.xml").toPath()),
                "http://localhost:8080/podcast.xml");
        AudioService player = Phone.service(AudioService.class);
        // Resource arrays per manager in the order of keys below, Audio624538 first and then
        // Audio624539.
        int[][] arrays = {
            { R.array.Audio624538_track_files, R.array.Audio624538_track_titles, R.array.Audio624538_track_descriptions, R.array.Audio624538_track_types },
            { R.array.Audio624539_track_files, R.array.Audio624539_track_titles, R.array.Audio624539_track_descriptions, R.array.Audio624539_track_types } };
        try
        {
            for (int i = 0; i < 2; i++)
            {
                Playlist seed = seed();
                seed.id = (i == 0 ? Audio624538.class : Audio624539.class).getName();
                // The manager class name is the screen's class name plus "_PlaylistManager".
                Class<?> manager = Class.forName(seed.id + "_PlaylistManager");
                ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist", ClassParameter.from(Playlist.class, seed));
                // Manager and player start from the same seed object, so a changed reference on
                // both sides shows the expansion landed.
                player.setPlaylist(seed);
                Intent expand = new Intent(seed.id + ".PlaylistManager.action.EXPAND", null, app, manager);
                String[] keys = { "FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID" };
                for (int k = 0; k < keys.length; k++)
                    expand.putExtra(EXTRA + keys[k], arrays[i][k]);
                app.startService(expand);
                // Compares references, not contents: the seed must be replaced by a new object in
                // both places.
                assertTrue(Phone.settle(10000, () -> ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist") != seed
                        && player.getPlaylist() != seed));
                // Checks for the same object, not a copy: the player holds exactly the list the
                // manager now calls current.
                assertSame(ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist"), player.getPlaylist());
            }
        } finally
        {
            network.stop(0);
            ProxySelector.setDefault(direct);
        }
    }

    @Test
    public void cancelledExpansionAndLoadDropTheirResult() throws Exception
    {
        final CountDownLatch asked = new CountDownLatch(1);
        final CountDownLatch answer = new CountDownLatch(1);
        ProxySelector direct = ProxySelector.getDefault();
        // The feed request counts down asked, then blocks until answer is released or 30 s pass,
        // which holds the expansion mid-fetch.
        HttpServer network = PlaylistTest.network(() -> {
            asked.countDown();
            answer.await(30, TimeUnit.SECONDS);
            return null;
        }, "http://localhost:8080/podcast.xml");
        try
        {
            Playlist seed = seed();
            Audio624539_PlaylistManager.setCurrentPlaylist(seed);
            Intent expand = new Intent(MANAGER + "action.EXPAND", null, app, Audio624539_PlaylistManager.class);
            expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio624539_track_files);
            expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio624539_track_titles);
            expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio624539_track_descriptions);
            expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio624539_track_types);
            expand.putExtra(EXTRA + "FILENAME", PlaylistTest.FILE);
            // Saving is requested, so the missing file afterwards shows that the cancelled result
            // was not written.
            expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            app.startService(expand);
            // Cancels only once the request is in flight.
            assertTrue(Phone.settle(10000, () -> asked.getCount() == 0));
            app.startService(new Intent(MANAGER + "action.CANCEL", null, app, Audio624539_PlaylistManager.class));
            // The fetch is broken off: the feed never answers before the cancellation is reported.
            assertTrue(Phone.settle(10000, () -> !heard.isEmpty()));
            // The first answer is the cancellation error alone.
            assertEquals("[ERROR CANCELLED_EXPANDING]", heard.toString());
            assertSame(seed, Audio624539_PlaylistManager.getCurrentPlaylist());
            assertFalse(app.getFileStreamPath(PlaylistTest.FILE).exists());
        } finally
        {
            // Releases the blocked handler so the server can stop.
            answer.countDown();
            network.stop(0);
            ProxySelector.setDefault(direct);
        }

        PlaylistTest.writeFile(PlaylistTest.unexpanded624539(), 0);
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // A file marked CANCELLED before read stays cancelled after it, and its toPlaylist gives
        // null, so a cancelled load hands on nothing.
        file.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        file.read(app, PlaylistTest.FILE);
        assertTrue(file.isCancelled());
        assertNull(file.toPlaylist(app));
    }

    @Test
    public void trackTypesParse()
    {
        // Given types are trimmed and case-insensitive: " PodCast " is PODCAST whatever the URI.
        assertEquals(AudioItem.TrackType.PODCAST, AudioItem.TrackType.parse(" PodCast ", "http://a/feed.xml"));
        assertEquals(AudioItem.TrackType.STREAM, AudioItem.TrackType.parse("STREAM", "http://a/live"));
        assertEquals(AudioItem.TrackType.ASSET, AudioItem.TrackType.parse("asset", "http://a/b.ogg"));
        assertEquals(AudioItem.TrackType.FILE, AudioItem.TrackType.parse("File", "b.ogg"));
        // An empty or unknown type falls back on the URI: an http or https prefix in any case
        // gives FILE, and anything else gives ASSET, so "httpx/b.ogg" is ASSET. A null type with a
        // relative path is ASSET too.
        assertEquals(AudioItem.TrackType.FILE, AudioItem.TrackType.parse("", "HTTPS://a/b.ogg"));
        assertEquals(AudioItem.TrackType.FILE, AudioItem.TrackType.parse("mp3", "http://a/b.ogg"));
        assertEquals(AudioItem.TrackType.ASSET, AudioItem.TrackType.parse(null, "b.ogg"));
        assertEquals(AudioItem.TrackType.ASSET, AudioItem.TrackType.parse("mp3", "httpx/b.ogg"));
        assertFalse(Playlist.isExpandable(app, R.array.Audio624538_track_types, R.array.Audio624538_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Audio624539_track_types, R.array.Audio624539_track_files));
    }

    /** Audio624539's arrays with the feed at feedUrl, expanded from an empty seed as the manager does. */
    private Playlist expand(String feedUrl)
    {
        Playlist seed = seed();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(seed.id, seed.name);
        expander.files = seed.files;
        expander.titles = seed.titles;
        expander.descriptions = seed.descriptions;
        expander.trackTypes = seed.trackTypes;
        String[] files = app.getResources().getStringArray(R.array.Audio624539_track_files);
        // Entry 1 of the file array is the feed entry, which the test swaps for feedUrl; the other
        // entries stay as in the resources.
        files[1] = feedUrl;
        return expander.addTracks(files, app.getResources().getStringArray(R.array.Audio624539_track_titles),
                app.getResources().getStringArray(R.array.Audio624539_track_descriptions),
                app.getResources().getStringArray(R.array.Audio624539_track_types)).build();
    }

    /** The seed Audio624539 hands the manager before expanding. */
    private Playlist seed()
    {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.assetPath = "Audio624539/playlist_1072310_612866_624539";
        builder.id = Audio624539.class.getName();
        return builder.build();
    }

    /** Sends a LOAD of Audio624539's file and returns the manager's answer as "broadcast status". */
    private String load(long maxAgeMillis) throws Exception
    {
        // Cleared first, so heard.get(0) is this LOAD's answer and not one left from an earlier
        // call.
        heard.clear();
        Intent load = new Intent(MANAGER + "action.LOAD", null, app, Audio624539_PlaylistManager.class);
        load.putExtra(EXTRA + "FILENAME", PlaylistTest.FILE);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        app.startService(load);
        // Waits up to 10 s for the first broadcast of any of the four kinds.
        assertTrue(Phone.settle(10000, () -> !heard.isEmpty()));
        return heard.get(0);
    }
}
