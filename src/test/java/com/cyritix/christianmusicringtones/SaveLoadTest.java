/*
 * Tests that a cache saved to a file can be loaded again, and what the service does with the saver
 * and loader it starts. Each test drives one or two AudioCacheService instances through Host, runs
 * the started services itself, and counts the SAVED, LOADED and ERROR broadcasts. It also checks
 * item status, progress and paths after a reload or a merge.
 */
package com.cyritix.christianmusicringtones;

import static com.cyritix.christianmusicringtones.Host.extra;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {
    private static final String ONE = "http://127.0.0.1/one.mp3";
    private static final String TWO = "http://127.0.0.1/two.mp3";
    private static final String THREE = "http://127.0.0.1/three.mp3";

    private final Host host = new Host();

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Opens a cache by running the loader it starts, then marks the url downloaded with a path
     * built from the filename. For example, open(s, "cache", ONE) gives ONE the path
     * "/ringtones/cache". The file need not exist yet, as in the first test.
     */
    private void open(AudioCacheService service, String filename, String url) {
        service.openCache(filename, false);
        host.runNext(AudioCacheLoader.class);
        service.setStatus(url, CacheItem.Status.DOWNLOADED);
        service.cacheMap.setPath(url, "/ringtones/" + filename);
    }

    private Intent save(String filename) {
        return new Intent(AudioCacheService.INTENT_ACTION_SAVE_CACHE).putExtra(extra("FILENAME"), filename);
    }

    @Test
    public void aSavedCacheOpensAgainInANewService() {
        List<Intent> saved = host.listen("AudioCache.broadcast.SAVED");
        List<Intent> loaded = host.listen("AudioCache.broadcast.LOADED");
        AudioCacheService service = host.startCache();
        open(service, "cache", ONE);
        // Gives TWO both a progress of 30 and a status, so that both can be checked after the
        // reload.
        service.setStatusWithProgress(TWO, 30, CacheItem.Status.CANCELLED);
        host.send(service, save("cache"));
        host.runNext(AudioCacheSaver.class);

        assertEquals(1, saved.size());
        assertTrue(host.app.getFileStreamPath("cache").exists());
        // Nothing has changed since the save, so ONLY_IF_CHANGED must start no saver.
        host.send(service, save("cache").putExtra(extra("ONLY_IF_CHANGED"), true));
        assertNull(shadowOf(host.app).getNextStartedService());

        host.stop();
        shadowOf(host.app).clearStartedServices();
        // With the registry cleared, the new service cannot reuse the map still in memory and has
        // to read the file.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        AudioCacheService again = host.startCache();
        Intent load = new Intent(AudioCacheService.INTENT_ACTION_LOAD_CACHE).putExtra(extra("FILENAME"), "cache");
        host.send(again, load);
        host.runNext(AudioCacheLoader.class);

        assertEquals(1, loaded.size());
        assertEquals(CacheItem.Status.DOWNLOADED, again.getItem(ONE).status);
        assertEquals("/ringtones/cache", again.getItemPath(ONE));
        assertEquals(CacheItem.Status.CANCELLED, again.getItem(TWO).status);
        assertEquals(30, again.getItem(TWO).progress);
        // Loading a file that is already loaded still starts a loader.
        host.send(again, load);
        host.next(AudioCacheLoader.class);
    }

    @Test
    public void openingAMissingFileIsAnError() {
        List<Intent> errors = host.listen("AudioCache.broadcast.ERROR");
        host.startCache().openCache("missing", false);
        host.runNext(AudioCacheLoader.class);

        assertEquals(1, errors.size());
    }

    @Test
    public void aLoadOfTheFileBeingSavedWaitsForTheSave() {
        AudioCacheService service = host.startCache();
        open(service, "cache", ONE);
        host.send(service, save("cache"));
        Intent saving = host.next(AudioCacheSaver.class);

        host.send(service, new Intent(AudioCacheService.INTENT_ACTION_LOAD_CACHE).putExtra(extra("FILENAME"), "cache"));
        // While the save of the same file is pending, the load starts nothing. The loader is
        // started only after the saver has run, and with the same file name.
        assertNull(shadowOf(host.app).getNextStartedService());
        host.run(AudioCacheSaver.class, saving);
        assertEquals("cache", host.next(AudioCacheLoader.class).getStringExtra(extra("FILENAME")));
    }

    @Test
    public void anOlderCacheFileIsMergedOnceAndDeleted() throws IOException {
        AudioCacheService service = host.startCache();
        open(service, "old", ONE);
        host.send(service, save("old"));
        host.runNext(AudioCacheSaver.class);
        open(service, "current", TWO);
        List<Intent> loaded = host.listen("AudioCache.broadcast.LOADED");
        // Sent straight to the loader, this asks it to merge "old" into the cache open as
        // "current" and then delete "old".
        Intent merge = new Intent(host.app, AudioCacheLoader.class)
                .putExtra(extra("FILENAME"), "old").putExtra(extra("MERGE_AND_DELETE"), true);

        host.run(AudioCacheLoader.class, merge);
        // The deletion is awaited on its own, because the file may still exist when the loader has
        // stopped itself.
        host.idleUntil(() -> !host.app.getFileStreamPath("old").exists());

        assertEquals(1, loaded.size());
        assertEquals("/ringtones/old", service.getItemPath(ONE));
        assertTrue(service.hasItem(TWO));
        // After the merge, the map stays registered under "current", not "old".
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("current"));
        assertTrue(AudioCacheService.isNotFound(host.app, "old"));

        // A fresh map that holds only THREE is written over "old", so a second merge would have
        // something new to add.
        AudioCacheMap older = new AudioCacheMap(10, null);
        older.setStatus(THREE, CacheItem.Status.READY);
        try (OutputStream out = host.app.openFileOutput("old", 0)) {
            older.write(out);
        }
        // The same merge intent run again gives no second LOADED broadcast and no THREE, so the
        // merge took effect only once.
        host.run(AudioCacheLoader.class, merge);
        assertEquals(1, loaded.size());
        assertFalse(service.hasItem(THREE));
    }
}
