/*
 * Immutable track info for one item, with one constructor per kind of source: the tag constructor
 * zeroes every station field and the station constructor blanks the four tags, so each instance
 * carries one kind only. Every String field passes through nonNull, so readers can test length
 * without a null check.
 */
package com.garlabex.dauziplusbellelavie;

/**
 * Track info loaded for one item: the tags of a file or asset, or the status line of a
 * Shoutcast v1 station (its 7.html page). Fields the source does not give are "" or 0.
 */
final class TrackInfo
{
    /**
     * Built with the tag constructor, so all strings are empty and all counts 0; only its identity
     * marks it, since a tag read that finds no tags holds the same contents.
     */
    private static final TrackInfo EMPTY = new TrackInfo("", "", "", "");

    // file/asset tags
    final String title;
    final String artist;
    final String album;
    final String year;

    // Shoutcast 7.html; status is STREAMSTATUS, 0 when the station is offline
    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String streamTitle;

    /**
     * Track info from the tags of a file or asset. A null tag counts as absent.
     */
    TrackInfo(String title, String artist, String album, String year)
    {
        this.title = nonNull(title);
        this.artist = nonNull(artist);
        this.album = nonNull(album);
        this.year = nonNull(year);
        this.status = 0;
        this.currentListeners = 0;
        this.uniqueListeners = 0;
        this.peakListeners = 0;
        this.maxListeners = 0;
        this.bitrate = 0;
        this.streamTitle = "";
    }

    /**
     * Track info from a station's status line, in the order of 7.html.
     */
    TrackInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String streamTitle)
    {
        this.title = "";
        this.artist = "";
        this.album = "";
        this.year = "";
        // The parameters arrive in 7.html's field order, which differs from the field order here,
        // so status is the second argument, not the first.
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.streamTitle = nonNull(streamTitle);
    }

    /**
     * The title of the song the station is playing; never null, "" when none.
     */
    String getStreamTitle()
    {
        return streamTitle;
    }

    /**
     * The one shared "no info" instance. Callers compare with it by reference, so a loader never
     * returns it for a success.
     */
    static TrackInfo empty()
    {
        return EMPTY;
    }

    private static String nonNull(String s)
    {
        return s != null ? s : "";
    }
}
