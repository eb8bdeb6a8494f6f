/*
 * Exercises AudioCacheService through its AudioCacheCallback interface under Robolectric, against
 * a real HTTP server on loopback. setUp starts a server whose response depends on the request path
 * and binds a fresh service through Host. Each test calls the callback, runs runner.drain(), and
 * then checks the broadcasts collected in runner.heard, the cached files on disk and the service's
 * answers. Several tests register a cache name with null so that a later instance reads that cache
 * back from its saved file, which covers persistence across instances.
 */
package com.garsatix.kshslwdjrmx;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each job runs through AudioCacheService as a bound client reaches it, against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private HttpServer server;
    /**
     * Counted down once the slow handler has sent its first 4 bytes, so the cancel test can act
     * while a download is half done.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    /**
     * Holds the slow handler until the test or tearDown releases it, waiting at most 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Accept header of the latest request; it is written on the server's thread, hence volatile.
     */
    private volatile String accept;
    private Host runner;
    private AudioCacheCallback cache;

    /** "/missing" is 404, "*.html" is a page, "/slow*" waits halfway for release, the rest is audio. */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            byte[] body = ("audio at " + path).getBytes(UTF_8);
            if (path.equals("/missing")) {
                // A length of -1 means a response with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // The error test expects "text/html" in the refusal, so the html branch covers a
            // download refused for its content type.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    // Sends 4 bytes and flushes, so the client sees the body start while the rest
                    // is held back.
                    out.write(body, 0, 4);
                    out.flush();
                    halfSent.countDown();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(body, 4, body.length - 4);
                } else {
                    out.write(body);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        runner = new Host();
        cache = runner.bind();
    }

    @After
    public void tearDown() {
        // Frees a slow handler that is still waiting, so its thread does not wait out the 10
        // seconds.
        release.countDown();
        runner.close();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void downloadsAUrlIntoTheCacheThenAnswersFromIt() throws Exception {
        cache.setCurrentCache("job1");
        runner.drain();
        NotificationManager notifications = (NotificationManager) ((Service) cache).getSystemService(Context.NOTIFICATION_SERVICE);
        List<Integer> progressShown = new ArrayList<>();
        IntentFilter progress = new IntentFilter("com.garsatix.kshslwdjrmx.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // At each progress broadcast, reads the download notification and records the progress
        // maximum it showed.
        runner.listen(progress, new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                progressShown.add(shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        });
        // Expected to be the first broadcast the app sends once this download is done.
        PendingIntent play = PendingIntent.getBroadcast(runner.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        String url = url("/a.mp3");
        assertTrue(cache.downloadCache(url, false, true, play));
        runner.drain();

        // Statuses are recorded per url in the order they happened.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), runner.statuses(url));
        assertEquals("audio at /a.mp3", new String(Files.readAllBytes(new File(cache.getCachePath(url)).toPath()), UTF_8));
        assertTrue(cache.isCached(url));
        // The service asked the server for audio content only.
        assertEquals("audio/*", accept);
        // 15 is the length of "audio at /a.mp3", the body length the server sent, and it was shown
        // once.
        assertEquals(Arrays.asList(15), progressShown);
        assertEquals("play", shadowOf(runner.app).getBroadcastIntents().get(0).getAction());
        // Finishing the download saved the current cache file, "job1", under its name.
        assertEquals("job1", runner.last(AudioCacheService.ACTION_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(runner.app.getFileStreamPath("job1").exists());

        // A second request for the same cached url is answered from the cache instead of being
        // queued as a download.
        assertTrue(cache.download(url));
        runner.drain();
        assertEquals(AudioCacheService.ACTION_ALREADY_IN_CACHE, runner.heard.get(runner.heard.size() - 1).getAction());
        // An answer from the cache holds no download open: the next one to end saves the file again.
        runner.heard.clear();
        cache.download(url("/b.mp3"));
        runner.drain();
        assertEquals("job1", runner.last(AudioCacheService.ACTION_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
    }

    @Test
    public void aRefusedDownloadEndsInErrorWithAMessage() throws Exception {
        // Both a 404 and an html page end in ERROR, and the cause ("HTTP 404" or "text/html")
        // appears in the key extra of the error broadcast.
        for (String[] refused : new String[][] {{"/missing", "HTTP 404"}, {"/page.html", "text/html"}}) {
            String url = url(refused[0]);
            cache.download(url);
            runner.drain();
            assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(url).status);
            assertTrue(runner.last(AudioCacheService.ACTION_ERROR).getStringExtra(AudioCacheService.EXTRA_KEY).contains(refused[1]));
        }
    }

    @Test
    public void cancellingARunningDownloadEndsInCancelled() throws Exception {
        String url = url("/slow.mp3");
        cache.download(url);
        // The download must be under way here; the test then waits until the server has sent its
        // first 4 bytes.
        runner.startAll();
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        // The cancel arrives mid-body. The release afterwards lets the server finish, yet the
        // status must still end in CANCELLED and no file may remain.
        cache.cancelDownload(url);
        runner.startAll();
        release.countDown();
        runner.drain();
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), runner.statuses(url));
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getCachePath(url)).exists());
    }

    @Test
    public void deletingACachedTrackDeletesItsFile() throws Exception {
        String url = downloadInto("del", "/a.mp3");
        // Answered from the cache, the entry is READY before the delete sets READY again.
        cache.download(url);
        cache.download(url("/b.mp3"));
        runner.drain();
        File file = new File(cache.getCachePath(url));
        assertTrue(file.exists());
        // The file existed up to this point, so the assertion below shows that the delete removed
        // it.
        assertTrue(cache.deleteCache(url));
        runner.drain();
        assertFalse(file.exists());
        assertEquals(url, runner.last(AudioCacheService.ACTION_DELETED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(cache.isCached(url));

        // The delete is a change that the next save writes, so a new instance reads it.
        ((AudioCacheService) cache).onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true), 0, 1);
        runner.drain();
        // Clears the registration, so the freshly bound instance must read "del" from its saved
        // file.
        AudioCacheService.registerCache("del", null);
        cache = runner.bind();
        cache.setCurrentCache("del");
        runner.drain();
        assertFalse(cache.isCached(url));
    }

    @Test
    public void cacheFilesAreSavedAndLoadedAndReadBackByANewInstance() throws Exception {
        String url = downloadInto("one", "/a.mp3");
        AudioCacheService service = (AudioCacheService) cache;
        // Right after the download's own save, a save requested only if something changed starts
        // no further work.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true), 0, 1);
        assertNull(shadowOf(runner.app).peekNextStartedService());
        runner.heard.clear();
        // Without the flag, the save happens anyway and reports the current file's name.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 1);
        runner.drain();
        assertEquals("one", runner.last(AudioCacheService.ACTION_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));

        runner.heard.clear();
        // Switching to another cache saves the one being left, and its entries stop showing as
        // cached.
        cache.setCurrentCache("two");
        runner.drain();
        assertEquals("one", runner.last(AudioCacheService.ACTION_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertFalse(cache.isCached(url));

        // A new process has nothing registered, so a new instance reads the file.
        AudioCacheService.registerCache("one", null);
        cache = runner.bind();
        runner.heard.clear();
        cache.setCurrentCache("one");
        runner.drain();
        ((AudioCacheService) cache).onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE), 0, 1);
        runner.drain();
        // Two LOADED broadcasts come in: one from setCurrentCache reading the file and one from
        // the explicit load request.
        assertEquals(Arrays.asList(AudioCacheService.ACTION_LOADED, AudioCacheService.ACTION_LOADED), actions());
        assertTrue(cache.isCached(url));
        assertTrue(new File(cache.getCachePath(url)).exists());
    }

    @Test
    public void aCacheFileThatCannotBeReadIsAnError() throws Exception {
        // A cache file that is not JSON yields a single ERROR broadcast.
        Files.write(runner.app.getFileStreamPath("bad").toPath(), "not json".getBytes(UTF_8));
        cache.setCurrentCache("bad");
        runner.drain();
        assertEquals(Arrays.asList(AudioCacheService.ACTION_ERROR), actions());
    }

    @Test
    public void mergeAndDeleteTakesInTheOldEntriesAndDeletesTheOldFile() throws Exception {
        String url = downloadInto("old", "/a.mp3");
        cache.setCurrentCache("new");
        runner.drain();
        assertFalse(cache.isCached(url));

        // Pulls the old file's entries into the current cache, deletes the old file and reports
        // LOADED with the old name.
        cache.mergeAndDelete("old");
        runner.drain();
        assertTrue(cache.isCached(url));
        assertFalse(runner.app.getFileStreamPath("old").exists());
        assertEquals("old", runner.last(AudioCacheService.ACTION_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // A second merge of a name already handled starts no service.
        cache.mergeAndDelete("old");
        assertNull(shadowOf(runner.app).peekNextStartedService());

        // A missing file is only marked not found: no error, and it is not asked for again.
        runner.heard.clear();
        cache.mergeAndDelete("gone");
        runner.drain();
        assertTrue(runner.heard.isEmpty());
        cache.mergeAndDelete("gone");
        assertNull(shadowOf(runner.app).peekNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String url = url("/a.mp3");
        cache.setCurrentCache("first");
        runner.drain();
        // The download is queued under "first", and the cache is switched before any work runs;
        // the finished download is still recorded in "first".
        cache.download(url);
        cache.setCurrentCache("second");
        runner.drain();
        assertEquals(url, runner.last(AudioCacheService.ACTION_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(cache.isCached(url));

        // What a later run reads from the first file
        AudioCacheService.registerCache("first", null);
        cache.setCurrentCache("first");
        runner.drain();
        assertTrue(cache.isCached(url));
    }

    @Test
    public void theLeastRecentlyUsedEntryLeavesWithItsFile() throws Exception {
        // This map holds two entries, so the third download has to push one out.
        AudioCacheService.registerCache("small", new AudioCacheMap(2, null));
        cache.setCurrentCache("small");
        String a = url("/a.mp3"), b = url("/b.mp3"), c = url("/c.mp3");
        cache.download(a);
        cache.download(b);
        runner.drain();
        File fileA = new File(cache.getCachePath(a));
        File fileB = new File(cache.getCachePath(b));
        // Touching a makes b the least recently used entry, so b is the one evicted along with its
        // file.
        cache.isCached(a);
        cache.download(c);
        runner.drain();
        assertFalse(fileB.exists());
        assertTrue(fileA.exists());
        assertEquals(b, runner.last(AudioCacheService.ACTION_DELETED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertTrue(cache.isCached(a) && cache.isCached(c) && !cache.isCached(b));
    }

    /** Makes the named cache file current and downloads the path into it. */
    private String downloadInto(String cacheName, String path) throws Exception {
        // Drains after each step, so the cache is current before the download starts and the
        // download has finished before the url is returned.
        cache.setCurrentCache(cacheName);
        runner.drain();
        cache.download(url(path));
        runner.drain();
        return url(path);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : runner.heard) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}
