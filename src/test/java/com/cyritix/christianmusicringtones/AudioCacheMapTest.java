/*
 * Checks AudioCacheMap under Robolectric, which backs the Uri and Environment calls it makes: a
 * merge where the other map's item wins, a generated path that skips an existing file, and an item
 * over capacity that evicts the least recently used entry and deletes its file.
 */
package com.cyritix.christianmusicringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private static final String ONE = "http://127.0.0.1/one.mp3";
    private static final String TWO = "http://127.0.0.1/two.mp3";
    private static final String THREE = "http://127.0.0.1/three.mp3";

    @Test
    public void mergeKeepsOwnItemsAndTakesTheOthersCopy() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus(ONE, CacheItem.Status.READY);
        map.setStatus(TWO, CacheItem.Status.QUEUED);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus(TWO, CacheItem.Status.DOWNLOADED);

        map.merge(other);

        // ONE is absent from other, so the merge leaves it as it was.
        assertEquals(CacheItem.Status.READY, map.getItem(ONE).status);
        assertEquals(CacheItem.Status.DOWNLOADED, map.getItem(TWO).status);
    }

    @Test
    public void anExistingFileGetsAnotherName() throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        File first = new File(map.generatePath(ONE));
        assertEquals("one.mp3", first.getName());
        first.getParentFile().mkdirs();
        // Creating the file makes the next generatePath call see it and add a number to the name.
        assertTrue(first.createNewFile());

        String second = map.generatePath(ONE);

        assertNotEquals(first.getPath(), second);
        assertTrue(second.endsWith(".mp3"));
        assertFalse(new File(second).exists());
    }

    @Test
    public void anItemOverCapacityDropsTheLeastRecentlyUsedFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        // The listener records each key with whether its file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
        File one = cachedFile(map, ONE);
        File two = cachedFile(map, TWO);
        // Reading ONE moves it up in the access-ordered map, leaving TWO as the eldest, so the
        // third item evicts TWO and not ONE.
        map.getItem(ONE);

        map.setStatus(THREE, CacheItem.Status.QUEUED);

        assertEquals(List.of(TWO + " true"), deleted);
        assertFalse(two.exists());
        assertFalse(map.contains(TWO));
        assertTrue(one.exists() && map.contains(ONE) && map.contains(THREE));
    }

    /**
     * Makes a real file at the generated path and marks the item cached, so eviction has a file to
     * delete.
     */
    private File cachedFile(AudioCacheMap map, String url) throws IOException {
        File file = new File(map.generatePath(url));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setPath(url, file.getPath());
        map.setCached(url, true);
        return file;
    }
}
