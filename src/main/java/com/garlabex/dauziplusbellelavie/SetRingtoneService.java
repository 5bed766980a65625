/*
 * Each intent is handled on the IntentService worker thread, one at a time. onHandleIntent checks
 * the item and type, then install opens the source through openSource and writes the copy with
 * insertScoped or insertLegacy depending on the SDK level. Only after that succeeds is the copy's
 * content URI made the default with RingtoneManager. Every checked failure, IOException or
 * RuntimeException ends in fail, and success in succeed, so the request always gets one reply
 * whose extras repeat the request's.
 */
package com.garlabex.dauziplusbellelavie;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Locale;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies it (from the
 * assets, the download cache, the web or a local file) into the public Ringtones, Notifications
 * or Alarms directory, registers the copy with the MediaStore and makes it the default sound of
 * the requested type. The outcome is sent as the local broadcast RINGTONE_SET or ERROR.
 *
 * The screens check beforehand that external storage is mounted, the item is valid and not a
 * live stream, a phone is present for ringtones, and that WRITE_SETTINGS and
 * WRITE_EXTERNAL_STORAGE are granted.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Request extras: a Parcelable AudioItem, the asset folder of its playlist, and a
     * RingtoneManager type that defaults to TYPE_RINGTONE.
     */
    static final String EXTRA_AUDIO_ITEM = "com.garlabex.dauziplusbellelavie.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.garlabex.dauziplusbellelavie.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.garlabex.dauziplusbellelavie.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Replies. These have no ".broadcast." segment; the screens register them as they are.
     */
    static final String BROADCAST_RINGTONE_SET = "com.garlabex.dauziplusbellelavie.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.garlabex.dauziplusbellelavie.SetRingtoneService.ERROR";

    /**
     * On RINGTONE_SET: the content URI of the new sound.
     */
    private static final String EXTRA_URI = "com.garlabex.dauziplusbellelavie.extra.URI";
    /**
     * On ERROR: the message text, taken from the exception message or its toString.
     */
    private static final String EXTRA_ERROR_MESSAGE = "com.garlabex.dauziplusbellelavie.extra.ERROR_MESSAGE";

    /**
     * The cache file of the download cache the screens use.
     */
    private static final String CURRENT_CACHE_FILE = "audio_cache.dat";

    /**
     * Used when the extension gives no audio type.
     */
    private static final String DEFAULT_MIME_TYPE = "audio/mpeg";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any intent is handled, so the NetworkUtils.isConnected check in openSource
        // can be used.
        NetworkUtils.init(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent has no request to reply to, so no broadcast is sent.
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String sFolder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // An unknown type gives a null directory, which is reported only after the item checks
        // pass.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String sDirectory = getDirectoryFor(type);
        if (item == null || item.uri.length() == 0) {
            fail(intent, type, "No track to set");
            return;
        }
        if (item.trackType.isLiveStream()) {
            fail(intent, type, "A live stream cannot be set as a sound");
            return;
        }
        if (sDirectory == null) {
            fail(intent, type, "Unknown sound type " + type);
            return;
        }
        try {
            Uri soundUri = install(item, sFolder, type, sDirectory);
            // The default changes only after install returned a registered URI; any failure before
            // this leaves the old default in place.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            succeed(intent, type, soundUri);
        } catch (IOException e) {
            fail(intent, type, e.getMessage() != null ? e.getMessage() : e.toString());
        } catch (RuntimeException e) {
            // SecurityException (a permission was taken back) and the MediaStore's
            // IllegalArgumentException and IllegalStateException all end here.
            fail(intent, type, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * The public directory for a RingtoneManager type, or null for an unknown type.
     */
    private static String getDirectoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * Copies the track into the public directory and registers it with the MediaStore.
     *
     * @return The content URI of the registered sound.
     */
    private Uri install(AudioItem item, String sFolder, int type, String sDirectory)
            throws IOException {
        // The file name is the sanitized title plus the URI's extension; with ".mp3", the title
        // "Rock/Roll: Live?" gives "Rock_Roll_ Live_.mp3".
        String sExtension = AudioCacheMap.getExtension(item.uri);
        String sMimeType = getMimeType(sExtension);
        String sTitle = item.title.length() > 0 ? item.title : getBaseName(item.uri);
        String sDisplayName = sanitize(sTitle) + sExtension;
        // The stream is opened before either write path and closed in the finally below, whether
        // the copy succeeded or threw.
        InputStream in = openSource(item, sFolder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                return insertScoped(in, sDisplayName, sTitle, sMimeType, type, sDirectory);
            return insertLegacy(in, sDisplayName, sTitle, sMimeType, type, sDirectory);
        } finally {
            try {
                // For a web source this close also disconnects the HTTP connection through the
                // wrapper in openSource.
                in.close();
            } catch (IOException e) {
                // The copy is done or failed already.
            }
        }
    }

    /**
     * Opens the track's audio: an asset under the playlist's folder, the downloaded copy of a
     * remote file (or the file from the web when it is not downloaded), or a local file or
     * content URI.
     */
    private InputStream openSource(AudioItem item, String sFolder) throws IOException {
        if (item.isAsset()) {
            // The same rule as the player: "folder/uri", or just the uri without a folder.
            String sName = sFolder != null && sFolder.length() > 0
                    ? sFolder + "/" + item.uri : item.uri;
            return getAssets().open(sName);
        }
        if (item.hasWebUri()) {
            AudioCacheMap cache = AudioCacheService.getCache(CURRENT_CACHE_FILE);
            // The downloaded copy is preferred. If its file no longer exists, the track is fetched
            // from the web instead.
            if (cache != null && cache.isDownloaded(item.uri)) {
                File file = new File(cache.getPath(item.uri));
                if (file.exists())
                    return new FileInputStream(file);
            }
            if (!NetworkUtils.isConnected())
                throw new IOException("No network connection to get " + item.uri);
            final HttpURLConnection conn = FileDownloader.openConnection(item.uri, "audio/*");
            // Any status outside 200 to 299 disconnects and fails; for example, 404 gives "HTTP
            // 404 for" followed by the URI.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                conn.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            // The wrapper ties disconnect to close, so the finally in install releases the
            // connection.
            return new FilterInputStream(conn.getInputStream()) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        conn.disconnect();
                    }
                }
            };
        }
        // A URI without a scheme is read as a plain path, "file" URIs by their path, and other
        // schemes through the ContentResolver.
        Uri uri = Uri.parse(item.uri);
        String sScheme = uri.getScheme();
        if (sScheme == null)
            return new FileInputStream(item.uri);
        if ("file".equals(sScheme))
            return new FileInputStream(uri.getPath());
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null)
            throw new IOException("Unable to open " + item.uri);
        return in;
    }

    /**
     * Before Android 10: writes the file into the public directory, replaces any MediaStore row
     * for the same file and inserts a new one.
     */
    @SuppressWarnings("deprecation")
    private Uri insertLegacy(InputStream in, String sDisplayName, String sTitle,
                             String sMimeType, int type, String sDirectory) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(sDirectory);
        // mkdirs failing counts as an error only when the directory still does not exist.
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Unable to create " + dir.getAbsolutePath());
        File file = new File(dir, sDisplayName);
        boolean bCopied = false;
        OutputStream out = new FileOutputStream(file);
        try {
            copy(in, out);
            out.close();
            out = null;
            // The flag is set only after close succeeded, so a partial or unflushed file is
            // deleted.
            bCopied = true;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // Failing anyway.
                }
            }
            if (!bCopied)
                file.delete();
        }

        String sPath = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, sPath);
        values.put(MediaStore.MediaColumns.TITLE, sTitle);
        values.put(MediaStore.MediaColumns.MIME_TYPE, sMimeType);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        putTypeFlags(values, type);

        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.getContentUriForPath(sPath);
        // Any earlier row for the same path is deleted first, so rewriting a file does not leave
        // two rows for it.
        resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[] { sPath });
        Uri uri = resolver.insert(collection, values);
        if (uri == null)
            throw new IOException("The media store did not take " + sPath);
        return uri;
    }

    /**
     * Android 10 and later: inserts a pending MediaStore row in the public directory, writes the
     * audio through it and publishes it. An earlier copy of this app with the same name is
     * replaced.
     */
    private Uri insertScoped(InputStream in, String sDisplayName, String sTitle,
                             String sMimeType, int type, String sDirectory) throws IOException {
        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // Stored relative paths end in a slash, so "Ringtones" becomes "Ringtones/" for both the
        // delete match and the insert.
        String sRelativePath = sDirectory + "/";
        try {
            // This removes a copy written earlier under the same name; a row owned by another app
            // throws SecurityException and is kept.
            resolver.delete(collection,
                    MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                            + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                    new String[] { sRelativePath, sDisplayName });
        } catch (SecurityException e) {
            // A file of that name owned by another app stays; the media store renames ours.
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, sDisplayName);
        values.put(MediaStore.MediaColumns.TITLE, sTitle);
        values.put(MediaStore.MediaColumns.MIME_TYPE, sMimeType);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, sRelativePath);
        // The row stays pending, hidden from other apps, until the audio is written; the update
        // below sets IS_PENDING to 0 to publish it.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        putTypeFlags(values, type);
        Uri uri = resolver.insert(collection, values);
        if (uri == null)
            throw new IOException("The media store did not take " + sDisplayName);

        boolean bDone = false;
        try {
            OutputStream out = resolver.openOutputStream(uri);
            if (out == null)
                throw new IOException("Unable to write " + uri);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
            ContentValues published = new ContentValues();
            published.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, published, null, null);
            bDone = true;
            return uri;
        } finally {
            // On any failure after the insert, the pending row is deleted so no half-written sound
            // remains.
            if (!bDone) {
                try {
                    resolver.delete(uri, null, null);
                } catch (RuntimeException e) {
                    // The pending row is cleaned up by the media store later.
                }
            }
        }
    }

    /**
     * Marks the sound as a ringtone, notification or alarm sound (only the requested one), and
     * not as music.
     */
    private static void putTypeFlags(ContentValues values, int type) {
        // Only the flag matching the requested type is true; IS_MUSIC is false so the sound stays
        // out of music lists.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
                type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM,
                type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // The copy uses a 16 KiB buffer until read returns -1, then flushes; the caller closes
        // both streams.
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        out.flush();
    }

    /**
     * The audio MIME type for an extension such as ".ogg", "audio/mpeg" when unknown.
     */
    private static String getMimeType(String sExtension) {
        // The leading dot is removed and the text lowercased before lookup. A non-audio result
        // such as a video type is not used, so "mp4" then falls through to audio/mp4.
        String sExt = sExtension.startsWith(".") ? sExtension.substring(1) : sExtension;
        sExt = sExt.toLowerCase(Locale.US);
        String sType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(sExt);
        if (sType != null && sType.startsWith("audio/"))
            return sType;
        if ("ogg".equals(sExt) || "oga".equals(sExt))
            return "audio/ogg";
        if ("m4a".equals(sExt) || "mp4".equals(sExt))
            return "audio/mp4";
        if ("aac".equals(sExt))
            return "audio/aac";
        if ("wav".equals(sExt))
            return "audio/x-wav";
        if ("flac".equals(sExt))
            return "audio/flac";
        return DEFAULT_MIME_TYPE;
    }

    /**
     * The last path segment of a URI without its extension, for a track without a title.
     */
    private static String getBaseName(String sUri) {
        String s = sUri;
        int cut = s.indexOf('?');
        if (cut >= 0)
            s = s.substring(0, cut);
        int slash = s.lastIndexOf('/');
        if (slash >= 0)
            s = s.substring(slash + 1);
        int dot = s.lastIndexOf('.');
        if (dot > 0)
            s = s.substring(0, dot);
        return s;
    }

    /**
     * A file name made from a title: characters that file systems or the media store refuse
     * become '_', leading dots and outer blanks go, at most 100 characters, "sound" when
     * nothing is left. Example: "Rock/Roll: Live?" gives "Rock_Roll_ Live_".
     */
    static String sanitize(String sTitle) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sTitle.length(); i++) {
            char c = sTitle.charAt(i);
            // Control characters below 32 and the listed reserved characters are each replaced one
            // for one, so the length is unchanged before trimming.
            if (c < 32 || "\\/:*?\"<>|".indexOf(c) >= 0)
                sb.append('_');
            else
                sb.append(c);
        }
        String s = sb.toString().trim();
        while (s.startsWith("."))
            s = s.substring(1);
        if (s.length() > 100)
            s = s.substring(0, 100).trim();
        return s.length() > 0 ? s : "sound";
    }

    private void succeed(Intent request, int type, Uri soundUri) {
        Intent reply = new Intent(BROADCAST_RINGTONE_SET);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied first, then the type is overwritten with the value used,
        // so a request without a type still reports TYPE_RINGTONE.
        reply.putExtras(request);
        reply.putExtra(EXTRA_RINGTONE_TYPE, type);
        reply.putExtra(EXTRA_URI, soundUri.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private void fail(Intent request, int type, String sErrorMessage) {
        Intent reply = new Intent(BROADCAST_ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        reply.putExtra(EXTRA_RINGTONE_TYPE, type);
        reply.putExtra(EXTRA_ERROR_MESSAGE, sErrorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
