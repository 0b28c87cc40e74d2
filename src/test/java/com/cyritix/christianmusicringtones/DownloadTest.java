/*
 * Runs downloads end to end against a local HttpServer, with Host starting AudioCacheService and
 * running the services it queues one by one. The tests check several outcomes. Downloaded files
 * land in the cache directory with the served bytes, fire the autoplay PendingIntent and queue a
 * save of the open cache file. An HTML reply becomes an ERROR with no file kept, and no network
 * means no download. A download that ends after another cache file was opened is written into the
 * file open when it started.
 */
package com.cyritix.christianmusicringtones;

import static com.cyritix.christianmusicringtones.Host.extra;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Host host = new Host();
    private HttpServer server;
    private String site;
    private AudioCacheService service;
    private PendingIntent autoplay;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, read back below to build site.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            // Names ending in .html get an HTML page typed text/html with a charset, which
            // FileDownloader strips before matching; any other name gets "audio of " plus the name
            // as audio/mpeg.
            boolean html = name.endsWith(".html");
            byte[] body = (html ? "<html>not found</html>" : "audio of " + name).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        site = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        service = host.startCache();
        // An immutable broadcast PendingIntent whose test.PLAY action autoplayed() looks for among
        // the sent broadcasts.
        autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    @After
    public void stop() {
        host.stop();
        server.stop(0);
    }

    /**
     * Runs the loader that openCache queued, so its result is handled before any download starts.
     */
    private void open(String filename) {
        service.openCache(filename, false);
        host.runNext(AudioCacheLoader.class);
    }

    private void download(String name) {
        host.send(service, new Intent(AudioCacheService.INTENT_ACTION_DOWNLOAD).putExtra(extra("FROM_URI"), site + name)
                .putExtra(extra("AUTOPLAY"), true).putExtra(extra("AUTOPLAY_INTENT"), autoplay));
    }

    private boolean autoplayed() {
        return shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction()));
    }

    @Test
    public void downloadsFillTheCacheAndTheLastOneSavesIt() throws IOException {
        open("downloads");
        List<Intent> downloaded = host.listen("AudioCache.broadcast.DOWNLOADED");
        download("one.mp3");
        download("two.mp3");
        host.runNext(FileDownloader.class);
        host.runNext(FileDownloader.class);

        for (String name : new String[] {"one.mp3", "two.mp3"}) {
            File file = new File(service.getCacheDirectory(), name);
            assertArrayEquals(("audio of " + name).getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
            assertTrue(service.isCached(site + name));
        }
        assertEquals(2, downloaded.size());
        assertTrue(autoplayed());
        assertTrue(shadowOf(service).isForegroundStopped());
        // After the second download, a save of the open file "downloads" is queued.
        assertEquals("downloads", host.next(AudioCacheSaver.class).getStringExtra(extra("FILENAME")));

        List<Intent> already = host.listen("AudioCache.broadcast.ALREADY_IN_CACHE");
        // Asking again for a cached URL still returns true but only reports ALREADY_IN_CACHE: the
        // item is READY and no service starts.
        assertTrue(service.requestDownload(site + "one.mp3"));
        host.idle();
        assertEquals(1, already.size());
        assertEquals(CacheItem.Status.READY, service.getItem(site + "one.mp3").status);
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlReplyIsAnErrorAndKeepsNoFile() {
        List<Intent> errors = host.listen("AudioCache.broadcast.ERROR");
        download("page.html");
        host.runNext(FileDownloader.class);

        assertEquals(1, errors.size());
        assertEquals(site + "page.html", errors.get(0).getStringExtra(extra("FILE")));
        assertTrue(errors.get(0).getStringExtra(extra("ERROR_MESSAGE")).contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(site + "page.html").status);
        // No file is written, since FileDownloader refuses the type before opening the output.
        assertFalse(new File(service.getItemPath(site + "page.html")).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void withoutNetworkNothingStarts() {
        // With no active network ConnectivityChecker.isConnected is false, and requestDownload
        // refuses without starting anything.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        assertFalse(service.requestDownload(site + "one.mp3"));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    /** A download started while cache file "a" is open ends after "b" has been opened. */
    private List<Intent> downloadForAnotherCacheFile() {
        open("a");
        download("one.mp3");
        // Cache file b is opened while one.mp3's download, started under a, is still queued.
        service.openCache("b", false);
        List<Intent> downloaded = host.listen("AudioCache.broadcast.DOWNLOADED");
        // The download runs first, then the queued loader, then the updater that records the
        // download in a.
        host.runNext(FileDownloader.class);
        host.runNext(AudioCacheLoader.class);
        host.runNext(AudioCacheUpdater.class);
        return downloaded;
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws IOException {
        List<Intent> downloaded = downloadForAnotherCacheFile();

        AudioCacheMap a;
        // Reads file a back from disk, where the updater wrote it.
        try (InputStream in = new FileInputStream(host.app.getFileStreamPath("a"))) {
            a = AudioCacheMap.read(in, 10);
        }
        assertTrue(a.isCached(site + "one.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, a.getItem(site + "one.mp3").status);
        assertEquals(new File(service.getCacheDirectory(), "one.mp3").getPath(), a.getPath(site + "one.mp3"));
        // One DOWNLOADED broadcast, and autoplay still fires although a is no longer open.
        assertEquals(1, downloaded.size());
        assertTrue(autoplayed());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anUpdateThatCannotBeWrittenStillEndsTheDownload() {
        // A directory at file a's path makes that file unusable, so the updater reports ERROR.
        assertTrue(host.app.getFileStreamPath("a").mkdirs());
        List<Intent> errors = host.listen("AudioCacheUpdater.broadcast.ERROR");

        // When the update fails no DOWNLOADED is broadcast, yet the service still leaves the
        // foreground.
        assertTrue(downloadForAnotherCacheFile().isEmpty());
        assertEquals(1, errors.size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
