package com.cyritix.christianmusicringtones;

/**
 * One item of the audio cache: the URL it is downloaded from (its key), the local file path, its
 * status, the download progress and whether its file is cached.
 */
public class CacheItem {
    /**
     * Files store the constant's name, so renaming a constant makes saved files fail to load.
     */
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String key = "";
    public String path = "";
    public Status status = Status.READY;
    public int progress;
    public boolean cached;

    /**
     * An item that is in no cache, returned for unknown keys.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
