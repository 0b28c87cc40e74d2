/*
 * Drives AudioCacheService under Robolectric through Host: starting it, binding to it as an
 * AudioCache, sending it SET_ITEM and DELETE intents, and listening for its local broadcasts. The
 * tests check item state read back through the cache and the STATUS_CHANGE broadcasts. Deleting an
 * item removes only its file and leaves the item uncached and READY, while a file that cannot be
 * deleted yields an ERROR and the item stays cached.
 */
package com.cyritix.christianmusicringtones;

import static com.cyritix.christianmusicringtones.Host.extra;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ONE = "http://127.0.0.1/one.mp3";
    private static final String TWO = "http://127.0.0.1/two.mp3";

    private final Host host = new Host();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void startCreatesTheChannelAndBindsToTheCache() {
        AudioCacheService service = host.startCache();

        assertNotNull(host.app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
        // Binding hands back the very service object that was started.
        assertSame(service, host.bind(service));
    }

    @Test
    public void itemsAreSetAndReadThroughTheBoundCache() {
        AudioCache cache = host.bind(host.startCache());
        // Listening starts before any change, so the list holds every STATUS_CHANGE these calls
        // send.
        List<Intent> changes = host.listen("AudioCache.broadcast.STATUS_CHANGE");

        cache.setStatus(ONE, CacheItem.Status.READY);
        cache.setProgress(ONE, 10);
        cache.setStatusWithProgress(TWO, 40, CacheItem.Status.DOWNLOADING);
        cache.setItemPinned(TWO, true);
        assertTrue(cache.requestDownload(TWO));
        host.idle();

        assertTrue(cache.hasItem(ONE));
        assertFalse(cache.hasItem("http://127.0.0.1/three.mp3"));
        assertEquals(10, cache.getItem(ONE).progress);
        assertEquals(CacheItem.Status.READY, cache.getItem(ONE).status);
        assertFalse(cache.isCached(ONE));
        // TWO reads as cached with no download run, since it was pinned; requestDownload left it
        // QUEUED.
        assertTrue(cache.isCached(TWO));
        assertEquals(CacheItem.Status.QUEUED, cache.getItem(TWO).status);
        assertEquals("two.mp3", cache.getItemFileName(TWO));
        // A path is the cache directory plus the URL's last segment; ONE, never given one, has the
        // empty path.
        assertEquals(new File(cache.getCacheDirectory(), "two.mp3").getPath(), cache.getItemPath(TWO));
        assertEquals("", cache.getItemPath(ONE));
        // Three changes in all, the first ONE's READY, reported although READY is an item's
        // default, and the last TWO's QUEUED.
        assertEquals(3, changes.size());
        assertEquals(ONE, changes.get(0).getStringExtra(extra("FILE")));
        assertEquals("READY", changes.get(0).getStringExtra(extra("STATUS")));
        assertEquals("QUEUED", changes.get(2).getStringExtra(extra("STATUS")));
    }

    @Test
    public void setItemSetsTheStatusNamedInTheIntent() {
        AudioCacheService service = host.startCache();

        host.send(service, new Intent(AudioCacheService.INTENT_ACTION_SET_ITEM)
                .putExtra(extra("FROM_URI"), ONE).putExtra(extra("STATUS"), "DOWNLOADED"));
        // Without a STATUS extra the intent creates no item.
        host.send(service, new Intent(AudioCacheService.INTENT_ACTION_SET_ITEM).putExtra(extra("FROM_URI"), TWO));

        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(ONE).status);
        assertFalse(service.hasItem(TWO));
    }

    /**
     * Makes a real file at a generated path, records it in the service's map and pins the item, so
     * the item reads as cached.
     */
    private File cachedFile(AudioCacheService service, String url) throws IOException {
        File file = new File(service.cacheMap.generatePath(url));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        service.cacheMap.setPath(url, file.getPath());
        service.setItemPinned(url, true);
        return file;
    }

    @Test
    public void deleteRemovesTheFileOfOneItem() throws IOException {
        AudioCacheService service = host.startCache();
        File one = cachedFile(service, ONE);
        File two = cachedFile(service, TWO);
        List<Intent> deleted = host.listen("AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR");

        // An unknown key is refused at once with false.
        assertFalse(service.deleteItem("http://127.0.0.1/three.mp3"));
        host.send(service, new Intent(AudioCacheService.INTENT_ACTION_DELETE).putExtra(extra("FROM_URI"), ONE));
        // The result arrives later by broadcast, so the test idles until one is received.
        host.idleUntil(() -> !deleted.isEmpty());

        assertFalse(one.exists());
        assertTrue(two.exists());
        assertEquals(1, deleted.size());
        // listen takes the action without its package prefix; the received action carries
        // Host.PACKAGE in front.
        assertEquals(Host.PACKAGE + "AudioCache.broadcast.DELETED", deleted.get(0).getAction());
        assertEquals(ONE, deleted.get(0).getStringExtra(extra("FROM_URI")));
        assertEquals(one.getPath(), deleted.get(0).getStringExtra(extra("TO_PATH")));
        assertFalse(service.isCached(ONE));
        // The item stays in the cache, no longer cached and back to READY.
        assertEquals(CacheItem.Status.READY, service.getItem(ONE).status);
        assertTrue(service.isCached(TWO));
    }

    @Test
    public void aFileThatCannotBeDeletedIsReportedAsAnError() throws IOException {
        AudioCacheService service = host.startCache();
        File one = cachedFile(service, ONE);
        // The file is swapped for a directory with an entry inside, which File.delete cannot
        // remove.
        assertTrue(one.delete() && new File(one, "inside").mkdirs());
        List<Intent> errors = host.listen("AudioCache.broadcast.ERROR");

        // deleteItem accepts a known key even though the removal then fails.
        assertTrue(service.deleteItem(ONE));
        host.idleUntil(() -> !errors.isEmpty());

        assertEquals(ONE, errors.get(0).getStringExtra(extra("FILE")));
        assertTrue(errors.get(0).getStringExtra(extra("ERROR_MESSAGE")).contains(one.getPath()));
        // The failed removal leaves the item cached and starts no other service.
        assertTrue(service.isCached(ONE));
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
