package com.cyritix.christianmusicringtones;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's cache file FILENAME and registers the map it holds under that name. Reports
 * LOADED, FILE_NOT_FOUND when there is no file or, with MERGE_AND_DELETE, the file was merged
 * already, or ERROR; each broadcast carries the start intent's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cyritix.christianmusicringtones.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.cyritix.christianmusicringtones.extra.MERGE_AND_DELETE", false);
        File file = getFileStreamPath(filename);
        String result = "LOADED";
        // With MERGE_AND_DELETE, a file the service reports as not found counts as missing even
        // though it exists on disk.
        if (!file.exists() || (merge && AudioCacheService.isNotFound(this, filename))) {
            result = "FILE_NOT_FOUND";
        } else {
            try (InputStream in = new FileInputStream(file)) {
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(in, AudioCacheService.getCacheCapacity()));
            } catch (IOException e) {
                // A malformed line also ends here, because read turns JSON and unknown-status
                // errors into IOException.
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.cyritix.christianmusicringtones.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every start extra, so receivers can match the reply to FILENAME and
        // MERGE_AND_DELETE.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
