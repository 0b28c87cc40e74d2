/*
 * Operations a client bound to the cache service calls on cache items, each keyed by the URL it is
 * downloaded from: starting or requesting downloads, setting status and progress, pinning, reading
 * an item's path, file name and state, and deleting it.
 */
package com.cyritix.christianmusicringtones;

import android.app.PendingIntent;

/**
 * The audio cache as a bound client sees it.
 */
public interface AudioCache {
    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void setProgress(String fromUri, int progress);

    void setStatusWithProgress(String fromUri, int progress, CacheItem.Status status);

    void setStatus(String fromUri, CacheItem.Status status);

    String getCacheDirectory();

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    String getItemPath(String fromUri);

    String getItemFileName(String fromUri);

    void setItemPinned(String fromUri, boolean pinned);

    CacheItem getItem(String fromUri);

    boolean requestDownload(String fromUri);

    boolean deleteItem(String key);
}
