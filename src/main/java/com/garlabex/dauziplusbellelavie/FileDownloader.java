/*
 * Accepts download and cancel requests as service start intents and keeps pending downloads in a
 * queue shared under one lock. A single worker thread drains the queue, running each job through
 * openConnection, the copy loop and a final rename. Cancels match requests by URI and request
 * time: queued ones are dropped at once, and the running job is flagged so its worker ends it.
 * Replies are local broadcasts that copy the request's extras, and the worker posts stopIfIdle
 * back to the main thread once the queue is empty.
 */
package com.garlabex.dauziplusbellelavie;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Downloads remote files one at a time on a worker thread. A request (no action) names the
 * remote URI and the destination path; the file is written to the path plus ".tmp" and renamed
 * when complete. CANCEL is handled in onStartCommand on the main thread, so it does not wait
 * behind the running download. Every reply is a local broadcast that carries all the extras of
 * the request it answers. The service stops itself when it has nothing left to do.
 */
public class FileDownloader extends Service {

    /**
     * The only action handled specially; any other action, or none, is taken as a download
     * request.
     */
    static final String ACTION_CANCEL = "com.garlabex.dauziplusbellelavie.FileDownloader.action.CANCEL";

    /**
     * Receivers tell replies apart by action and find the request they answer through the copied
     * extras.
     */
    private static final String BROADCAST_DOWNLOADING = "com.garlabex.dauziplusbellelavie.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.garlabex.dauziplusbellelavie.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.garlabex.dauziplusbellelavie.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.garlabex.dauziplusbellelavie.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.garlabex.dauziplusbellelavie.FileDownloader.broadcast.ERROR";

    /**
     * TIMESTAMP orders requests against cancels; the two byte counts and ERROR_MESSAGE are only
     * added to replies.
     */
    private static final String EXTRA_FROM_URI = "com.garlabex.dauziplusbellelavie.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.garlabex.dauziplusbellelavie.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.garlabex.dauziplusbellelavie.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "com.garlabex.dauziplusbellelavie.extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = "com.garlabex.dauziplusbellelavie.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.garlabex.dauziplusbellelavie.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.garlabex.dauziplusbellelavie.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.garlabex.dauziplusbellelavie.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.garlabex.dauziplusbellelavie.extra.ERROR_MESSAGE";

    /**
     * The timeouts apply to each connection opened, so a chain of redirects can spend several of
     * them.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final int MAX_REDIRECTS = 10;

    /**
     * Shortest time between two PROGRESS replies of one download; each one makes the cache
     * service update its notification.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * One download request being run.
     */
    private static final class Job {
        /**
         * request is kept whole so every reply can copy its extras; uri and timestamp are read
         * once for matching in cancel.
         */
        final Intent request;
        final String uri;
        final long timestamp;

        /**
         * Set on the main thread by a cancel; the worker checks it between reads.
         */
        volatile boolean cancelled;

        /**
         * The open connection, so that a cancel can break a read that is waiting.
         */
        volatile HttpURLConnection connection;

        Job(Intent request) {
            this.request = request;
            this.uri = request.getStringExtra(EXTRA_FROM_URI);
            // A request without TIMESTAMP gets 0, so any cancel whose time is 0 or later matches
            // it.
            this.timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);
        }

        /**
         * Marks the job cancelled and closes its connection on a separate thread, since closing a
         * socket is network work the main thread must not do.
         */
        void cancel() {
            this.cancelled = true;
            // Read once into a local, since the worker may clear the field at the same moment.
            final HttpURLConnection conn = this.connection;
            // If the worker has not stored the connection yet, only the flag is set, and download
            // sees it once the response code has arrived.
            if (conn != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // One close at a time: the JVM's keep-alive stream can leave a second,
                        // concurrent close waiting while it drains the rest of the response.
                        synchronized (Job.this) {
                            conn.disconnect();
                        }
                    }
                }, "FileDownloader-cancel").start();
            }
        }
    }

    /**
     * Guards queue, currentJob and worker.
     */
    private final Object lock = new Object();

    /**
     * Requests waiting to run, oldest first.
     */
    private final LinkedList<Intent> queue = new LinkedList<>();

    /**
     * The job the worker is running, or null.
     */
    private Job currentJob;

    /**
     * The worker thread, or null when none runs. It is cleared, under the lock, in the same step
     * that finds the queue empty, so a request queued later always starts a new worker.
     */
    private Thread worker;

    /**
     * The latest start id, for stopSelf. Main thread only.
     */
    private int lastStartId;

    /**
     * Set in onDestroy so that a stopIfIdle arriving afterwards does nothing.
     */
    private boolean destroyed;

    /**
     * Both are set in onCreate, before any onStartCommand can start a worker that uses them.
     */
    private Handler mainHandler;

    private LocalBroadcastManager broadcastManager;

    /**
     * Runs on the main thread once the worker has finished; stops the service when idle.
     */
    private final Runnable stopIfIdleRunnable = new Runnable() {
        @Override
        public void run() {
            stopIfIdle();
        }
    };

    /**
     * Takes requests from the queue and runs them one at a time until the queue is empty.
     */
    private final Runnable workLoop = new Runnable() {
        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            while (true) {
                Job job;
                // Taking the next request and clearing worker happen in one locked step. So
                // enqueue either still sees this worker and its request is polled here, or sees
                // null and starts a new worker.
                synchronized (lock) {
                    Intent next = queue.poll();
                    if (next == null) {
                        worker = null;
                        break;
                    }
                    job = new Job(next);
                    // currentJob is published under the lock so that cancel can find it while
                    // download runs outside the lock.
                    currentJob = job;
                }
                try {
                    // Runs without the lock held, so enqueue and cancel on the main thread never
                    // wait for network work.
                    download(job);
                } catch (RuntimeException e) {
                    // A failure of one job must not take the worker down with the other jobs.
                    sendReply(BROADCAST_ERROR, job.request, e.toString());
                } finally {
                    synchronized (lock) {
                        // Cleared even after an exception, so a later cancel for the same URI
                        // cannot hit a finished job.
                        currentJob = null;
                    }
                }
            }
            // Posted rather than called, since stopIfIdle belongs to the main thread; if a new
            // worker has started meanwhile, stopIfIdle sees it and keeps the service running.
            mainHandler.post(stopIfIdleRunnable);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.init(this);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded before the intent is handled, so stopIfIdle below uses the newest id.
        this.lastStartId = startId;
        if (intent != null) {
            // A cancel for a URI with nothing queued or running does nothing beyond the idle
            // check.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // A cancel without a time covers every request for the URI.
                cancel(intent.getStringExtra(EXTRA_FROM_URI),
                        intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));
            } else {
                enqueue(intent);
            }
        }
        // Runs after every command, so a cancel or null intent that arrives while nothing is
        // queued or running stops the service at once.
        stopIfIdle();
        // A killed download is not restarted; the cache service asks again when it needs to.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Set first; together with removeCallbacks this keeps a late stopIfIdle from calling
        // stopSelf on a destroyed service.
        this.destroyed = true;
        this.mainHandler.removeCallbacks(this.stopIfIdleRunnable);
        // Nothing is left behind silently: queued requests and the running one end as CANCELLED.
        List<Intent> dropped;
        Job running;
        // The queue is emptied under the lock and the replies are sent after it, so no broadcast
        // goes out while the lock is held.
        synchronized (this.lock) {
            dropped = new ArrayList<>(this.queue);
            this.queue.clear();
            running = this.currentJob;
        }
        for (Intent request : dropped) {
            sendReply(BROADCAST_CANCELLED, request, null);
        }
        // The running job answers CANCELLED itself, from download, once its worker notices the
        // flag.
        if (running != null)
            running.cancel();
        super.onDestroy();
    }

    /**
     * Adds a request to the queue and starts the worker if none runs.
     */
    private void enqueue(Intent request) {
        synchronized (this.lock) {
            this.queue.add(request);
            // worker is non-null only while a loop runs, so at most one worker exists; a further
            // request just joins the queue.
            if (this.worker == null) {
                this.worker = new Thread(this.workLoop, "FileDownloader");
                this.worker.start();
            }
        }
    }

    /**
     * Drops the queued requests for sUri made at or before the cancel time, and aborts the
     * running one if it matches. Each of them is answered with CANCELLED: the dropped ones here,
     * the running one by the worker once it has stopped.
     */
    private void cancel(String sUri, long cancelTime) {
        // Without a URI nothing can match, so nothing is cancelled and no reply is sent.
        if (sUri == null || sUri.length() == 0)
            return;
        List<Intent> dropped = new ArrayList<>();
        Job running = null;
        synchronized (this.lock) {
            Iterator<Intent> it = this.queue.iterator();
            while (it.hasNext()) {
                Intent request = it.next();
                // A request matches when its URI is equal and it was made at or before the cancel;
                // for example, a cancel at time 100 drops requests made at 40 and at 100 but keeps
                // one made at 120.
                if (sUri.equals(request.getStringExtra(EXTRA_FROM_URI))
                        && request.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelTime) {
                    it.remove();
                    dropped.add(request);
                }
            }
            // The running job is tested the same way; it stays in place and only gets its flag
            // set, since the worker owns it.
            if (this.currentJob != null && sUri.equals(this.currentJob.uri)
                    && this.currentJob.timestamp <= cancelTime) {
                running = this.currentJob;
            }
        }
        for (Intent request : dropped) {
            sendReply(BROADCAST_CANCELLED, request, null);
        }
        if (running != null)
            running.cancel();
    }

    /**
     * Stops the service when no worker runs and nothing is queued. Main thread only. stopSelf
     * with the latest start id does nothing if another start is already on its way.
     */
    private void stopIfIdle() {
        if (this.destroyed)
            return;
        boolean bIdle;
        synchronized (this.lock) {
            // Both are read in one locked step, matching the step in workLoop that clears worker
            // when it finds the queue empty.
            bIdle = this.worker == null && this.queue.isEmpty();
        }
        if (bIdle)
            stopSelf(this.lastStartId);
    }

    /**
     * Runs one download on the worker thread and sends its replies: DOWNLOADING when it starts,
     * PROGRESS while it runs, then DOWNLOADED, CANCELLED or ERROR.
     */
    private void download(Job job) {
        Intent request = job.request;
        String sPath = request.getStringExtra(EXTRA_TO_PATH);
        // A job cancelled between being polled and starting gets CANCELLED without any network
        // work.
        if (job.cancelled) {
            sendReply(BROADCAST_CANCELLED, request, null);
            return;
        }
        if (job.uri == null || job.uri.length() == 0 || sPath == null || sPath.length() == 0) {
            sendReply(BROADCAST_ERROR, request, "No URI or no destination to download");
            return;
        }
        // No network is an error, not a cancel, so the request ends at once with ERROR.
        if (!NetworkUtils.isConnected()) {
            sendReply(BROADCAST_ERROR, request, "No network connection to download " + job.uri);
            return;
        }
        // DOWNLOADING comes only after the early checks, so a request rejected above gets ERROR or
        // CANCELLED without it.
        sendReply(BROADCAST_DOWNLOADING, request, null);

        File dest = new File(sPath);
        boolean bOverwrite = request.getBooleanExtra(EXTRA_OVERWRITE, false);
        if (!bOverwrite && dest.exists()) {
            // The destination is complete, since files only get there by a rename once fully
            // downloaded. Without OVERWRITE it is kept and taken as the download.
            sendReply(BROADCAST_DOWNLOADED, request, null);
            return;
        }

        // A sibling file keeps a partial download out of dest; for example, /x/a.mp3 is first
        // written as /x/a.mp3.tmp.
        File temp = new File(sPath + ".tmp");
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        String sError = null;
        boolean bDone = false;
        long doneBytes = 0;
        long totalBytes = -1;
        try {
            File parent = dest.getParentFile();
            // If the directories cannot be made, opening the temp file throws and the request ends
            // with ERROR.
            if (parent != null)
                parent.mkdirs();
            conn = openConnection(job.uri, request.getStringExtra(EXTRA_ACCEPT_HEADER));
            // Stored so that a cancel from now on can disconnect it and break a read that is
            // waiting.
            job.connection = conn;
            int code = conn.getResponseCode();
            String sType = conn.getContentType();
            // Tested after the response arrives, since a cancel during openConnection can only set
            // the flag.
            if (job.cancelled) {
                // Nothing more to do; CANCELLED is sent below.
            } else if (code < 200 || code >= 300) {
                // For example, a 404 with the message Not Found becomes "HTTP 404 Not Found for"
                // followed by the URI.
                sError = "HTTP " + code
                        + (conn.getResponseMessage() != null ? " " + conn.getResponseMessage() : "")
                        + " for " + job.uri;
            } else if (isUnacceptable(sType,
                    request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
                sError = "Unacceptable content type " + sType + " for " + job.uri;
            } else {
                // Content-Length only feeds the progress total and the short-download check. When
                // it is missing it is -1, progress reports a total of 0 and the check is skipped.
                totalBytes = parseLength(conn.getHeaderField("Content-Length"));
                // With a Content-Encoding, the byte count need not match Content-Length, so such
                // responses skip the length check below.
                boolean bEncoded = conn.getHeaderField("Content-Encoding") != null;
                in = conn.getInputStream();
                out = new FileOutputStream(temp);
                byte[] buffer = new byte[16384];
                long lastProgress = 0;
                int n;
                // The flag is tested before each read, so a cancel stops the loop within one
                // 16384-byte buffer, or at once if the disconnect breaks a waiting read with an
                // IOException.
                while (!job.cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    doneBytes += n;
                    long now = System.nanoTime() / 1000000L;
                    // The first buffer always sends PROGRESS; later ones send only once 250 ms
                    // have passed. For example, with a send at t and reads at t+100 and t+260,
                    // only the read at t+260 sends.
                    if (lastProgress == 0 || now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        sendProgress(request, doneBytes, totalBytes);
                    }
                }
                // Closed before the rename, so every byte is flushed to temp and the file is no
                // longer open when it is moved.
                out.close();
                out = null;
                if (!job.cancelled) {
                    // For example, 3000 of 5000 bytes with no encoding is an error and the temp
                    // file is removed below; 5000 or more passes.
                    if (totalBytes > 0 && !bEncoded && doneBytes < totalBytes) {
                        sError = "Download of " + job.uri + " ended after " + doneBytes + " of "
                                + totalBytes + " bytes";
                    } else if (dest.exists() && !dest.delete()) {
                        sError = "Unable to replace " + sPath;
                    } else if (!temp.renameTo(dest)) {
                        sError = "Unable to move the download to " + sPath;
                    } else {
                        bDone = true;
                    }
                }
            }
        } catch (IOException e) {
            // An exception after a cancel is the expected result of the disconnect, so the request
            // ends as CANCELLED, not ERROR.
            if (!job.cancelled)
                sError = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            // Not at the same time as a cancel's disconnect (see Job.cancel).
            synchronized (job) {
                closeQuietly(in);
                closeQuietly(out);
                if (conn != null)
                    conn.disconnect();
            }
            // Cleared so that a cancel from now on finds no connection and only sets the flag.
            job.connection = null;
            // A partial file never stays behind.
            if (!bDone && temp.exists())
                temp.delete();
        }

        if (bDone) {
            // A last PROGRESS shows the download complete before DOWNLOADED.
            sendProgress(request, doneBytes, totalBytes > 0 ? totalBytes : doneBytes);
            sendReply(BROADCAST_DOWNLOADED, request, null);
        } else if (job.cancelled) {
            sendReply(BROADCAST_CANCELLED, request, null);
        } else {
            sendReply(BROADCAST_ERROR, request, sError);
        }
    }

    /**
     * Opens a GET connection to sUri and follows redirects (301, 302, 303, 307, 308) itself, so
     * that a move between http and https is followed too, which HttpURLConnection does not do.
     * The response of the returned connection is not a redirect; its code may still be an
     * error.
     *
     * @param sUri The http or https address.
     * @param sAccept The Accept header to send, or null or "" for none.
     */
    static HttpURLConnection openConnection(String sUri, String sAccept) throws IOException {
        // A malformed URI throws MalformedURLException, an IOException, which download reports as
        // ERROR.
        URL url = new URL(sUri);
        // redirects counts the hops followed so far; with MAX_REDIRECTS at 10, at most ten
        // redirects are followed and an eleventh redirect response throws.
        for (int redirects = 0; ; redirects++) {
            String protocol = url.getProtocol();
            // Checked on every hop, so a redirect to another scheme fails instead of being opened.
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol))
                throw new IOException("Unsupported protocol " + protocol + " in " + url);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Automatic following is turned off so that every hop passes through the checks of
            // this loop.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("GET");
            if (sAccept != null && sAccept.length() > 0)
                conn.setRequestProperty("Accept", sAccept);
            // Sends the request and waits for the status line, within the timeouts set above.
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
                String location = conn.getHeaderField("Location");
                // The redirect response is dropped before the next hop so its connection is not
                // left open.
                conn.disconnect();
                if (location == null || location.length() == 0)
                    throw new IOException("HTTP " + code + " without a location for " + url);
                if (redirects >= MAX_REDIRECTS)
                    throw new IOException("Too many redirects for " + sUri);
                // A relative location is taken relative to the address that sent it.
                url = new URL(url, location);
                continue;
            }
            return conn;
        }
    }

    /**
     * True if the content type (parameters ignored) is in the list. An entry "type/*" matches
     * every subtype. A missing content type is acceptable.
     */
    private static boolean isUnacceptable(String sContentType, ArrayList<String> unacceptable) {
        if (sContentType == null || unacceptable == null)
            return false;
        String sType = sContentType;
        // For example, "Text/HTML; charset=UTF-8" becomes "text/html" before it is compared.
        int semicolon = sType.indexOf(';');
        if (semicolon >= 0)
            sType = sType.substring(0, semicolon);
        sType = sType.trim().toLowerCase(Locale.US);
        for (String entry : unacceptable) {
            if (entry == null)
                continue;
            String sEntry = entry.trim().toLowerCase(Locale.US);
            if (sEntry.equals(sType))
                return true;
            if (sEntry.endsWith("/*")
                    && sType.startsWith(sEntry.substring(0, sEntry.length() - 1)))
                return true;
        }
        return false;
    }

    /**
     * The Content-Length header as a number, or -1 when missing or invalid.
     */
    private static long parseLength(String sLength) {
        if (sLength != null) {
            try {
                // Surrounding spaces are trimmed; a negative value parses as it is, and the
                // callers' greater-than-zero tests then treat it as unknown.
                return Long.parseLong(sLength.trim());
            } catch (NumberFormatException e) {
                // Treated as unknown.
            }
        }
        return -1;
    }

    /**
     * Close failures are ignored, since the outcome of the download has already been decided.
     */
    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // Nothing more to do with it.
            }
        }
    }

    private void sendProgress(Intent request, long doneBytes, long totalBytes) {
        Intent reply = createReply(BROADCAST_PROGRESS, request);
        reply.putExtra(EXTRA_PROGRESS_BYTES, doneBytes);
        // 0 when the size is unknown.
        reply.putExtra(EXTRA_TOTAL_BYTES, totalBytes > 0 ? totalBytes : 0L);
        this.broadcastManager.sendBroadcast(reply);
    }

    /**
     * Sends a reply with all extras of the request (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
     * AUTOPLAY, AUTOPLAY_INTENT and the rest), plus ERROR_MESSAGE when one is given.
     */
    private void sendReply(String sAction, Intent request, String sErrorMessage) {
        Intent reply = createReply(sAction, request);
        if (sErrorMessage != null)
            reply.putExtra(EXTRA_ERROR_MESSAGE, sErrorMessage);
        this.broadcastManager.sendBroadcast(reply);
    }

    private static Intent createReply(String sAction, Intent request) {
        Intent reply = new Intent(sAction);
        // Every reply gets CATEGORY_DEFAULT, so receivers whose filters name that category still
        // match.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = request.getExtras();
        // A request without extras gives a reply that carries only the action and the category.
        if (extras != null)
            reply.putExtras(extras);
        return reply;
    }
}
