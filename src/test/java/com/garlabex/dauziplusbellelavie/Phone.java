/*
 * Sets up the Android side the player tests run against under Robolectric. install() clears the
 * app's static state and makes every media source report a fixed length. It also keys asset
 * descriptors by their start offset and registers binders for the service intents. controller()
 * keeps one created ServiceController per service class, so bindings, service() and started
 * commands all reach the same instance. settle() drives time: it idles the main looper, delivers
 * queued startService intents and idles again until a condition holds or real time runs out.
 * startMediaServer() launches a local HTTP server on port 8080 at most once per JVM.
 */
package com.garlabex.dauziplusbellelavie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone around the app under Robolectric: it hands the bound services their binders, runs the
 * services the app starts (one instance each, as Android does), supplies the decoder's media info
 * and the asset tags, and waits while work on other threads finishes.
 */
final class Phone
{
    /**
     * Duration in milliseconds that every media source reports through the provider set in
     * install(); tests idle this long to reach a track's end.
     */
    static final int TRACK_MILLIS = 3000;
    /**
     * One created controller per service class name, filled lazily by controller() and emptied by
     * install(), so each test starts with new service instances.
     */
    static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;
    /**
     * The launched server process, or null; it is kept across tests, so startMediaServer()
     * launches at most one.
     */
    private static Process mediaServer;

    /** Boots the phone afresh: a new process (no static state left by an earlier test), then the media shadows. */
    static void install()
    {
        // Must come before the bind() calls below, which would otherwise reuse services created
        // for an earlier test.
        services.clear();
        // Reflection clears the statics the app keeps between screens, so a test does not see the
        // playlists, cache maps, service instance or launch flags of the test before it.
        ReflectionHelpers.setStaticField(Audio624538_PlaylistManager.class, "currentPlaylist", null);
        ReflectionHelpers.setStaticField(Audio624539_PlaylistManager.class, "currentPlaylist", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(AudioService.class, "instance", null);
        ReflectionHelpers.setStaticField(Audio624538.class, "isFirstLaunch", true);
        ReflectionHelpers.setStaticField(Audio624539.class, "autoShowProgress", true);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        final Application app = RuntimeEnvironment.getApplication();
        NetworkUtils.init(app);
        // Every data source, whatever its path, reports TRACK_MILLIS as its duration and 0 as its
        // preparation delay, so tracks prepare at once and last 3000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source)
            {
                return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
            }
        });
        // An asset is told apart by where it starts inside the package.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(java.io.FileDescriptor fd, long offset)
            {
                // An asset opened at offset 4096 of the package becomes the key "asset@4096".
                // tagAsset() and PlayerScreens.assetSource() build the same key, so metadata and
                // exceptions registered there match what the player opens.
                return "asset@" + offset;
            }
        });
        // Bindings are looked up by intent, so there is one entry per intent. The ACTION_START and
        // ACTION_PLAY entries both return a binder of the same AudioService instance.
        bind(new Intent(AudioService.ACTION_START, null, app, AudioService.class));
        bind(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class));
        bind(new Intent(app, AudioCacheService.class));
    }

    /** Registers the tags a decoder would read from the packaged asset. */
    static void tagAsset(String path, String title, String artist, String album, String year) throws IOException
    {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(path);
        // This is the key the descriptor transform in install() produces for this asset, so a
        // retriever opened on it reads these tags.
        String key = "asset@" + afd.getStartOffset();
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type)
    {
        return (T)controller(type.getName()).get();
    }

    private static ServiceController<? extends Service> controller(String className)
    {
        ServiceController<? extends Service> controller = services.get(className);
        // The first request for a class creates the service (onCreate runs) and caches it; later
        // requests from bind(), service() or a started command get that instance.
        if (controller == null)
        {
            try
            {
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e)
            {
                throw new IllegalStateException(e);
            }
            services.put(className, controller);
        }
        return controller;
    }

    private static void bind(Intent intent)
    {
        Service service = controller(intent.getComponent().getClassName()).get();
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Delivers every intent the app has started a service with, in order. */
    static void runStartedServices()
    {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
        {
            // Robolectric lists the bind intents here too; a bind only creates the service.
            String action = intent.getAction();
            // A null action is skipped only for AudioCacheService, and ACTION_START is always
            // skipped; every other intent, ACTION_PLAY included, reaches onStartCommand.
            if (action == null ? intent.getComponent().getClassName().equals(AudioCacheService.class.getName())
                    : action.equals(AudioService.ACTION_START))
                continue;
            // Uses flags 0 and a fresh, rising start id per delivery, in the order the intents
            // were queued.
            controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs the main looper and the started services until done answers true, for at most millis. */
    static boolean settle(long millis, Callable<Boolean> done) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (true)
        {
            // Idling first lets queued UI work start services. The services are then delivered,
            // and idling again runs what their commands posted before done is asked.
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            // done is checked after each full pass, so even millis 0 gives one pass; step() relies
            // on this. settle(300, () -> false) just waits about 300 ms of real time and returns
            // false.
            if (done.call())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(10);
        }
    }

    /** Starts the stand-in media server of stubs/ on port 8080 unless one answers there already. */
    static synchronized void startMediaServer() throws Exception
    {
        if (answers())
            return;
        if (mediaServer == null)
        {
            // Runs the java launcher on the source file, relative to the working directory,
            // sharing this process's output; the hook kills the process when the JVM exits.
            mediaServer = new ProcessBuilder("java", "stubs/MediaServer.java").inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run()
                {
                    mediaServer.destroy();
                }
            });
        }
        long end = System.currentTimeMillis() + 30000;
        while (!answers())
        {
            if (System.currentTimeMillis() > end)
                throw new IllegalStateException("stubs/MediaServer.java did not start");
            Thread.sleep(100);
        }
    }

    private static boolean answers()
    {
        try
        {
            HttpURLConnection c = (HttpURLConnection)new URL("http://localhost:8080/podcast.xml").openConnection();
            c.setConnectTimeout(500);
            // Only a 200 counts; a refused or timed-out connection lands in the catch and reads as
            // not answering.
            boolean ok = c.getResponseCode() == 200;
            c.disconnect();
            return ok;
        } catch (IOException e)
        {
            return false;
        }
    }
}
