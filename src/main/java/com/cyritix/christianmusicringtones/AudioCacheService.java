/*
 * Keeps a table of downloadable audio items keyed by URL, and drives helper services that
 * download, save, load and update that table, talking to them through local broadcasts. Requests
 * arrive as start intents, which onStartCommand dispatches, or as direct calls through the binder
 * returned by onBind. Each request starts a helper service. The four receivers registered in
 * onCreate turn the helpers' reply broadcasts into status changes on the map and into broadcasts
 * of their own. The fields for current, saving, loading and queued file names, the pending URL
 * set, the active download count and three timestamps are shared by all these paths and decide
 * what runs next. A static registry hands map objects to the helpers by file name. A save must
 * report back before a load of the same file starts.
 */
package com.cyritix.christianmusicringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import androidx.collection.ArraySet;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCache over the single AudioCacheMap held in cacheMap. Each interface method does
 * nothing, or returns an empty value, while that field is null.
 */
public class AudioCacheService extends Service implements AudioCache {
    // intent actions
    static final String INTENT_ACTION_START = "com.cyritix.christianmusicringtones.AudioCache.action.START";
    /**
     * The SAVE_CACHE, LOAD_CACHE, SET_ITEM, DOWNLOAD and DELETE actions are matched in
     * onStartCommand. START matches too, but only starts the service.
     */
    static final String INTENT_ACTION_SAVE_CACHE = "com.cyritix.christianmusicringtones.AudioCache.action.SAVE_CACHE";
    static final String INTENT_ACTION_LOAD_CACHE = "com.cyritix.christianmusicringtones.AudioCache.action.LOAD_CACHE";
    static final String INTENT_ACTION_SET_ITEM = "com.cyritix.christianmusicringtones.AudioCache.action.SET_ITEM";
    static final String INTENT_ACTION_DOWNLOAD = "com.cyritix.christianmusicringtones.AudioCache.action.DOWNLOAD";
    static final String INTENT_ACTION_DELETE = "com.cyritix.christianmusicringtones.AudioCache.action.DELETE";

    /**
     * Name of the private SharedPreferences file that holds the not-found flags written by
     * markNotFound and read by isNotFound.
     */
    private final static String PREF_FILE_NAME = "AudioCacheService";
    /**
     * Prefix for not-found flag keys. The key is this prefix followed by the cache file name, so
     * the name "x" gives the key "notfound_x".
     */
    private final static String PREF_NOT_FOUND = "notfound_";


    /**
     * Name of the cache file the active map belongs to, empty until openCache sets it. SAVE_CACHE
     * and LOAD_CACHE fall back to it when no name is given. Every download intent is tagged with
     * it, so replies can be matched back to this cache.
     */
    String currentFilename = "";
    /**
     * Name of the save in flight, or "" when there is none. startSaving will not start a second
     * save under the same name, and startLoading queues a load of this name.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or "" when there is none. Loader replies for any other name are
     * mostly ignored.
     */
    private String loadingFilename;


    /**
     * A load put off because its file was being saved. The saver receiver starts it once that save
     * is saved, cancelled or fails.
     */
    private String queuedFilename = "";

    /**
     * URLs whose download was started here, or reported as downloading, and has not yet finished.
     * The set is null rather than empty once its last URL is removed, so every reader checks for
     * null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Each receiver field is null while it is unregistered. onCreate registers only the null ones,
     * and onDestroy unregisters and clears them.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Assigned in onCreate. Every broadcast this service sends or receives goes through this local
     * manager, so none of the broadcast methods can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so the start-of-download notification and
     * each progress update change one shared builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of downloads holding the foreground notification. startForegroundNotification raises
     * it, and the finish paths lower it, never below 0. Reaching 0 triggers a save if anything
     * changed, and the foreground state is dropped.
     */
    private int activeDownloads;

    /**
     * Outside listener that itemListener forwards every status change to when it is non-null.
     */
    private StatusListener statusListener;

    /**
     * Time the last confirmed save started. It is copied from saveStartTime only when the saver
     * reports SAVED for the tracked name.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Time of the last status change or load. Unsaved changes exist while this is later than
     * lastSaveTime.
     */
    private long lastChangeTime;

    /**
     * Shared across instances by file name. Created lazily on the first registration with a
     * non-empty name.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Registers a map for a file name, or removes the entry when the map is null, because
     * ConcurrentHashMap rejects null values. A null or empty name is ignored.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map)
    {
        if(filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheRegistry.put(filename, map);
            } else {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when no map is registered
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        AudioCacheMap cacheMap = null;
        if(filename != null && filename.length() > 0) {
            if (cacheRegistry != null) {
                cacheMap = cacheRegistry.get(filename);
            }
        }
        return cacheMap;
    }

    /**
     * Delete listener handed to maps. A successful deletion becomes a DELETED broadcast, and a
     * failed one becomes an ERROR broadcast carrying the file path in the message.
     */
    private AudioCacheMap.FileDeleteListener mapCallback = new AudioCacheMap.FileDeleteListener() {

        @Override
        public void onFileDeleted(String key, String filepath, boolean deleted) {
            if(deleted)
            {
                broadcastDeleted(key, filepath);
            }
            else
            {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filepath));
            }
        }
    };

    /**
     * Built when the instance is constructed, with capacity getCacheCapacity(). onCreate replaces
     * it when it is null or the shared EMPTY map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getCacheCapacity(), mapCallback);

    /**
     * Attached to the active map as its status listener. Every status change raises
     * lastChangeTime, so even a status-only change counts as unsaved. The change is also broadcast
     * as STATUS_CHANGE, with the status constant's name and the file, and then passed on to
     * statusListener.
     */
    private StatusListener itemListener = new StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            // broadcast status change
            Intent intent = new Intent();
            intent.setAction("com.cyritix.christianmusicringtones.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cyritix.christianmusicringtones.extra.STATUS", status.name());
            intent.putExtra("com.cyritix.christianmusicringtones.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);
            if(statusListener != null)
            {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made for each bind and wraps this instance, so bound clients call the
        // AudioCache methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8 - create the channel for notifications
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The channel id "audio_cache" must match the one used in getNotificationBuilder, or
            // download notifications will have no channel on Android 8 and later. The channel is
            // low importance, hidden on the lock screen, with no badge, lights or vibration.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        // A map left null, or set to the shared EMPTY map, is replaced, so the service always
        // starts with a map of its own that it can attach listeners to.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(getCacheCapacity(), mapCallback);
        }
        // Without this listener, status changes would neither be broadcast nor counted as unsaved
        // changes.
        cacheMap.statusListener = itemListener;

        if(downloaderReceiver == null) {
            // The five downloader actions below are told apart inside FileDownloaderReceiver.
            IntentFilter filter = new IntentFilter("com.cyritix.christianmusicringtones.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cyritix.christianmusicringtones.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cyritix.christianmusicringtones.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cyritix.christianmusicringtones.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cyritix.christianmusicringtones.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyritix.christianmusicringtones.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cyritix.christianmusicringtones.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cyritix.christianmusicringtones.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // No save can be tracked before its receiver exists, so the tracked name starts empty.
            savingFilename = "";
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyritix.christianmusicringtones.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cyritix.christianmusicringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cyritix.christianmusicringtones.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cyritix.christianmusicringtones.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // Starts the tracked load name empty for the same reason as savingFilename.
            loadingFilename = "";
        }
        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyritix.christianmusicringtones.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cyritix.christianmusicringtones.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cyritix.christianmusicringtones.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are removed before the final save. Any reply from that save therefore
        // never reaches this instance, and lastSaveTime is not updated.
        if(downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFilename was just reset to "", so a save of the current file is always started
        // here whenever changes are unsaved.
        saveCacheIfChanged();

        // The map can stay in the static registry after this service is gone, so its listeners are
        // cut off to stop it from calling back into a destroyed service.
        if(cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each branch compares the action with one of the INTENT_ACTION constants. An action that
        // matches none is ignored.
        String action = intent.getAction();

        // Nothing to do: starting the service is the whole effect of START.
        if(action.equals(INTENT_ACTION_START)) {

        } else if(action.equals(INTENT_ACTION_SAVE_CACHE)) {
            // Uses the FILENAME extra, or currentFilename when the extra is null or empty. If both
            // are empty, startSaving receives an empty name and starts nothing.
            String filename = intent.getStringExtra("com.cyritix.christianmusicringtones.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.cyritix.christianmusicringtones.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, a save runs only while lastChangeTime is later than
            // lastSaveTime. For example, a change at time 2000 after a save that started at 1500
            // is saved, while a request with no change since then does nothing.
            if(!onlyIfChanged || hasUnsavedChanges()) {
                this.saveCache(filename);
            }
        } else if(action.equals(INTENT_ACTION_LOAD_CACHE)) {
            // Same fallback to currentFilename as SAVE_CACHE. startLoading ignores the request if
            // the name is still empty.
            String filename = intent.getStringExtra("com.cyritix.christianmusicringtones.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if(currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            startLoading(filename);
        }
        else if(action.equals(INTENT_ACTION_SET_ITEM)) {
            String url = intent.getStringExtra("com.cyritix.christianmusicringtones.extra.FROM_URI");
            String status = intent.getStringExtra("com.cyritix.christianmusicringtones.extra.STATUS");
            // The STATUS extra must be the name of a CacheItem.Status constant, because valueOf
            // throws IllegalArgumentException for any other string.
            if (status != null) {
                setStatus(url, CacheItem.Status.valueOf(status));
            }
        }
        else if(action.equals(INTENT_ACTION_DOWNLOAD)) {
            String url = intent.getStringExtra("com.cyritix.christianmusicringtones.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cyritix.christianmusicringtones.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cyritix.christianmusicringtones.extra.AUTOPLAY", false);
            // The autoplay PendingIntent is passed through to the downloader and sent once the
            // file has arrived.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyritix.christianmusicringtones.extra.AUTOPLAY_INTENT");
            startDownload(url, overwrite, autoplay, autoplayIntent );
        }
        else if(action.equals(INTENT_ACTION_DELETE)) {
            String url = intent.getStringExtra("com.cyritix.christianmusicringtones.extra.FROM_URI");
            deleteItem(url);
        }
        // START_NOT_STICKY: the system will not recreate the service after killing it unless new
        // start intents are waiting.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // app was removed from the recent apps list
        super.onTaskRemoved(rootIntent);
    }

    static int getCacheCapacity()
    {
        // Capacity passed to every AudioCacheMap this service creates.
        return 1024;
    }

    /**
     * Reports whether markNotFound has flagged this file name, and false when no flag exists. The
     * name must not be null, since its length is read directly.
     */
    static boolean isNotFound(Context context, String filename)
    {
        boolean isNotFound = false;
        if(filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
            if (preferences != null) {
                isNotFound = preferences.getBoolean(PREF_NOT_FOUND + filename, false);
            }
        }
        return isNotFound;
    }

    /**
     * Writes the flag for the name with apply(), which returns before the write reaches storage. A
     * null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String filename)
    {
        if(filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOT_FOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the active map under the given name, which need not be currentFilename.
     */
    final void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Does nothing when no change is newer than the last confirmed save, or when currentFilename
     * is empty.
     */
    private void saveCacheIfChanged() {
        if(hasUnsavedChanges()) {
            saveCache(currentFilename);
        }
    }

    /**
     * The map is registered under the file name before AudioCacheSaver starts, so that the saver
     * can fetch it with getCacheMap. saveStartTime marks the point that the SAVED reply will copy
     * into lastSaveTime. The saver is started as a foreground service, unlike the loader.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if(filename != null && filename.length() > 0) {
            if (cache != null) {
                // A second request for the name already being saved is dropped. A different name
                // replaces the tracked one, so only the newer save's reply is acted on.
                if(!filename.equals(savingFilename)) {
                    Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                    AudioCacheService.registerCacheMap(filename, cache);
                    saveIntent.putExtra("com.cyritix.christianmusicringtones.extra.FILENAME", filename);
                    savingFilename = filename;
                    saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, saveIntent);
                }
            }
        }
    }

    /**
     * Tells listeners that the file for a URL key has been removed from disk.
     */
    final void broadcastDeleted(String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.cyritix.christianmusicringtones.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.christianmusicringtones.extra.FROM_URI", url);
        intent.putExtra("com.cyritix.christianmusicringtones.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void addPendingDownload(String url)
    {
        // The set is created on first use. ArraySet ignores a URL that is already present.
        if(pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    private void removePendingDownload(String url)
    {
        // The set is set back to null once empty, which isPending and addPendingDownload both rely
        // on.
        if(pendingDownloads != null)
        {
            pendingDownloads.remove(url);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Called once per counted download that ends. When the last one ends, the cache is saved if
     * changed and the foreground notification is removed.
     */
    private void onDownloadFinished()
    {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCacheIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Ask the updater service to record a download that belongs to another cache file.
     */
    private void startUpdater(String cacheFilename, String key, String path, Intent sourceIntent)
    {
        // All three values must be non-empty, or no update is started. A reply with no cache file
        // name is therefore never forwarded.
        if (cacheFilename != null && !cacheFilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            Intent updateIntent = new Intent("com.cyritix.christianmusicringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            // Copies every extra from the downloader's reply, then overwrites the cache file name,
            // key and path with the checked values.
            if (sourceIntent != null) {
                updateIntent.putExtras(sourceIntent.getExtras());
            }
            updateIntent.putExtra("com.cyritix.christianmusicringtones.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            updateIntent.putExtra("com.cyritix.christianmusicringtones.extra.KEY", key);
            updateIntent.putExtra("com.cyritix.christianmusicringtones.extra.PATH", path);
            ContextCompat.startForegroundService(this, updateIntent);
        }
    }

    /**
     * DOWNLOADED broadcast carrying the source URL and the local path.
     */
    final void broadcastDownloaded(String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.cyritix.christianmusicringtones.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.christianmusicringtones.extra.FROM_URI", url);
        intent.putExtra("com.cyritix.christianmusicringtones.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload in place of a download when the file is already on disk.
     */
    private void broadcastAlreadyInCache(String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.cyritix.christianmusicringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.christianmusicringtones.extra.FROM_URI", url);
        intent.putExtra("com.cyritix.christianmusicringtones.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes the map registered under filename the active one. If none is registered, an empty map
     * is created, registered and made active, the old active map is dropped, and a load is started
     * to fill the new map. If one is registered, it takes over the service's listeners. With
     * addCache set, the old active map is merged into it before the switch. currentFilename is
     * updated in both cases.
     */
    final void openCache(String filename, boolean addCache)
    {
        AudioCacheMap map = getCacheMap(filename);
        if(map == null) {
            cacheMap = new AudioCacheMap(getCacheCapacity(), mapCallback);
            cacheMap.statusListener = itemListener;
            AudioCacheService.registerCacheMap(filename, cacheMap);
            startLoading(filename);
        }
        else
        {
            map.deleteListener = mapCallback;
            map.statusListener = itemListener;
            if(addCache)
            {
                if(cacheMap != null && map != cacheMap) {
                    map.merge(cacheMap);
                }
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    final void startLoading(String filename)
    {
        if(filename != null && filename.length() > 0) {

            // A load for the file already being loaded is not started again, and one for the file
            // being saved is queued until the save reports back. Starting a load also clears the
            // same name from the queue.
            if (filename.equals(savingFilename)) {
                queuedFilename = filename;
            } else if (!filename.equals(loadingFilename)) {
                // The loader is started as an ordinary service, while the saver and updater are
                // started as foreground services.
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.cyritix.christianmusicringtones.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loadIntent);
                if(filename.equals(queuedFilename))
                {
                    queuedFilename = "";
                }
            }
        }
    }

    final void broadcastLoaded(String filename)
    {
        // LOADED broadcast naming the cache file that was loaded or merged.
        Intent intent = new Intent();
        intent.setAction("com.cyritix.christianmusicringtones.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.christianmusicringtones.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the saver or loader cancels the tracked file.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.cyritix.christianmusicringtones.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.christianmusicringtones.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR broadcast with an empty FILE extra and no message, used when no item key applies.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.cyritix.christianmusicringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.christianmusicringtones.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR broadcast naming the item key and carrying a readable message.
     */
    final void broadcastErrorMessage(String key, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.cyritix.christianmusicringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.christianmusicringtones.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.cyritix.christianmusicringtones.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null URL or when nothing is pending.
     */
    final boolean isPending(String url)
    {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Start a download for an item. If the item's file is already in the cache and overwrite is false, the
     * item is marked as ready and no download is started.
     *
     * @param fromUri The URL to download from
     * @param overwrite If true, download even when the file is already cached
     * @param autoplay Whether the autoplay intent should be sent once the file is downloaded
     * @param autoplayIntent The intent to send once the file is downloaded
     * @return true if the file is already cached, a download was queued or one is already in progress. False if
     * there is no network connection or no valid item.
     */
    @Override
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // An already-pending url returns at once, so the active count does not grow for a
        // duplicate request.
        if(isPending(fromUri))
        {
            return true;
        }

        // A null map, URL or empty URL falls through to false.
        if(cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A URL marked cached whose file is no longer on disk is not treated as cached here;
            // it falls through and is downloaded again. For example, with cached set and the file
            // present, the status becomes READY, ALREADY_IN_CACHE is sent, and true is returned.
            if(!overwrite && cacheMap.isCached(fromUri)) {
                String toPath = cacheMap.getPath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }

            // With no connection, nothing changes and false is returned.
            if (ConnectivityChecker.isConnected()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                // Creates the cache directory if needed. The mkdirs result is not checked.
                File audioDirectory = new File(cacheMap.getDirectory());
                audioDirectory.mkdirs();

                // A new local path is generated and stored before the intent is built, and the
                // stored path is what the downloader receives.
                String toPath = cacheMap.generatePath(fromUri);
                cacheMap.setPath(fromUri, toPath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.cyritix.christianmusicringtones.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.cyritix.christianmusicringtones.extra.TO_PATH", cacheMap.getPath(fromUri));
                downloadIntent.putExtra("com.cyritix.christianmusicringtones.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.cyritix.christianmusicringtones.extra.AUTOPLAY", autoplay);
                // The download is tagged with currentFilename. Replies carrying another name are
                // treated as belonging to another cache, and are handed to the updater when they
                // finish.
                downloadIntent.putExtra("com.cyritix.christianmusicringtones.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.cyritix.christianmusicringtones.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.cyritix.christianmusicringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.cyritix.christianmusicringtones.extra.OVERWRITE", false);

                // The downloader is told that text/html content is unacceptable for this download.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.cyritix.christianmusicringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);

                // Starting the foreground also increments activeDownloads, so it comes only with a
                // download that is started.
                Notification n = getNotificationBuilder().setContentText("").build();
                startForegroundNotification(n);

                // Marked pending only after the download has been started and counted, which pairs
                // it with the later decrement.
                addPendingDownload(fromUri);

                return true;
            }
        }
        return false;
    }

    /**
     * Set the progress status of a specified item.
     *
     * @param fromUri The item's filename
     * @param progress The new progress status
     */
    @Override
    public final void setProgress(String fromUri, int progress) {
        if(cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    /**
     * Set the status and the progress status of a specified item.
     *
     * @param fromUri The item's filename
     * @param progress The new progress status
     * @param status The object's new status
     */
    @Override
    public final void setStatusWithProgress(String fromUri, int progress, CacheItem.Status status) {
        if(cacheMap != null) {
            cacheMap.setStatusWithProgress(fromUri, progress, status);
        }
    }

    /**
     * Set the status of for a specified item.
     *
     * @param fromUri The item's filename
     * @param status The object's new status
     */
    @Override
    public final void setStatus(String fromUri, CacheItem.Status status) {
        if(cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    /**
     * Get the full path to the cache file directory.
     *
     * @return The full path to the cache file directory, or an empty string if there is no cache.
     */
    @Override
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * Check to see if the cache contains an item with a specified filename.
     *
     * @param fromUri The item's filename
     * @return true if the item is contained in the cache
     */
    @Override
    public final boolean hasItem(String fromUri) {
        return cacheMap != null ? cacheMap.contains(fromUri) : false;
    }

    /**
     * Check to see if the cache contains a cached file for the specified filename
     *
     * @param fromUri The item's filename
     * @return true if the item's file has been downloaded
     */
    @Override
    public final boolean isCached(String fromUri) {
        return cacheMap != null ? cacheMap.isCached(fromUri) : false;
    }

    /**
     * Get the item's local filepath.
     *
     * @param fromUri The item's filename
     * @return The item's local filepath, or an empty string if there is no cache.
     */
    @Override
    public final String getItemPath(String fromUri) {
        return cacheMap != null ? cacheMap.getPath(fromUri) : "";
    }

    /**
     * Get the item's filename.
     *
     * @param fromUri The item's filename
     * @return The item's filename, or an empty string if there is no cache.
     */
    @Override
    public final String getItemFileName(String fromUri) {
        return cacheMap != null ? cacheMap.getFileName(fromUri) : "";
    }

    /**
     * Set a flag of the specified item in the cache.
     *
     * @param fromUri The item's filename
     * @param pinned The new flag value
     */
    @Override
    public final void setItemPinned(String fromUri, boolean pinned) {
        if(cacheMap != null) {
            // Writes the map's cached flag, the same flag isCached reads and the DOWNLOADED reply
            // sets to true.
            cacheMap.setCached(fromUri, pinned);
        }
    }

    /**
     * Get information about the item with a specified filename.
     *
     * @param fromUri The item's filename
     * @return The information about the item, or an empty item if there is no cache.
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * Start a download for an item without overwriting an existing file and without autoplay.
     *
     * @param fromUri The item's filename
     * @return the result of startDownload()
     */
    @Override
    public final boolean requestDownload(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Delete a cached file. The item is not deleted from the cache, only the downloaded file. The status of the
     * item changes to 'READY'.
     *
     * @param key The item's filename
     * @return false if there is no cache, no network connection or the item's file is not cached
     */
    @Override
    public final boolean deleteItem(final String key) {
        // Returns false for a null map, an empty key, no connection, or an item not marked cached.
        // Otherwise it returns true, including when the stored path is empty and nothing is done.
        if(cacheMap != null) {
            if(key != null && key.length() > 0) {
                if (ConnectivityChecker.isConnected() && cacheMap.isCached(key)) {
                    final String path = cacheMap.getPath(key);
                    if (path != null && path.length() > 0) {
                        // An existing file is deleted asynchronously, and the flags change only if
                        // that deletion succeeds. A missing file has its flags reset at once, with
                        // no broadcast.
                        if (new File(path).exists()) {
                            // The map is kept here, as the service may be destroyed before the
                            // task ends.
                            final AudioCacheMap map = cacheMap;
                            new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
                                @Override
                                public void onComplete(boolean result) {
                                    if (result) {
                                        // The item stays in the map: it is marked not cached and
                                        // returned to READY, so it can be downloaded again.
                                        map.setCached(key, false);
                                        map.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            cacheMap.setCached(key, false);
                            cacheMap.setStatus(key, CacheItem.Status.READY);
                        }

                    }
                    return true;
                }
            }
        }
        return false;
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Uses the "audio_cache" channel created in onCreate. The notification is ongoing and
        // alerts only once, so progress updates replace it silently.
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void startForegroundNotification(Notification notification)
    {
        // Each started download raises the count. All downloads share one notification id, so
        // later calls and progress updates replace that same foreground notification.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private boolean hasUnsavedChanges()
    {
        // Strictly later: a change made at the very millisecond the last save started does not
        // count as unsaved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Handles replies from FileDownloader. A reply is acted on when its cache file name is
     * currentFilename, or when its key is also in the active map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra("com.cyritix.christianmusicringtones.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentCache = filename != null && filename.equals(currentFilename);
            if("com.cyritix.christianmusicringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.cyritix.christianmusicringtones.extra.FROM_URI");
                // A download reported here becomes pending even if this service did not start it,
                // but activeDownloads is not raised for it.
                if(key != null && key.length() > 0 && (isCurrentCache || cacheMap.contains(key))) {
                    String path = intent.getStringExtra("com.cyritix.christianmusicringtones.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);

                    addPendingDownload(key);

                    Intent updateIntent = new Intent();
                    updateIntent.setAction("com.cyritix.christianmusicringtones.AudioCache.broadcast.DOWNLOADING");
                    updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    updateIntent.putExtra("com.cyritix.christianmusicringtones.extra.FROM_URI", key);
                    updateIntent.putExtra("com.cyritix.christianmusicringtones.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(updateIntent);
                }
            }
            else if("com.cyritix.christianmusicringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.cyritix.christianmusicringtones.extra.FROM_URI");
                // Without a key there is nothing to update or forward.
                if(key == null || key.length() == 0) {
                    return;
                }
                if(isCurrentCache || cacheMap.contains(key)) {
                    String path = intent.getStringExtra("com.cyritix.christianmusicringtones.extra.TO_PATH");

                    // mark the downloaded file as complete
                    cacheMap.setCached(key, true);

                    // change the status to 'DOWNLOADED'
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                    boolean isPlayAudio = intent.getBooleanExtra("com.cyritix.christianmusicringtones.extra.AUTOPLAY", false);
                    if (isPlayAudio) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyritix.christianmusicringtones.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            // A cancelled PendingIntent is ignored, and the download is still
                            // recorded.
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // Checked before removal, because removePendingDownload discards the key. A
                    // reply for the current cache always counts. Any extra decrement is absorbed,
                    // since the count never drops below 0.
                    boolean wasPending = isCurrentCache || isPending(key);
                    removePendingDownload(key);

                    // broadcast to the listeners that a download has finished
                    broadcastDownloaded(key, path);
                    if (wasPending) {
                        onDownloadFinished();
                    }
                }

                // a download for another cache file is recorded by the updater service
                if (!isCurrentCache) {
                    // Runs even when the key was also updated in the active map above, so the
                    // other cache's file records the download too.
                    String extraPath = intent.getStringExtra("com.cyritix.christianmusicringtones.extra.TO_PATH");
                    startUpdater(filename, key, extraPath, intent);
                }
            }
            else if ("com.cyritix.christianmusicringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.cyritix.christianmusicringtones.extra.FROM_URI");
                // Progress for an unknown item is dropped.
                if (key == null || key.length() == 0 || !(isCurrentCache || cacheMap.contains(key))) {
                    return;
                }
                long downloaded = intent.getLongExtra("com.cyritix.christianmusicringtones.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.cyritix.christianmusicringtones.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.cyritix.christianmusicringtones.extra.TO_PATH");

                // show only the file name of the target path
                String p = "";
                if(path != null) {
                    p = path;
                    int pos = p.lastIndexOf('/');
                    if(pos < 0) {
                        pos = p.lastIndexOf('\\');
                    }
                    if(pos >= 0) {
                        p = p.substring(pos+1);
                    }
                }
                // The byte counts are cast to int for the notification, which holds for files up
                // to Integer.MAX_VALUE bytes. A missing total gives a maximum of 0.
                Notification n = getNotificationBuilder().setContentText(p)
                        .setProgress((int) total, (int) downloaded, false)
                        .build();
                // Uses the same id as the foreground notification, so the progress replaces it in
                // place.
                notificationManager.notify(R.id.audio_download_notification, n);
            }
            else if ("com.cyritix.christianmusicringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cyritix.christianmusicringtones.extra.FROM_URI");
                if (key == null || key.length() == 0 || !(isCurrentCache || cacheMap.contains(key))) {
                    return;
                }
                cacheMap.setStatus(key, CacheItem.Status.CANCELLED);

                // The cancelled download stops counting toward the foreground notification, in the
                // same way as a finished one.
                if (isCurrentCache || isPending(key)) {
                    removePendingDownload(key);
                    onDownloadFinished();
                }
            } else if ("com.cyritix.christianmusicringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cyritix.christianmusicringtones.extra.FROM_URI");
                if (key == null || key.length() == 0 || !(isCurrentCache || cacheMap.contains(key))) {
                    return;
                }
                cacheMap.setStatus(key, CacheItem.Status.ERROR);
                String errorMessage = intent.getStringExtra("com.cyritix.christianmusicringtones.extra.ERROR_MESSAGE");
                // The downloader's own message is passed on when it has one; otherwise a generic
                // error is sent.
                if(errorMessage != null && errorMessage.length() > 0) {
                    broadcastErrorMessage(key, errorMessage);
                }
                else
                {
                    broadcastError();
                }

                // A failed download ends its count, just as a cancelled one does.
                if (isCurrentCache || isPending(key)) {
                    removePendingDownload(key);
                    onDownloadFinished();
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheSaver. Only the reply for savingFilename is acted on.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.cyritix.christianmusicringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.cyritix.christianmusicringtones.extra.FILENAME");
                // Only the save that is currently tracked updates lastSaveTime, to the time that
                // save started, so a change made while it ran is saved again; a result for any
                // other file name leaves the unsaved-change check as it was.
                if(filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = saveStartTime;
                    // broadcast that the cache has been saved
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.cyritix.christianmusicringtones.AudioCache.broadcast.SAVED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.cyritix.christianmusicringtones.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(newIntent);
                    // savingFilename must be cleared before the queued load starts. Otherwise
                    // startLoading would see the name as still being saved and queue it again.
                    savingFilename = "";
                    if(queuedFilename != null && queuedFilename.length() > 0)
                    {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if("com.cyritix.christianmusicringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime alone, so the same changes still count as
                // unsaved.
                String filename = intent.getStringExtra("com.cyritix.christianmusicringtones.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if(queuedFilename != null && queuedFilename.length() > 0)
                    {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if("com.cyritix.christianmusicringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save also leaves lastSaveTime alone, and then starts any queued load.
                String filename = intent.getStringExtra("com.cyritix.christianmusicringtones.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if(queuedFilename != null && queuedFilename.length() > 0)
                    {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

        }
    }

    /**
     * Handles replies from AudioCacheLoader. Replies with the merge-and-delete flag fold another
     * file's map into the current cache. Other replies complete, cancel or fail the tracked load.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.cyritix.christianmusicringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.cyritix.christianmusicringtones.extra.FILENAME");
                if(filename == null || filename.length() == 0)
                {
                    return;
                }
                boolean mergeAndDelete = intent.getBooleanExtra("com.cyritix.christianmusicringtones.extra.MERGE_AND_DELETE", false);
                if(mergeAndDelete)
                {
                    // The loaded file's map receives the active map's items, becomes the active
                    // map, and is registered under currentFilename. The loaded file is then
                    // deleted, flagged as not found, and removed from the registry, so it is not
                    // merged a second time. Nothing happens if no map is registered for the name,
                    // or if the name is the current file.
                    boolean merged = false;
                    if(!filename.equals(currentFilename)) {
                        final AudioCacheMap map = getCacheMap(filename);
                        if (map != null) {
                            map.deleteListener = mapCallback;
                            map.statusListener = itemListener;
                            if(map != cacheMap && cacheMap != null) {
                                map.merge(cacheMap);
                            }
                            cacheMap = map;
                            AudioCacheService.registerCacheMap(currentFilename, cacheMap);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory.
                            File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();

                            if (file.exists()) {
                                new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
                                    @Override
                                    public void onComplete(boolean deleted) {
                                        // nothing to do once the merged file is deleted
                                    }
                                }).execute(path);
                            }

                            markNotFound(AudioCacheService.this, filename);
                            cacheRegistry.remove(filename);
                            merged = true;
                        }
                    }
                    if(merged) {
                        // Raising the change time makes the merged contents count as unsaved, so
                        // the next conditional save writes them under currentFilename.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
                // A load started by LOAD_CACHE for another file is opened too.
                else if(filename.equals(currentFilename) || filename.equals(loadingFilename)) {
                    // Switches to the map registered for the loaded name, merging the previous
                    // active map into it.
                    openCache(filename, true);
                    if (filename.equals(queuedFilename)) {
                        queuedFilename = "";
                    }
                    // A load counts as a change, so the merged result is saved later.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                }
            }
            else if("com.cyritix.christianmusicringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cyritix.christianmusicringtones.extra.FILENAME");
                // Only a cancel for the tracked load is reported, and it clears the tracking.
                if(filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if("com.cyritix.christianmusicringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.cyritix.christianmusicringtones.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cyritix.christianmusicringtones.extra.MERGE_AND_DELETE", false);
                if(mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if(filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if("com.cyritix.christianmusicringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cyritix.christianmusicringtones.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cyritix.christianmusicringtones.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are not reported. Only the tracked ordinary load reports
                // an error.
                if(!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }

        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which startUpdater started for downloads that belong
     * to another cache file. Each reply with a key can end that key's pending entry and count, in
     * the same way as onDownloadFinished.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.cyritix.christianmusicringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.cyritix.christianmusicringtones.extra.KEY");
                if (key == null || key.length() == 0) {
                    return;
                }
                String filepath = intent.getStringExtra("com.cyritix.christianmusicringtones.extra.PATH");
                // Reads the autoplay extras from the updater's reply, which can carry the extras
                // startUpdater copied from the download reply.
                boolean isPlayAudio = intent.getBooleanExtra("com.cyritix.christianmusicringtones.extra.AUTOPLAY", false);
                if (isPlayAudio) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyritix.christianmusicringtones.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                        }
                    }
                }
                // DOWNLOADED is broadcast whether or not the key was pending. Only a pending key
                // lowers the active count.
                if (isPending(key)) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }

                    // broadcast to the listeners that a download has finished
                    broadcastDownloaded(key, filepath);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, filepath);
                }
            }
            else if ("com.cyritix.christianmusicringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cyritix.christianmusicringtones.extra.KEY");
                if (key == null || key.length() == 0) {
                    return;
                }
                // A cancelled update only releases the pending entry and its count; no broadcast
                // is sent.
                if (isPending(key)) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.cyritix.christianmusicringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cyritix.christianmusicringtones.extra.KEY");
                if (key == null || key.length() == 0) {
                    return;
                }
                // A failed update releases the pending entry and count, just as a cancel does,
                // without any error broadcast.
                if (isPending(key)) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

}
