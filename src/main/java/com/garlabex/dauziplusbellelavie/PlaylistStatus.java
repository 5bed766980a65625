package com.garlabex.dauziplusbellelavie;

/**
 * Where a playlist manager is in its load, expand and save work. The managers store it by
 * {@code name()} in their preferences and in the STATUS broadcast extra and read it back with
 * {@code valueOf}, so the constant names must not change.
 */
public enum PlaylistStatus {

    /**
     * Nothing has been stored yet.
     */
    UNKNOWN,

    /**
     * A load request is running.
     */
    LOADING,

    /**
     * The saved file was read and is young enough to use.
     */
    FRESH,

    /**
     * The saved file was read but is older than the age limit, or dated in the future.
     */
    STALE,

    /**
     * There is no saved file.
     */
    NOT_FOUND,

    /**
     * The saved file could not be read, or no file name was given.
     */
    ERROR_LOADING,

    /**
     * A load was cancelled; its result, if any, was dropped.
     */
    CANCELLED_LOADING,

    /**
     * An expand request is running.
     */
    EXPANDING,

    /**
     * The playlist was rebuilt from the resource arrays, with its feeds fetched.
     */
    EXPANDED,

    /**
     * The playlist could not be expanded, for example because a feed could not be fetched.
     */
    ERROR_EXPANDING,

    /**
     * An expansion was cancelled; its result, if any, was dropped.
     */
    CANCELLED_EXPANDING,

    /**
     * A save request is running.
     */
    SAVING,

    /**
     * The playlist was written to its file.
     */
    SAVED,

    /**
     * The playlist could not be written.
     */
    ERROR_SAVING
}
