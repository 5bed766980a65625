/*
 * Tests "Track info" from the row context menu on both screens. Each test opens a screen, picks
 * the entry through select, waits for the support AlertDialog and reads its text views. Station
 * tests start a local HttpServer whose answer comes from the mutable page and status fields, which
 * the test thread sets before each request; pageRequests counts requests for /7.html. The parsing
 * and error tests skip the screens and call HtmlLoader.doInBackground synchronously through load.
 * Every test that opens Audio624539 first calls savePlaylist539 to fix rows 1 and 2.
 */
package com.garlabex.dauziplusbellelavie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Track info: the row menu's "Track info" on both screens, and the station page rules beneath it.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * The same URI is the key for ShadowMediaMetadataRetriever tags and row 1's uri in
     * savePlaylist539, so the tags registered for it are the ones that row's dialog shows.
     */
    private static final String EPISODE = "http://localhost:8080/media/episode_1.ogg";
    /**
     * The title field holds commas and an &amp; entity, and the tags are mixed case with no
     * <head>. statusPageParsing expects "Tom, Dick & Harry - Song", so the title has to be
     * everything after the sixth comma, decoded.
     */
    private static final String STATION_PAGE = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
            + "<body>3,1,7,32,5,128,Tom, Dick &amp; Harry - Song</body></html>";

    /**
     * Set only by station(), so tearDown stops a server only in tests that started one.
     */
    private HttpServer server;
    /**
     * Incremented on the server's handler thread and read on the test thread.
     */
    private final AtomicInteger pageRequests = new AtomicInteger();
    /**
     * Volatile because the test thread writes these between requests and the handler thread reads
     * them.
     */
    private volatile int status = 200;
    private volatile String page;   // null: the connection drops

    @Before
    public void setUp()
    {
        Phone.install();
    }

    @After
    public void tearDown()
    {
        if (server != null)
            server.stop(0);
    }

    @Test
    public void assetRowShowsTheTagsOfTheAsset() throws Exception
    {
        Phone.tagAsset("Audio624538/playlist_1072310_612866_624538/tone_a.ogg", "Low Tone", "Artist A", "Album A", "2001");
        Phone.tagAsset("Audio624539/playlist_1072310_612866_624539/tone_c.ogg", "Middle Tone", "Artist C", "Album C", "2003");
        // Row 2 points at port 1, where no server in this test listens; only row 0 is used here.
        savePlaylist539("http://127.0.0.1:1/stream");

        Dialog info = trackInfo(open(Audio624538.class).get(), 0);
        assertEquals("Low Tone", text(info, R.id.title_text));
        assertTags(info, "Artist A", "Album A", "2001");
        // Audio624539 titles the dialog with the row's own title (TrackInfoCallback)
        assertTags(trackInfo(open(Audio624539.class).get(), 0), "Artist C", "Album C", "2003");
    }

    @Test
    public void remoteFileRowReadsTheTagsFromItsUri() throws Exception
    {
        savePlaylist539("http://127.0.0.1:1/stream");
        // No title tag is added, so the "Episode 1" title checked below comes from the playlist
        // row that savePlaylist539 wrote.
        ShadowMediaMetadataRetriever.addMetadata(EPISODE, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(EPISODE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Season 1");
        ShadowMediaMetadataRetriever.addMetadata(EPISODE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        Dialog info = trackInfo(open(Audio624539.class).get(), 1);
        assertEquals("Episode 1", text(info, R.id.title_text));
        assertTags(info, "Host", "Season 1", "2024");
    }

    @Test
    public void liveStreamRowShowsTheStationPage() throws Exception
    {
        savePlaylist539(station() + "/stream");
        Activity screen = open(Audio624539.class).get();

        // a dropped connection: the row's own info, and the page is asked for again next time
        page = null;
        // With page null the handler closes the exchange without a response, so the loader sees a
        // dropped connection.
        Dialog info = trackInfo(screen, 2);
        assertEquals("Stand-in Radio", text(info, R.id.title_text));
        // text gives "" for a view that is not shown, so this holds whether shoutcast_text is
        // hidden or empty.
        assertEquals("", text(info, R.id.shoutcast_text));
        close(screen, info);

        // Reset so the count below covers only the next load: 1 after it, then 2 after the "It
        // works!" load, and still 2 after the one that follows.
        pageRequests.set(0);
        page = "<html><body>3,1,7,32,5,128,Night Song</body></html>";
        info = trackInfo(screen, 2);
        assertEquals(1, pageRequests.get());
        String nl = System.getProperty("line.separator");
        // The row title, a blank line and the page's stream title are joined with the platform
        // line separator.
        assertEquals("Stand-in Radio" + nl + nl + "Night Song", text(info, R.id.title_text));
        // Each number traces to the page: 3 current, 1 shown as online, 7 peak, 32 maximum, 5
        // unique, 128 kbps.
        assertEquals("Status: online" + nl + "Current listeners: 3 (5 unique)" + nl + "Peak listeners: 7" + nl
                + "Maximum listeners: 32" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals("A live stream that loops a short tone.", text(info, R.id.description_text));
        close(screen, info);

        // not a station page: remembered, so the next "Track info" shows the row's own info without asking
        page = "<html><body>It works!</body></html>";
        // This load fetches the non-station page, which makes request 2; the load on the next line
        // must not fetch, which keeps the count at 2.
        close(screen, trackInfo(screen, 2));
        info = trackInfo(screen, 2);
        assertEquals(2, pageRequests.get());
        assertEquals("Stand-in Radio", text(info, R.id.title_text));
        assertEquals("", text(info, R.id.shoutcast_text));
    }

    @Test
    public void cancelStopsTheLoadAndDialogsSurviveRecreation() throws Exception
    {
        Phone.tagAsset("Audio624538/playlist_1072310_612866_624538/tone_a.ogg", "Low Tone", "Artist", "Album", "2001");
        Phone.tagAsset("Audio624539/playlist_1072310_612866_624539/tone_c.ogg", "Middle Tone", "Artist", "Album", "2001");
        savePlaylist539("http://127.0.0.1:1/stream");
        for (Class<? extends Activity> type : new Class[] {Audio624538.class, Audio624539.class})
        {
            ActivityController<? extends Activity> controller = open(type);
            final List<Runnable> held = new ArrayList<>();
            // Queued AsyncTask work is held in the list and not run, so the progress dialog stays
            // up with its load pending.
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            select(controller.get(), 0);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            progress.cancel();
            Phone.settle(0, () -> true);
            // Runs the pending load after the cancel. The assertions below expect no info dialog
            // to appear, so the progress dialog stays the latest dialog.
            runAll(held);   // the load, had the cancel not stopped it, would call back now
            Phone.settle(0, () -> true);
            assertSame(type.getSimpleName(), progress, ShadowDialog.getLatestDialog());
            assertFalse(progress.isShowing());

            // recreated while loading: the progress dialog comes back and loads again
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            select(controller.get(), 0);
            // The activity is recreated while its load is still held; runAll then runs that load
            // after recreation.
            recreate(controller);
            runAll(held);
            assertTags(awaitInfo(), "Artist", "Album", "2001");
            // recreated while showing: the info dialog comes back with its text
            recreate(controller);
            assertTags(awaitInfo(), "Artist", "Album", "2001");
            // Destroyed so the next screen class starts with no activity of this one still alive.
            controller.destroy();
        }
    }

    @Test
    public void statusPageParsing() throws Exception
    {
        // The handler answers every path with the page for browser agents, so this test checks the
        // parsing rather than the address derived from the ";stream.mp3" form.
        String stream = station() + "/;stream.mp3";
        page = STATION_PAGE;
        TrackInfo info = load(stream, new int[1]);
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(7, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Tom, Dick & Harry - Song", info.getStreamTitle());

        // A non-numeric bitrate and an empty title give the shared empty instance, which
        // assertSame compares by identity.
        page = "<html><body>0,0,0,32,0,n/a,</body></html>";
        assertSame(TrackInfo.empty(), load(stream, new int[1]));
    }

    @Test
    public void errorKinds() throws Exception
    {
        String stream = station() + "/stream";
        page = "<html><body>Hello, world</body></html>";
        assertEquals(HtmlLoader.ERROR_NOT_SHOUTCAST, error(stream));
        page = STATION_PAGE;
        // The page is a valid station page, so ERROR_HTTP here comes from the 404 status alone.
        status = 404;
        assertEquals(HtmlLoader.ERROR_HTTP, error(stream));
        page = null;
        assertEquals(HtmlLoader.ERROR_IO, error(stream));
        // The rtsp scheme gives ERROR_NOT_SHOUTCAST with no server to ask.
        assertEquals(HtmlLoader.ERROR_NOT_SHOUTCAST, error("rtsp://127.0.0.1/stream"));
    }

    /** Starts a station like a Shoutcast v1 server: /7.html is the page for browsers, the stream for others. */
    private String station() throws Exception
    {
        // Port 0 lets the system pick a free port, which the returned address carries.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = page;
            if (exchange.getRequestURI().getPath().equals("/7.html"))
                pageRequests.incrementAndGet();
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            if (body == null)
            {
                // Closing before sendResponseHeaders sends nothing, which the client sees as a
                // dropped connection.
                exchange.close();
                return;
            }
            // Only agents starting with "Mozilla/" get the page; others get 64 KiB of zero bytes,
            // like stream audio, so the loader must send a browser agent to reach the page.
            byte[] bytes = agent != null && agent.startsWith("Mozilla/") ? body.getBytes(StandardCharsets.UTF_8) : new byte[65536];
            // The chosen status applies to both answers, which is how errorKinds gets a 404 with a
            // parsable body.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static TrackInfo load(String stream, final int[] kind)
    {
        // onTrackInfoLoaded stays empty because the result is taken from doInBackground's return
        // value. onError also checks that the reported URI is the one given.
        HtmlLoader.ResultListener listener = new HtmlLoader.ResultListener() {
            @Override
            public void onError(String uri, int errorKind)
            {
                assertEquals(stream, uri);
                kind[0] = errorKind;
            }

            @Override
            public void onTrackInfoLoaded(TrackInfo info)
            {
            }
        };
        // Runs synchronously on the test thread, with no executor and no dialogs.
        return new HtmlLoader(listener).doInBackground(stream);
    }

    private static int error(String stream)
    {
        int[] kind = new int[1];
        // Every error case must also return the shared empty TrackInfo; kind stays 0 if onError
        // never ran.
        assertSame(TrackInfo.empty(), load(stream, kind));
        return kind[0];
    }

    /** Audio624539's playlist as saved after an expansion: the feed has given way to an episode; the stream is stream. */
    private static void savePlaylist539(String stream) throws Exception
    {
        Context app = RuntimeEnvironment.getApplication();
        // The playlist is built from the screen's resource arrays and asset path, written through
        // PlaylistFile, and then edited as JSON.
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.assetPath = "Audio624539/playlist_1072310_612866_624539";
        builder.id = Audio624539.class.getName();
        builder.addTracks(app, R.array.Audio624539_track_files, R.array.Audio624539_track_titles,
                R.array.Audio624539_track_descriptions, R.array.Audio624539_track_types);
        new Playlist.PlaylistFile(builder.build()).write(app, "Audio624539_playlist.json");
        File file = app.getFileStreamPath("Audio624539_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        JSONArray tracks = json.getJSONArray("tracks");
        // Row 1 becomes a remote file named "Episode 1" at EPISODE, and row 2 keeps its other
        // fields with only its uri changed.
        tracks.getJSONObject(1).put("uri", EPISODE).put("title", "Episode 1").put("type", "file");
        tracks.getJSONObject(2).put("uri", stream);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> type) throws Exception
    {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        final RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Waits until the last row has a view holder, because select uses
        // findViewHolderForAdapterPosition, which is null for rows not laid out.
        assertTrue(Phone.settle(10000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1) != null));
        return controller;
    }

    /** Chooses "Track info" in the row's own context menu. */
    private static void select(Activity screen, int position)
    {
        RecyclerView list = screen.findViewById(R.id.recycler);
        MenuItem trackInfo = PlayerScreens.menuEntry(screen, list.findViewHolderForAdapterPosition(position).itemView, 6);
        assertNotNull(trackInfo);
        // Checking the title makes the test fail if the menu's entries are reordered, rather than
        // picking another action.
        assertEquals("Track info", trackInfo.getTitle().toString());
        screen.onContextItemSelected(trackInfo);
    }

    private static Dialog trackInfo(Activity screen, int position) throws Exception
    {
        select(screen, position);
        return awaitInfo();
    }

    private static Dialog awaitInfo() throws Exception
    {
        // ProgressDialog extends android.app.AlertDialog, not the support AlertDialog checked
        // here, so the progress dialog never satisfies this wait.
        assertTrue("info dialog", Phone.settle(15000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Closes the info dialog with its OK button. Robolectric's ShadowActivity calls onPrepareDialog only when it creates
     * a managed dialog, not on every showDialog as Android does, so the closed dialog is removed to be prepared afresh.
     */
    private static void close(Activity screen, Dialog info)
    {
        ((AlertDialog)info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.removeDialog(2);
    }

    /**
     * ActivityController.recreate, then the open dialog comes back as Activity.restoreManagedDialogs brings it back
     * (onCreateDialog, onPrepareDialog, show): Robolectric's ShadowActivity keeps managed dialogs itself and saves none.
     */
    private static void recreate(ActivityController<? extends Activity> controller)
    {
        Dialog open = ShadowDialog.getLatestDialog();
        // A dialog id is replayed only when the latest dialog is still showing, so a closed or
        // cancelled dialog does not come back.
        Integer id = open != null && open.isShowing() ? shadowOf(controller.get()).getLastShownDialogId() : null;
        controller.recreate();
        if (id != null)
            controller.get().showDialog(id);
    }

    private static void runAll(List<Runnable> held)
    {
        // The executor is reset before the held tasks run, so any task they submit goes to the
        // normal executor instead of this list, which is cleared afterwards.
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable r : new ArrayList<>(held))
            r.run();
        held.clear();
    }

    private static String text(Dialog dialog, int id)
    {
        TextView view = dialog.findViewById(id);
        // isShown is false if the view or any ancestor is not visible, which makes a hidden field
        // compare as "".
        return view.isShown() ? view.getText().toString() : "";
    }

    private static void assertTags(Dialog info, String artist, String album, String year)
    {
        assertEquals(artist, text(info, R.id.artist_text));
        assertEquals(album, text(info, R.id.album_text));
        assertEquals(year, text(info, R.id.year_text));
    }
}
