package com.cyritix.christianmusicringtones;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app's file of that name, in the foreground, and
 * reports SAVED, CANCELLED when no map is registered under the name, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start goes foreground. onHandleIntent leaves the foreground at the end of each
        // intent it handles, later, on the worker thread.
        startForeground(R.id.audio_cache_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cyritix.christianmusicringtones.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        // No map registered under the name: the file is left untouched.
        if (map == null) {
            result = "CANCELLED";
        } else {
            // MODE_PRIVATE truncates the file, so a write that fails part way leaves a partial
            // file and reports ERROR.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // Runs for all three results.
        stopForeground(true);
        Intent reply = new Intent("com.cyritix.christianmusicringtones.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader and the updater, this reply carries only FILENAME.
        reply.putExtra("com.cyritix.christianmusicringtones.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * The notification on the "audio_cache" channel that the saver and the updater show while they
     * work.
     */
    static Notification notification(Context context) {
        // On Android 8 and later, nothing shows unless the "audio_cache" channel exists; the cache
        // service creates it.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }
}
