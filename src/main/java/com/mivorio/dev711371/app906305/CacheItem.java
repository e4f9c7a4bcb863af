/*
 * Holds one track's cache record as public fields that callers read and overwrite directly.
 * empty() hands out one shared record in the NONE state, with no file and no stored position.
 */
package com.mivorio.dev711371.app906305;

/**
 * One entry of the audio cache: a track's download and playback status and where its file is.
 */
public class CacheItem {
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Every empty() call returns this same object, so writing to its fields changes what all later
     * empty() calls see.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public Status status = Status.NONE;
    /**
     * The downloaded file is kept in the cache.
     */
    public boolean cached;
    /**
     * The path of the track's file in the cache folder, or "" before a download is queued.
     */
    public String fileName = "";
    public String tempPath = "";
    /**
     * The stored playback position, in milliseconds.
     */
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
