/*
 * Stand-in media server for local runs and tests.
 *
 * The app's second screen plays a podcast feed, remote audio files and a live (Shoutcast style) stream.
 * The podcast host, the audio host and the Shoutcast server they would come from can't be had here, so this
 * one small JDK-only server stands in for all three:
 *
 *   /podcast.xml, /<file>, /media/<file>   files from stubs/media/ (the RSS feed and the audio it names)
 *   /stream                                an endless live stream: loops stubs/media/stream.ogg in chunks,
 *                                          with icy-name / icy-br headers
 *   /7.html                                Shoutcast v1 status, computed from the /stream connections served:
 *                                          <html><body>current,status,peak,max,unique,bitrate,title</body></html>
 *
 * Run from the project folder:   java stubs/MediaServer.java [port]      (port 8080 by default)
 * It listens on 127.0.0.1 only. Stop it with Ctrl-C.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaServer
{
    static final int DEFAULT_PORT = 8080;
    static final String STREAM_FILE = "stream.ogg";
    static final String STREAM_NAME = "Stand-in Radio";
    static final String STREAM_TITLE = "Stand-in Radio - Tone loop";
    static final int BITRATE_KBPS = 16;
    static final int MAX_LISTENERS = 32;
    static final int CHUNK_SIZE = 1024;

    final int port;
    final File mediaDir;

    // Live stream statistics, guarded by "this".
    int currentListeners;
    int peakListeners;
    final Set<String> uniqueListeners = new HashSet<String>();

    MediaServer(int port, File mediaDir)
    {
        this.port = port;
        this.mediaDir = mediaDir;
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dir = findMediaDir();
        if (dir == null)
        {
            System.err.println("MediaServer: stubs/media/ not found");
            System.exit(1);
        }
        new MediaServer(port, dir).start();
    }

    /** stubs/media relative to the working directory, else media/ beside this source file. */
    static File findMediaDir()
    {
        File[] candidates = { new File("stubs/media"), new File("media"), null };
        try
        {
            // Under single-file source launch the code source is the .java file itself.
            File source = new File(MediaServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            File folder = source.isDirectory() ? source : source.getParentFile();
            candidates[2] = new File(folder, "media");
        } catch (Exception e)
        {
            // no code source: working directory only
        }
        for (File f : candidates)
        {
            if (f != null && f.isDirectory())
            {
                return f.getAbsoluteFile();
            }
        }
        return null;
    }

    void start() throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                try
                {
                    route(exchange);
                } catch (IOException e)
                {
                    // client went away
                } finally
                {
                    exchange.close();
                }
            }
        });
        // /stream holds a thread for as long as its listener stays.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("MediaServer: http://127.0.0.1:" + port + "/ serving " + mediaDir);
    }

    void route(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        System.out.println(exchange.getRequestMethod() + " " + path + " from "
                + exchange.getRemoteAddress().getAddress().getHostAddress());
        if (path.equals("/stream"))
        {
            serveStream(exchange);
        } else if (path.equals("/7.html"))
        {
            // This stub sends the status page to every client, whereas a Shoutcast v1 server sends
            // the stream instead of /7.html to clients whose User-Agent is not a browser's, as the
            // test's station() does.
            serveStatus(exchange);
        } else
        {
            String name = path.startsWith("/media/") ? path.substring(7) : path.substring(1);
            if (name.length() == 0 || name.contains("/") || name.contains("\\") || name.startsWith("."))
            {
                sendText(exchange, 404, "text/plain", "Not found");
                return;
            }
            serveFile(exchange, new File(mediaDir, name));
        }
    }

    static String contentType(String name)
    {
        String n = name.toLowerCase();
        if (n.endsWith(".ogg") || n.endsWith(".oga")) return "audio/ogg";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".xml") || n.endsWith(".rss")) return "application/rss+xml; charset=utf-8";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    /** A whole file, or one "bytes=a-b" range of it. The feed's own address is fixed up when the port differs. */
    void serveFile(HttpExchange exchange, File file) throws IOException
    {
        if (!file.isFile())
        {
            sendText(exchange, 404, "text/plain", "Not found");
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        if (port != DEFAULT_PORT && file.getName().endsWith(".xml"))
        {
            String text = new String(data, StandardCharsets.UTF_8)
                    .replace("http://localhost:" + DEFAULT_PORT + "/", "http://localhost:" + port + "/");
            data = text.getBytes(StandardCharsets.UTF_8);
        }
        int start = 0;
        int end = data.length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null)
        {
            Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
            if (m.matches() && (m.group(1).length() > 0 || m.group(2).length() > 0))
            {
                if (m.group(1).length() == 0)
                {
                    start = Math.max(0, data.length - Integer.parseInt(m.group(2)));
                } else
                {
                    start = Integer.parseInt(m.group(1));
                    if (m.group(2).length() > 0)
                    {
                        end = Math.min(end, Integer.parseInt(m.group(2)));
                    }
                }
                if (start > end)
                {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        int length = end - start + 1;
        if (exchange.getRequestMethod().equalsIgnoreCase("HEAD"))
        {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, length);
        OutputStream out = exchange.getResponseBody();
        out.write(data, start, length);
        out.close();
    }

    /** Endless stream: the source file over and over, in chunks paced to the configured bitrate. */
    void serveStream(HttpExchange exchange) throws IOException
    {
        File file = new File(mediaDir, STREAM_FILE);
        if (!file.isFile())
        {
            sendText(exchange, 503, "text/plain", "No stream source");
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.getResponseHeaders().set("icy-name", STREAM_NAME);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
        exchange.getResponseHeaders().set("icy-pub", "0");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        if (exchange.getRequestMethod().equalsIgnoreCase("HEAD"))
        {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this)
        {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(client);
        }
        try
        {
            // No icy-metaint header is sent, and no title blocks are put into the audio even when
            // the client asks with Icy-MetaData: 1, unlike a Shoutcast server, which then
            // interleaves metadata into the stream.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            long bytesPerSecond = BITRATE_KBPS * 1000L / 8;
            long started = System.currentTimeMillis();
            long sent = 0;
            while (true)
            {
                for (int offset = 0; offset < data.length; offset += CHUNK_SIZE)
                {
                    int n = Math.min(CHUNK_SIZE, data.length - offset);
                    out.write(data, offset, n);
                    out.flush();
                    sent += n;
                    long due = started + sent * 1000 / bytesPerSecond;
                    long wait = due - System.currentTimeMillis();
                    if (wait > 0)
                    {
                        Thread.sleep(wait);
                    }
                }
            }
        } catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        } finally
        {
            synchronized (this)
            {
                currentListeners--;
            }
        }
    }

    /** Shoutcast v1 status line: current,status,peak,max,unique,bitrate,title. */
    void serveStatus(HttpExchange exchange) throws IOException
    {
        String body;
        synchronized (this)
        {
            // The status field is always 1 and the title always STREAM_TITLE here, whereas a
            // Shoutcast v1 server reports whether a source is connected and the title that is
            // playing now.
            body = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size()
                    + "," + BITRATE_KBPS + "," + STREAM_TITLE;
        }
        sendText(exchange, 200, "text/html; charset=utf-8", "<html><body>" + body + "</body></html>");
    }

    static void sendText(HttpExchange exchange, int status, String type, String text) throws IOException
    {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        if (exchange.getRequestMethod().equalsIgnoreCase("HEAD"))
        {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }
}
