/*
 * Receives a key and its new status from AudioCacheMap.setStatus.
 */
package com.cyritix.christianmusicringtones;

public interface StatusListener {
    void onStatusChanged(String filename, CacheItem.Status status);
}
