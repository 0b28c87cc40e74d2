package com.cyritix.christianmusicringtones;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the open one: the map registered under
 * AUDIO_CACHE_FILENAME, or else the one in that file, gets KEY as cached and DOWNLOADED at PATH and
 * is written back. Reports SAVED or ERROR, with the start intent's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cyritix.christianmusicringtones.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cyritix.christianmusicringtones.extra.KEY");
        String result = "SAVED";
        try {
            // The registered map is preferred, so the map in memory and the file get the same
            // change.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // With no file yet, a new map is written that holds just this item.
                map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                File file = getFileStreamPath(filename);
                if (file.exists()) {
                    try (InputStream in = new FileInputStream(file)) {
                        map = AudioCacheMap.read(in, AudioCacheService.getCacheCapacity());
                    }
                }
            }
            // Path and cached are set before the status, so a status listener on a registered map
            // sees a complete item. setPath also creates the item, so setStatus reports only a
            // real change.
            map.setPath(key, intent.getStringExtra("com.cyritix.christianmusicringtones.extra.PATH"));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        stopForeground(true);
        Intent reply = new Intent("com.cyritix.christianmusicringtones.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries KEY, PATH and AUDIO_CACHE_FILENAME back with any other start extras.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
