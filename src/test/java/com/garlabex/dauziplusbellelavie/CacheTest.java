/*
 * Robolectric tests that drive the download cache and ringtone setting end to end against a local
 * HttpServer, then check AudioCacheMap and the cache file rules directly. setUp starts the server,
 * installs Phone, marks external storage mounted, takes the AudioCacheService and records every
 * local broadcast the cache and SetRingtoneService send, and the tests poll for state with
 * Phone.settle. The gate latch sets the timing: files whose path contains "slow" stall after half
 * their bytes until a test opens it, so a download can be watched mid-flight or cancelled.
 */
package com.garlabex.dauziplusbellelavie;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.*;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The download cache and SetRingtoneService, through the screen Audio624539 and the services as
 * the app joins them, then the rules they rest on. Remote rows point at this test's own server.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
    /**
     * Action and extra names are this prefix plus a short suffix, as heard and the filter build
     * them.
     */
    static final String PREFIX = "com.garlabex.dauziplusbellelavie.";
    /**
     * Body of every audio response; its length is the expected file size and the progress maximum.
     */
    static final byte[] AUDIO = new byte[64 * 1024];
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager notifications = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Opened at most once in effect; a second countDown changes nothing, so tearDown can open it
     * again safely.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Filled by the receiver registered in setUp; heard scans it from oldest to newest.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    HttpServer server;
    String base;
    ActivityController<Audio624539> controller;
    Audio624539 screen;
    AudioCacheService cache;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths containing "missing" get a 404 with no body, for the error cases.
            if (path.contains("missing"))
            {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // "page" paths are served as HTML so the cache's content-type check rejects them;
            // everything else is audio/ogg.
            exchange.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html; charset=utf-8" : "audio/ogg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                // A slow file trickles after its first half until the gate opens.
                int at = AUDIO.length / 2;
                out.write(AUDIO, 0, at);
                out.flush();
                // Each pass waits up to 20 ms for the gate and then sends one byte, stopping one
                // byte short of the end; 65536 bytes halve to 32768, and the remaining 32767
                // single bytes would take about 655 seconds, so a test with a slow file must open
                // the gate.
                while (path.contains("slow") && !gate.await(20, TimeUnit.MILLISECONDS) && at < AUDIO.length - 1)
                {
                    out.write(AUDIO[at++]);
                    out.flush();
                }
                // Sends the rest in one write, so the body always totals the declared
                // AUDIO.length.
                out.write(AUDIO, at, AUDIO.length - at);
            } catch (Exception e)
            {
                // The app hung up.
            }
        });
        // A cached pool lets one stalled response run alongside other requests, such as a second
        // file in the same test.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Phone.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cache = Phone.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // The receiver hears the cache's five outcomes and the ringtone service's two.
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.LOADED", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.ERROR",
                "SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR"})
            filter.addAction(PREFIX + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        // Opens the gate before stopping, so no server thread is left trickling a slow file.
        gate.countDown();
        server.stop(0);
    }

    /** The last local broadcast of the action, or null. */
    Intent heard(String action)
    {
        // The last match wins, so a repeated action gives its most recent intent.
        Intent last = null;
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(PREFIX + action))
                last = intent;
        return last;
    }

    /** Saves the screen's playlist (the asset row, then a file row per name on the server) and opens the screen. */
    void openScreen(String... files) throws Exception
    {
        // Row 0 is always the bundled asset tone_c.ogg and server files follow from row 1, which
        // is why the download tests use positions 1 and 2.
        List<String> uris = new ArrayList<>(Collections.singletonList("tone_c.ogg"));
        List<String> types = new ArrayList<>(Collections.singletonList("asset"));
        for (String file : files)
        {
            uris.add(base + file);
            types.add("file");
        }
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(Audio624539.class.getName(), "Audio624539/playlist_1072310_612866_624539");
        String[] rows = uris.toArray(new String[0]);
        saved.addTracks(rows, rows, null, types.toArray(new String[0]));
        // Written before the activity is built, so the screen loads these rows when it is created.
        new Playlist.PlaylistFile(saved.build()).write(app, "Audio624539_playlist.json");
        controller = Robolectric.buildActivity(Audio624539.class).setup();
        screen = controller.get();
        final RecyclerView list = screen.findViewById(R.id.recycler);
        // Waits until every row is bound and the cache has reported LOADED or ERROR, so each test
        // starts with the cache state in place.
        assertTrue(Phone.settle(10000, () -> list.getChildCount() == uris.size()
                && (heard("AudioCache.broadcast.ERROR") != null || heard("AudioCache.broadcast.LOADED") != null)));
    }

    View row(int position)
    {
        // findViewHolderForAdapterPosition gives null for an unbound row, so callers ask only for
        // rows that openScreen waited for.
        return ((RecyclerView)screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    String status(int position)
    {
        return ((TextView)row(position).findViewById(R.id.row_status)).getText().toString();
    }

    /** The row action of the group from the row's own context menu, or null when the menu lacks it. */
    MenuItem action(int position, int group)
    {
        return PlayerScreens.menuEntry(screen, row(position), group);
    }

    CacheItem entry(String file)
    {
        return cache.getCacheItem(base + file);
    }

    static AudioCacheMap map(String uri, String path, int value)
    {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // A non-empty path marks the entry downloaded and an empty path leaves it undownloaded;
        // value is stored as given, for example 1500.
        map.setPath(uri, path);
        map.setDownloaded(uri, path.length() > 0);
        map.setValue(uri, value);
        return map;
    }

    /** audio_cache.dat as it is now; read plainly, since AtomicFile.openRead drops a write under way. */
    AudioCacheMap saved() throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = new FileInputStream(app.getFileStreamPath("audio_cache.dat")))
        {
            map.readFrom(in);
        }
        return map;
    }

    @Test
    public void downloadFetchesTheTrackWithProgressAndTheRowShowsIt() throws Exception
    {
        openScreen("slow.ogg");
        assertTrue(screen.onContextItemSelected(action(1, PlaylistAdapter.GROUP_DOWNLOAD)));
        // The first half of the file arrives at once, so some progress shows while the gate holds
        // back the rest.
        assertTrue(Phone.settle(10000, () -> {
            Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        }));
        Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        assertEquals(AUDIO.length, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(CacheItem.Status.DOWNLOADING, entry("slow.ogg").status);
        // Only now can the rest arrive, so the row must switch to the downloaded text after this
        // point.
        gate.countDown();
        String downloaded = app.getString(R.string.audio_row_downloaded);
        assertTrue(Phone.settle(10000, () -> heard("AudioCache.broadcast.SAVED") != null && status(1).equals(downloaded)));
        assertEquals(CacheItem.Status.DOWNLOADED, entry("slow.ogg").status);
        assertTrue(entry("slow.ogg").downloaded);
        assertEquals(AUDIO.length, new File(entry("slow.ogg").path).length());
        // The progress notification is gone once the download is saved.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadAskedBeforeTheScreenBindsEndsInTheCacheItSelects() throws Exception
    {
        // Started before the screen exists; the server holds back half the file, so the download
        // is still running when the screen binds.
        assertTrue(cache.startDownload(base + "slow.ogg"));
        openScreen("slow.ogg");
        gate.countDown();
        // The finish must land in the entry of the cache the screen selected, with a full-length
        // file.
        assertTrue(Phone.settle(10000, () -> entry("slow.ogg").downloaded));
        assertEquals(AUDIO.length, new File(entry("slow.ogg").path).length());
    }

    @Test
    public void rowActionsCancelDownloadAndPlayAndDelete() throws Exception
    {
        openScreen("slow1.ogg", "slow2.ogg");
        screen.onContextItemSelected(action(1, PlaylistAdapter.GROUP_DOWNLOAD));
        // The partial download sits beside the final path with a .tmp suffix.
        final File part = new File(entry("slow1.ogg").path + ".tmp");
        assertTrue(Phone.settle(10000, () -> part.length() > 0));
        screen.onContextItemSelected(action(1, PlaylistAdapter.GROUP_CANCEL_DOWNLOAD));
        assertTrue(Phone.settle(10000, () -> entry("slow1.ogg").status == CacheItem.Status.CANCELLED));
        // Cancelling removes both the partial file and any final file.
        assertFalse(part.exists());
        assertFalse(new File(entry("slow1.ogg").path).exists());

        AudioService audio = Phone.service(AudioService.class);
        screen.onContextItemSelected(action(2, PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY));
        assertTrue(Phone.settle(10000, () -> new File(entry("slow2.ogg").path + ".tmp").length() > 0));
        // Download-and-play waits for the finished file, so playback must not start while the
        // server holds back the rest.
        assertFalse(audio.isPlaying());
        gate.countDown();
        assertTrue(Phone.settle(10000, audio::isPlaying));
        assertEquals(base + "slow2.ogg", audio.getCurrentItem().uri);
        final File copy = new File(entry("slow2.ogg").path);
        // The player was given the local copy, not the remote URI.
        assertEquals(DataSource.toDataSource(copy.getPath()),
                shadowOf((MediaPlayer)ReflectionHelpers.getField(audio, "player")).getDataSource());

        screen.onContextItemSelected(action(2, PlaylistAdapter.GROUP_DELETE_DOWNLOAD));
        assertTrue(Phone.settle(10000, () -> heard("AudioCache.broadcast.DELETED") != null));
        assertFalse(copy.exists());
        assertFalse(entry("slow2.ogg").downloaded);
        // After deletion the row offers Download again.
        assertNotNull(action(2, PlaylistAdapter.GROUP_DOWNLOAD));
    }

    @Test
    public void cacheIsLoadedTheOldFileMergedOnceAndTheRestartedPositionSaved() throws Exception
    {
        // kept.ogg exists on disk, so a.ogg's entry counts as a downloaded file.
        File kept = new File(app.getFilesDir(), "kept.ogg");
        new FileOutputStream(kept).close();
        AudioCacheSaver.writeCacheFile(app, "audio_cache.dat", map(base + "a.ogg", kept.getPath(), 0));
        // The screen's own old cache file, with b.ogg at value 1500; the screen merges it into the
        // shared cache and deletes it, which the next assertion waits for.
        AudioCacheSaver.writeCacheFile(app, "Audio624539_cache.dat", map(base + "b.ogg", "", 1500));
        openScreen("a.ogg", "b.ogg");
        assertTrue(Phone.settle(10000, () -> !app.getFileStreamPath("Audio624539_cache.dat").exists()
                && status(1).equals(app.getString(R.string.audio_row_downloaded))));
        assertNotNull(action(1, PlaylistAdapter.GROUP_DELETE_DOWNLOAD));
        assertEquals(1500, entry("b.ogg").value);

        // A second old file written after the merge must not be read on restart, because the merge
        // happens once.
        AudioCacheSaver.writeCacheFile(app, "Audio624539_cache.dat", map(base + "c.ogg", "", 7));
        controller.pause().stop().restart().start().resume();
        // This settle is meant to time out: c.ogg never enters the cache within 500 ms.
        assertFalse(Phone.settle(500, () -> cache.hasEntry(base + "c.ogg")));

        screen.onContextItemSelected(action(2, PlaylistAdapter.GROUP_RESTART));
        // Restart resets b.ogg's saved position to 0.
        assertEquals(0, entry("b.ogg").value);
        controller.pause().stop();
        // The screen was the last to unbind, so the service ends.
        Phone.services.get(AudioCacheService.class.getName()).destroy();
        // Waits for the shutdown write of audio_cache.dat to carry b.ogg, a.ogg's downloaded mark
        // and the reset position.
        assertTrue(Phone.settle(10000, () -> saved().contains(base + "b.ogg")));
        assertTrue(saved().isDownloaded(base + "a.ogg"));
        assertEquals(0, saved().getItem(base + "b.ogg").value);
    }

    @Test
    public void downloadEndingForAnotherCacheFileIsWrittenByTheUpdater() throws Exception
    {
        openScreen("slow.ogg");
        screen.onContextItemSelected(action(1, PlaylistAdapter.GROUP_DOWNLOAD));
        assertTrue(Phone.settle(10000, () -> entry("slow.ogg").status == CacheItem.Status.DOWNLOADING));
        // Switching the current cache file mid-download leaves the finishing download belonging to
        // a file the service no longer holds.
        cache.setCurrentFile("other_cache.dat");
        gate.countDown();
        assertTrue(Phone.settle(10000, () -> heard("AudioCache.broadcast.DOWNLOADED") != null));
        AudioCacheMap saved = saved();
        assertTrue(saved.isDownloaded(base + "slow.ogg"));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(base + "slow.ogg"));
        assertEquals(AUDIO.length, new File(saved.getPath(base + "slow.ogg")).length());
        // The entry reaches audio_cache.dat on disk but not the in-memory map of other_cache.dat.
        assertFalse(cache.hasEntry(base + "slow.ogg"));
    }

    @Test
    public void syncWithdrawsTheMarkOfAGoneFileAndMarksThePlayingTrack() throws Exception
    {
        openScreen("a.ogg");
        screen.onContextItemSelected(action(1, PlaylistAdapter.GROUP_DOWNLOAD));
        assertTrue(Phone.settle(10000, () -> entry("a.ogg").downloaded));
        // Row 0 plays the asset, so its entry can be marked PLAYING after the restart.
        row(0).performClick();
        assertTrue(Phone.settle(10000, Phone.service(AudioService.class)::isPlaying));
        controller.pause().stop();
        assertEquals(app.getString(R.string.audio_row_downloaded), status(1));
        // The copy is deleted while the screen is stopped, so the sync on restart finds it gone.
        assertTrue(new File(entry("a.ogg").path).delete());
        controller.restart().start().resume();
        assertTrue(Phone.settle(10000, () -> cache.getCacheItem("tone_c.ogg").status == CacheItem.Status.PLAYING
                && !entry("a.ogg").downloaded && status(1).isEmpty()));
        assertNotNull(action(1, PlaylistAdapter.GROUP_DOWNLOAD));
    }

    @Test
    public void setRingtoneServiceSetsTheSoundOrReportsAnError() throws Exception
    {
        openScreen("missing.ogg");
        // Called reflectively: row 0's asset succeeds, while row 1's missing.ogg gets a 404 and
        // must fail.
        ReflectionHelpers.callInstanceMethod(screen, "setTrackAs", ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(Phone.settle(10000, () -> heard("SetRingtoneService.RINGTONE_SET") != null));
        Uri sound = Uri.parse(heard("SetRingtoneService.RINGTONE_SET").getStringExtra(PREFIX + "extra.URI"));
        assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // The sound URI must serve the asset's exact bytes.
        assertArrayEquals(bytes(app.getAssets().open("Audio624539/playlist_1072310_612866_624539/tone_c.ogg")),
                bytes(app.getContentResolver().openInputStream(sound)));
        ReflectionHelpers.callInstanceMethod(screen, "setTrackAs", ClassParameter.from(int.class, 1),
                ClassParameter.from(int.class, RingtoneManager.TYPE_ALARM));
        assertTrue(Phone.settle(10000, () -> heard("SetRingtoneService.ERROR") != null));
        // A failed set leaves the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    static byte[] bytes(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    // The rules the cache rests on.

    @Test
    public void cacheFileKeepsTheEntriesAndTheirOrder() throws Exception
    {
        AudioCacheMap map = map("u1", "/c/1.ogg", 1500);
        map.setStatus("u1", CacheItem.Status.DOWNLOADED);
        map.setStatus("u2", CacheItem.Status.DOWNLOADING);
        map.setStatus("u3", CacheItem.Status.ERROR);
        map.getItem("u1");
        // u1 is touched last before the write, so it reads back as most recently used.
        AudioCacheSaver.writeCacheFile(app, "audio_cache.dat", map);
        // Least recently used first; no download survives a restart, it waits in the queue again.
        assertEquals("u2  false QUEUED 0, u3  false ERROR 0, u1 /c/1.ogg true DOWNLOADED 1500, ",
                entries(AudioCacheLoader.readCacheFile(app, "audio_cache.dat")));
    }

    static String entries(AudioCacheMap map)
    {
        String s = "";
        // snapshot lists entries from least to most recently used, the order both map tests
        // compare against.
        for (CacheItem item : map.snapshot())
            s += item.uri + " " + item.path + " " + item.downloaded + " " + item.status + " " + item.value + ", ";
        return s;
    }

    @Test
    public void httpErrorAndUnacceptableTypeEndTheDownloadWithoutAFile() throws Exception
    {
        cache.startDownload(base + "missing.ogg");
        cache.startDownload(base + "page.ogg");
        assertTrue(Phone.settle(10000, () -> entry("missing.ogg").status == CacheItem.Status.ERROR
                && entry("page.ogg").status == CacheItem.Status.ERROR));
        // Neither error leaves a finished or partial file in the audio_cache directory.
        assertArrayEquals(new String[0], new File(app.getFilesDir(), "audio_cache").list());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void offlineStartQueuesNothingAndShowsNoDownload() throws Exception
    {
        ConnectivityManager cm = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network makes the device look offline to the cache.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(cache.startDownload(base + "a.ogg"));
        assertFalse(cache.hasEntry(base + "a.ogg"));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void evictionPastCapacityDeletesTheLeastRecentlyUsedFile() throws Exception
    {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that records each eviction and whether its file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, ok) -> deleted.add(uri + (ok ? " deleted" : " kept")));
        File one = File.createTempFile("one", ".ogg");
        File two = File.createTempFile("two", ".ogg");
        map.setPath("u1", one.getPath());
        map.setDownloaded("u1", true);
        map.setPath("u2", two.getPath());
        map.setDownloaded("u2", true);
        // Touching u1 makes u2 the least recently used, so adding u3 as a third entry evicts u2
        // and deletes its file.
        map.getItem("u1");
        map.setStatus("u3", CacheItem.Status.QUEUED);
        assertEquals("u1 " + one + " true NONE 0, u3  false QUEUED 0, ", entries(map));
        assertEquals(Collections.singletonList("u2 deleted"), deleted);
        assertFalse(two.exists());
        assertTrue(one.exists());
    }
}
