/*
 * Runs AudioCacheService end to end under Robolectric. Each test sends action intents built by
 * command, lets Host.deliver run the services those intents start, and then reads the resulting
 * broadcasts from the shadow application along with the service's statuses and files. Host.service
 * keeps one controller per class, so cache is the same instance that Host bound and that delivered
 * commands reach. Tests whose work runs on real threads (cancel, delete) poll with await, which
 * sleeps and idles the main looper until a condition holds or about ten seconds pass. The last
 * group checks AudioCacheMap parceling, FileDownloader and cache loading on their own.
 */
package com.talvano.mp3couveryamaulanaoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;
import android.preference.PreferenceManager;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The audio cache, by intent to AudioCacheService as the screens send them, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Common prefix of every action, broadcast and extra name; for example command("DOWNLOAD", …)
     * yields P + "AudioCache.action.DOWNLOAD".
     */
    private static final String P = "com.talvano.mp3couveryamaulanaoffline.";
    /**
     * The download test compares these bytes with stubs/media/remote_one.mp3, so the server at
     * BASE serves that file under this path.
     */
    private static final String REMOTE_ONE = StubServerProcess.BASE + "/media/remote_one.mp3";

    private Host host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Called before Host is built so the server is up before any test sends a download.
        StubServerProcess.ensureStarted();
        host = new Host();
        // This is the same instance that Host bound and that deliver starts commands on, because
        // Host.service reuses one controller per service class.
        cache = host.service(AudioCacheService.class);
    }

    /**
     * Builds an explicit intent to AudioCacheService; commands without a target (SAVE_CACHE,
     * LOAD_CACHE) pass null and get no extras, while the others also carry AUTOPLAY false.
     */
    private Intent command(String action, String uri) {
        Intent i = new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
        return uri == null ? i : i.putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", false);
    }

    /** Sends a command as the screens do and runs the services it starts (FileDownloader, saver, loader). */
    private void send(String action, String uri) throws Exception {
        // Under Robolectric, startService only records the intent; deliver is what runs
        // onStartCommand and the service chain it triggers.
        host.app.startService(command(action, uri));
        host.deliver();
    }

    /** The last AudioCache.broadcast.* of that name, or null. */
    private Intent broadcast(String name) {
        // Broadcasts pile up over a whole test, so the list is scanned newest first; a repeated
        // name such as ERROR yields the latest one.
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--)
            if ((P + "AudioCache.broadcast." + name).equals(sent.get(i).getAction()))
                return sent.get(i);
        return null;
    }

    /** Lets background work (AsyncTask, IntentService threads) finish and its results reach the main looper. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The wait is bounded at 1000 rounds of 10 ms, about ten seconds, and ends without
        // failing, so callers assert the condition again afterwards; idle(0) runs main-looper
        // tasks that are already due.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            Host.idle(0);
        }
    }

    private void download(String url) throws Exception {
        send("DOWNLOAD", url);
        // DOWNLOADED must already be there once deliver returns, since deliver runs the
        // downloader's IntentService synchronously.
        assertNotNull("DOWNLOADED broadcast", broadcast("DOWNLOADED"));
    }

    /**
     * The first download writes the server's bytes and marks the entry DOWNLOADED; a repeat for
     * the same URL is answered with ALREADY_IN_CACHE carrying the same path.
     */
    @Test
    public void downloadStoresTheFileAndSecondDownloadIsAlreadyInCache() throws Exception {
        download(REMOTE_ONE);

        Intent done = broadcast("DOWNLOADED");
        assertEquals(REMOTE_ONE, done.getStringExtra(P + "extra.FROM_URI"));
        String path = done.getStringExtra(P + "extra.TO_PATH");
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/remote_one.mp3").toPath()),
                Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isCached(REMOTE_ONE));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, cache.getStatus(REMOTE_ONE));

        send("DOWNLOAD", REMOTE_ONE);
        Intent again = broadcast("ALREADY_IN_CACHE");
        assertNotNull(again);
        assertEquals(path, again.getStringExtra(P + "extra.TO_PATH"));
        // Exactly one entry means that neither a second copy nor a leftover temporary file
        // remained in the cache folder.
        assertEquals(1, new File(cache.getCacheFolder()).list().length);
    }

    /**
     * An answer of type text/html must end in ERROR, with the URL as FILE and the type named in
     * the message, and must leave neither the final file nor the temporary file.
     */
    @Test
    public void htmlAnswerIsRefused() throws Exception {
        String page = StubServerProcess.BASE + "/media/page.html";
        send("DOWNLOAD", page);

        assertNull(broadcast("DOWNLOADED"));
        // The FILE extra of ERROR carries the source URL, not a local path.
        assertEquals(page, broadcast("ERROR").getStringExtra(P + "extra.FILE"));
        assertTrue(broadcast("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheItemStatus.ERROR, cache.getStatus(page));
        assertFalse(cache.isCached(page));
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertFalse(new File(cache.getTempPath(page)).exists());
    }

    @Test
    public void cancelDownloadInProgress() throws Exception {
        // The /stream endpoint keeps sending bytes, which gives the test a download that is still
        // in progress to cancel.
        String stream = StubServerProcess.BASE + "/stream";
        // Calls onStartCommand directly instead of going through deliver, so the FileDownloader
        // intent it starts stays queued and can be run on a controller that the test keeps.
        cache.onStartCommand(command("DOWNLOAD", stream), 0, 1);
        Intent job = shadowOf(host.app).getNextStartedService();
        // Run as Android would: onStartCommand on the main thread, the download on the IntentService's thread.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, job).create();
        // startCommand returns while the download runs on the IntentService's own thread, so the
        // test polls first for DOWNLOADING and then for a non-empty temporary file.
        downloader.startCommand(0, 1);
        await(() -> cache.getStatus(stream) == CacheItem.CacheItemStatus.DOWNLOADING);
        await(() -> new File(cache.getTempPath(stream)).length() > 0);
        assertTrue("bytes arriving", new File(cache.getTempPath(stream)).length() > 0);

        cache.cancelDownload(stream);
        // The FileDownloader intent queued by cancelDownload goes to the same downloader instance
        // whose download is running, not to a new instance as deliver would build, with startId 2.
        downloader.withIntent(shadowOf(host.app).getNextStartedService()).startCommand(0, 2);
        await(() -> cache.getStatus(stream) == CacheItem.CacheItemStatus.CANCELLED);

        assertEquals(CacheItem.CacheItemStatus.CANCELLED, cache.getStatus(stream));
        assertFalse(cache.isCached(stream));
        assertFalse(new File(cache.getFilePath(stream)).exists());
        assertFalse(new File(cache.getTempPath(stream)).exists());
        // Destroying the controller ends the IntentService so its worker does not outlive the
        // test.
        downloader.destroy();
    }

    @Test
    public void saveCacheThenLoadCacheInNewServiceRestoresEntries() throws Exception {
        // Downloads first so the saved map holds a DOWNLOADED entry with a real path to restore.
        download(REMOTE_ONE);
        String path = cache.getFilePath(REMOTE_ONE);
        send("SAVE_CACHE", null);
        assertNotNull(broadcast("SAVED"));

        // The second instance is built outside Host so it starts with an empty map, which the next
        // assertion checks.
        ServiceController<AudioCacheService> fresh = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService restored = fresh.get();
        assertFalse(restored.hasItem(REMOTE_ONE));
        // LOAD_CACHE goes straight to the new instance; deliver then runs the loader service it
        // starts, and the result lands in restored, not in cache.
        fresh.withIntent(command("LOAD_CACHE", null)).startCommand(0, 1);
        host.deliver();

        assertNotNull(broadcast("LOADED"));
        assertTrue(restored.isCached(REMOTE_ONE));
        assertEquals(path, restored.getFilePath(REMOTE_ONE));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, restored.getStatus(REMOTE_ONE));
        // the loaded map still reports status changes
        restored.setStatus(REMOTE_ONE, CacheItem.CacheItemStatus.PLAYING);
        assertEquals("PLAYING", broadcast("STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
    }

    /**
     * Deleting removes the file and broadcasts its old path, and the entry stays in the map with
     * its status reset to READY.
     */
    @Test
    public void deleteRemovesTheFileAndResetsTheEntry() throws Exception {
        download(REMOTE_ONE);
        File file = new File(cache.getFilePath(REMOTE_ONE));

        send("DELETE", REMOTE_ONE);
        // Host notes that file deletes run on AsyncTask, so the result is polled for instead of
        // being expected right after deliver.
        await(() -> broadcast("DELETED") != null);

        assertEquals(file.getPath(), broadcast("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(REMOTE_ONE));
        assertEquals(CacheItem.CacheItemStatus.READY, cache.getStatus(REMOTE_ONE));
    }

    /**
     * The delete is held back until after onDestroy, so it finishes on a destroyed service, and
     * DELETED must still be broadcast.
     */
    @Test
    public void deleteEndingAfterTheServiceIsDestroyedIsStillReported() throws Exception {
        download(REMOTE_ONE);
        File file = new File(cache.getFilePath(REMOTE_ONE));
        // The returned latch blocks AsyncTask's serial executor, so the delete queued by the next
        // command cannot run until countDown.
        CountDownLatch hold = Host.holdAsyncTasks();
        send("DELETE", REMOTE_ONE);
        cache.onDestroy();
        hold.countDown();
        await(() -> broadcast("DELETED") != null);
        assertNotNull(broadcast("DELETED"));
        assertFalse(file.exists());
    }

    /**
     * When the delete fails, the test expects ERROR with the URL and the file path in the message,
     * no DELETED, and the entry still cached.
     */
    @Test
    public void failingDeleteReportsError() throws Exception {
        download(REMOTE_ONE);
        File file = new File(cache.getFilePath(REMOTE_ONE));
        // a non-empty folder where the file was cannot be deleted
        assertTrue(file.delete() && new File(file, "inside").mkdirs());

        send("DELETE", REMOTE_ONE);
        await(() -> broadcast("ERROR") != null);

        Intent error = broadcast("ERROR");
        assertNotNull(error);
        assertEquals(REMOTE_ONE, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(file.getPath()));
        assertNull(broadcast("DELETED"));
        assertTrue(cache.isCached(REMOTE_ONE));
    }

    // The downloader, saver and loader on their own

    @Test
    public void cacheMapSurvivesParcelAsBetweenServices() {
        // Writes a map to a Parcel and reads it back through CREATOR, as when a map is handed
        // between services.
        AudioCacheMap map = new AudioCacheMap();
        map.setPath(REMOTE_ONE, "/cache/a.mp3");
        map.setDownloaded(REMOTE_ONE, true);
        map.setItemStatus(REMOTE_ONE, 42, CacheItem.CacheItemStatus.PAUSED);
        map.setStatus("http://other/b.mp3", CacheItem.CacheItemStatus.ERROR);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds the parcel; without this, createFromParcel would start reading at the end of the
        // written data.
        parcel.setDataPosition(0);

        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        CacheItem item = copy.getItem(REMOTE_ONE);
        // All four fields are compared as one list, so a mismatch shows them all at once.
        assertEquals(Arrays.asList("/cache/a.mp3", true, 42, CacheItem.CacheItemStatus.PAUSED),
                Arrays.asList(item.path, item.downloaded, item.progress, item.status));
        assertEquals(CacheItem.CacheItemStatus.ERROR, copy.getStatus("http://other/b.mp3"));
        parcel.recycle();
    }

    @Test
    public void downloaderRefusesTypesMatchingAnUnacceptableWildcard() throws Exception {
        File target = new File(host.app.getFilesDir(), "one.mp3");
        Intent job = new Intent(host.app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", REMOTE_ONE).putExtra(P + "extra.TO_PATH", target.getPath())
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of("audio/*")));
        // handleIntent runs onHandleIntent synchronously on the test thread, so the broadcast can
        // be read right away without await.
        Robolectric.buildIntentService(FileDownloader.class, job).create().handleIntent();

        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(P + "FileDownloader.broadcast.ERROR", last.getAction());
        assertTrue(last.getStringExtra(P + "extra.ERROR_MESSAGE").contains("audio/mpeg"));
        assertFalse(target.exists());
        assertFalse(new File(target.getPath() + ".part").exists());
    }

    @Test
    public void unreadableCacheFileReportsErrorAndKeepsTheCache() throws Exception {
        // Adds an entry first so the test can see that a failed load leaves the in-memory map
        // untouched.
        cache.setStatus(REMOTE_ONE, CacheItem.CacheItemStatus.READY);
        // Overwrites the file LOAD_CACHE reads, in the app's files folder, with text that cannot
        // be parsed.
        Files.write(host.app.getFileStreamPath("com.talvano.mp3couveryamaulanaoffline_cache.dat").toPath(),
                "not json".getBytes(StandardCharsets.UTF_8));
        send("LOAD_CACHE", null);

        assertNull(broadcast("LOADED"));
        // No URL is involved in a load, so the ERROR broadcast carries an empty FILE.
        assertEquals("", broadcast("ERROR").getStringExtra(P + "extra.FILE"));
        assertTrue(cache.hasItem(REMOTE_ONE));
    }

    /**
     * With downloads switched off, DOWNLOAD must add no entry and must not even create the cache
     * folder.
     */
    @Test
    public void downloadIsNotStartedWhenDownloadsAreOff() throws Exception {
        // commit writes synchronously, so the service reads false when the command is delivered
        // right after.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean(CachePreferences.KEY_CAN_DOWNLOAD, false).commit();
        send("DOWNLOAD", REMOTE_ONE);

        assertNull(broadcast("DOWNLOADED"));
        assertFalse(cache.hasItem(REMOTE_ONE));
        assertFalse(new File(cache.getCacheFolder()).exists());
    }
}
