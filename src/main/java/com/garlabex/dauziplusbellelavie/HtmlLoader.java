/*
 * Fetches and parses the one-line status page that a streaming server publishes next to its
 * stream, as a background task. doInBackground turns the stream URI into the page URL with
 * getStatusPage and downloads at most MAX_BYTES with read, in the charset getCharset finds. It
 * hands the text to parse, which strips tags and entities and splits out the seven values. Every
 * failure path goes through fail, which reports an error kind to a ResultListener and returns
 * TrackInfo.empty(), so the task never yields null.
 */
package com.garlabex.dauziplusbellelavie;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Loads the status of a Shoutcast v1 station from the 7.html page beside its stream, for example
 * http://host:8000/7.html for the stream http://host:8000/;stream.mp3. The page's body is one
 * line: current listeners, status, peak listeners, max listeners, unique listeners, bitrate and
 * the song title, which may itself hold commas.
 *
 * execute takes the stream URI. On any failure the listener gets TrackInfo.empty(); a
 * ResultListener is told why first.
 */
final class HtmlLoader extends TrackInfoTask
{
    /**
     * A listener that is also told why a page could not be loaded. onError may be called on the
     * worker thread, before onTrackInfoLoaded.
     */
    interface ResultListener extends TrackInfoListener
    {
        /**
         * uri is the stream URI given to execute; errorKind is one of the ERROR_ constants.
         */
        void onError(String uri, int errorKind);
    }

    /** Not a Shoutcast v1 station: no http(s) URI, or the page is not a 7.html status line. Lasting. */
    static final int ERROR_NOT_SHOUTCAST = -1;
    /** Connection or read failure, time-outs included. Passing. */
    static final int ERROR_IO = -2;
    /** The server answered with an HTTP status other than 200. Lasting. */
    static final int ERROR_HTTP = -3;

    /**
     * A Shoutcast v1 server sends the stream instead of the page to clients that are not
     * browsers, so the request says it comes from one.
     */
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.110 Mobile Safari/537.36";
    /**
     * Applies separately to connecting and to each blocking read, so a stalled server ends the
     * task with ERROR_IO after about ten seconds of silence.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    // The page is a few hundred bytes; anything past this is not a 7.html page.
    private static final int MAX_BYTES = 8192;

    HtmlLoader(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(Object... params)
    {
        // Only the first parameter counts; a missing or null one leaves uri null, which
        // getStatusPage turns into ERROR_NOT_SHOUTCAST.
        String uri = params != null && params.length > 0 && params[0] != null ? params[0].toString() : null;
        URL page = getStatusPage(uri);
        if (page == null)
            return fail(uri, ERROR_NOT_SHOUTCAST);
        HttpURLConnection connection = null;
        try
        {
            // The cast holds because getStatusPage rejects every scheme but http and https.
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("Accept", "text/html");
            // getResponseCode sends the request; any status but 200, including a redirect the
            // connection does not follow itself, reports ERROR_HTTP.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return fail(uri, ERROR_HTTP);
            // read returns null for an oversized body, which is then treated like a page that does
            // not parse.
            String html = read(connection.getInputStream(), getCharset(connection.getContentType()));
            TrackInfo info = html != null ? parse(html) : null;
            if (info == null)
                return fail(uri, ERROR_NOT_SHOUTCAST);
            return info;
        }
        catch (IOException e)
        {
            // Time-outs arrive here as SocketTimeoutException, a subclass of IOException.
            return fail(uri, ERROR_IO);
        }
        catch (RuntimeException e)
        {
            // for example a proxy or URL the connection cannot handle
            e.printStackTrace();
            return fail(uri, ERROR_IO);
        }
        finally
        {
            // Runs on every return path, the fail ones included, so the connection is always
            // released.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Tells a ResultListener why the load failed, unless the task was cancelled, and returns the
     * "no info" result.
     */
    private TrackInfo fail(String uri, int errorKind)
    {
        TrackInfoListener listener = getListener();
        // The listener of a cancelled task hears nothing, but the empty result is still returned
        // from doInBackground.
        if (listener instanceof ResultListener && !isCancelled())
            ((ResultListener) listener).onError(uri, errorKind);
        return TrackInfo.empty();
    }

    /**
     * Returns scheme://host:port/7.html for an http(s) stream URI, or null for any other URI.
     */
    static URL getStatusPage(String streamUri)
    {
        if (streamUri == null)
            return null;
        try
        {
            // trim removes whitespace around the address; a string with no known scheme throws
            // MalformedURLException and gives null.
            URL stream = new URL(streamUri.trim());
            String protocol = stream.getProtocol().toLowerCase(Locale.US);
            if (!"http".equals(protocol) && !"https".equals(protocol))
                return null;
            if (stream.getHost() == null || stream.getHost().length() == 0)
                return null;
            // A port of -1 (none in the URI) keeps the scheme's default port.
            return new URL(protocol, stream.getHost(), stream.getPort(), "/7.html");
        }
        catch (MalformedURLException e)
        {
            return null;
        }
    }

    /**
     * Parses a 7.html page, or returns null when it is not one. The first six values must be
     * numbers; the seventh, the song title, is the rest of the line.
     */
    static TrackInfo parse(String html)
    {
        // Only the body's text counts, without tags.
        String text = html;
        // Used only to find tag positions; the text itself is cut from html, so the title keeps
        // its case.
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body");
        if (start >= 0)
        {
            start = lower.indexOf('>', start);
            // A "<body" with no closing '>' cannot be a status page.
            if (start < 0)
                return null;
            int end = lower.indexOf("</body", start);
            // Without a "</body" the text runs to the end of the page.
            text = html.substring(start + 1, end >= 0 ? end : html.length());
        }
        // Tags go before entities are decoded, so an encoded "&lt;" in the title becomes "<"
        // instead of being stripped as part of a tag.
        text = decodeEntities(text.replaceAll("<[^>]*>", "")).trim();
        // Example: "3,1,10,100,5,128,Artist - Song, Live" gives six numbers and the title "Artist
        // - Song, Live"; the limit of 7 keeps the title's comma.
        String[] values = text.split(",", 7);
        if (values.length < 7)
            return null;
        int[] numbers = new int[6];
        try
        {
            // Each value is trimmed, so "3, 1" parses; a blank, non-numeric or out-of-int-range
            // value rejects the whole page.
            for (int i = 0; i < numbers.length; i++)
                numbers[i] = Integer.parseInt(values[i].trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        return new TrackInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], values[6].trim());
    }

    /**
     * Replaces the character references a song title may hold: the named ones amp, lt, gt, quot
     * and apos, and numeric ones.
     */
    private static String decodeEntities(String text)
    {
        // Without any '&' the text is returned as it is, with no copy.
        if (text.indexOf('&') < 0)
            return text;
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length())
        {
            char c = text.charAt(i);
            // A reference counts only when a ';' follows within ten characters and the name
            // between is not empty: in "&amp;" at i = 0 the ';' is at 4, so the name is "amp". A
            // lone '&' or "&;" is copied unchanged.
            int semicolon = c == '&' ? text.indexOf(';', i) : -1;
            if (semicolon > i + 1 && semicolon - i <= 10)
            {
                String name = text.substring(i + 1, semicolon);
                String value = null;
                if ("amp".equals(name))
                    value = "&";
                else if ("lt".equals(name))
                    value = "<";
                else if ("gt".equals(name))
                    value = ">";
                else if ("quot".equals(name))
                    value = "\"";
                else if ("apos".equals(name))
                    value = "'";
                else if (name.charAt(0) == '#')
                {
                    try
                    {
                        // "x" or "X" after '#' means hexadecimal, otherwise decimal; "&#;" and
                        // "&#x;" throw and stay literal.
                        int code = name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X') ?
                                Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
                        // Negative or too large numbers are not code points and stay literal;
                        // toChars gives two chars for a code point beyond the basic plane.
                        if (Character.isValidCodePoint(code))
                            value = new String(Character.toChars(code));
                    }
                    catch (NumberFormatException e)
                    {
                        // not a character reference: kept as it is
                    }
                }
                if (value != null)
                {
                    out.append(value);
                    // Skips past the ';' so the reference's own characters are not copied as well.
                    i = semicolon + 1;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /**
     * Reads at most MAX_BYTES of the page. Returns null when the page is longer, since a status
     * page never is.
     */
    private static String read(InputStream in, Charset charset) throws IOException
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                bytes.write(buffer, 0, count);
                // Checked after each chunk, so the body is rejected as soon as its total passes
                // 8192 bytes, without reading the rest.
                if (bytes.size() > MAX_BYTES)
                    return null;
            }
            // Decoded only once all bytes are in, so a multi-byte character split between two
            // chunks still decodes whole.
            return new String(bytes.toByteArray(), charset);
        }
        finally
        {
            // Closes the stream on the early null and on read errors as well.
            in.close();
        }
    }

    /**
     * The charset named in a Content-Type header, UTF-8 when none or an unknown one.
     */
    private static Charset getCharset(String contentType)
    {
        if (contentType != null)
        {
            // The search ignores case, but the name is cut from the original header.
            int index = contentType.toLowerCase(Locale.US).indexOf("charset=");
            if (index >= 0)
            {
                // Example: "text/html; charset=\"ISO-8859-1\"; x=y" gives the name ISO-8859-1 once
                // the tail after ';' and the quotes are removed.
                String name = contentType.substring(index + 8).trim();
                int end = name.indexOf(';');
                if (end >= 0)
                    name = name.substring(0, end).trim();
                name = name.replace("\"", "");
                try
                {
                    // An empty, illegal or unsupported name throws an unchecked exception, caught
                    // below.
                    return Charset.forName(name);
                }
                catch (RuntimeException e)
                {
                    // unknown or illegal name: the default below
                }
            }
        }
        return Charset.forName("UTF-8");
    }
}
