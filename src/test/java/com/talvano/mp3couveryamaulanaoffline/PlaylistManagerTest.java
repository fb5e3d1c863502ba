/*
 * Drives the Audio323864 screen and its PlaylistManager services under Robolectric against the
 * StubServerProcess server, and checks three things: the track titles shown, the broadcasts each
 * manager sends and the JSON file saved in the app's files directory. setUp starts the server and
 * builds a fresh Host. It then registers a receiver that records each broadcast as its short
 * action name, with ":STATUS" added when a status extra is present. Tests drive the screen through
 * open() and settle(), or call a manager's onHandleIntent and onStartCommand directly with intents
 * built by intent(). routeFetches swaps the JVM-wide ProxySelector so a test can stall or break
 * chosen fetches, and restoreProxies puts the captured one back after every test.
 */
package com.talvano.mp3couveryamaulanaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The expandable screen Audio323864 and the six playlist managers against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Ends with a dot so action, broadcast and extra names are built by plain concatenation, e.g.
     * PKG + "Audio323864" + ".PlaylistManager.action.EXPAND".
     */
    private static final String PKG = "com.talvano.mp3couveryamaulanaoffline.";
    /**
     * Unlike actions and broadcasts, extra names carry no screen name, so the same keys serve all
     * six managers.
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * Passed as FILENAME by every intent() and read back by saved() from getFilesDir(); some tests
     * override it with a per-screen name.
     */
    private static final String FILE = "Audio323864_playlist.json";
    /**
     * Order matters, since the tests compare whole lists; index 1, "M3U one", is the title
     * firstRunThenMarkSavedFile rewrites to tell a loaded file from a fresh expansion.
     */
    private static final List<String> EXPANDED = Arrays.asList(
            "Remote One", "M3U one", "M3U two", "Remote Two", "PLS one", "PLS two");

    private Host host;
    /**
     * Captured when the test instance is built, before any test replaces the default, so
     * restoreProxies can reinstate it.
     */
    private final ProxySelector proxies = ProxySelector.getDefault();
    /** Audio323864's manager broadcasts: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED:STALE, ERROR:ERROR_EXPANDING... */
    private List<String> broadcasts;

    @Before
    public void setUp() throws Exception {
        // The server must run before Host and the screens exist, because opening Audio323864
        // fetches its remote playlists at once.
        StubServerProcess.ensureStarted();
        host = new Host();
        // listen registers on host.app, so host has to be assigned first.
        broadcasts = listen("Audio323864");
    }

    @After
    public void restoreProxies() {
        // ProxySelector.setDefault is JVM-wide, so without this a routing left by one test would
        // divert or block fetches in every later test.
        ProxySelector.setDefault(proxies);
    }

    /**
     * Returns the live list that the receiver appends to, so callers assert on it after delivery;
     * e.g. action "...broadcast.ERROR" with STATUS "ERROR_EXPANDING" is stored as
     * "ERROR:ERROR_EXPANDING".
     */
    private List<String> listen(String screen) {
        String prefix = PKG + screen + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + b);
        // An intent's categories must all appear in the filter for it to match, so broadcasts sent
        // with the default category are still received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        List<String> seen = new ArrayList<>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // substring is safe to cut at prefix.length() because the filter only admits the
                // five actions built from prefix.
                seen.add(intent.getAction().substring(prefix.length()) + (status != null ? ":" + status : ""));
            }
        }, filter);
        return seen;
    }

    /** Opens the expandable screen and lets its manager work until it starts nothing more. */
    private ActivityController<Audio323864> open() throws Exception {
        // setup() takes the activity through create, start and resume, and the manager work it
        // triggers is then run by settle().
        ActivityController<Audio323864> c = Robolectric.buildActivity(Audio323864.class).setup();
        settle();
        return c;
    }

    private void settle() throws Exception {
        // A fixed five delivery rounds rather than a loop until idle, because each finished step
        // (load, expand, save) can queue the next; a chain longer than five rounds would leave
        // work pending.
        for (int i = 0; i < 5; i++)
            host.deliver();
    }

    private static List<String> titles(Audio323864 a) {
        // Reads the adapter rather than the RecyclerView's children, so every item counts, not
        // just those laid out; the casts assume the adapter holds AudioItem entries.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++)
            titles.add(((AudioItem) adapter.getItem(i)).title);
        return titles;
    }

    private File saved() {
        return new File(host.app.getFilesDir(), FILE);
    }

    /** Runs the screen once (expanding and saving), closes it and renames "M3U one" in the saved file. */
    private void firstRunThenMarkSavedFile() throws Exception {
        // The settle after destroy lets any work started by the teardown finish before the saved
        // file is read.
        open().pause().stop().destroy();
        settle();
        String json = new String(Files.readAllBytes(saved().toPath()), StandardCharsets.UTF_8);
        // String.replace swaps every occurrence, so any other field holding "M3U one" changes too;
        // the tests only read title index 1.
        Files.write(saved().toPath(), json.replace("M3U one", "Saved one").getBytes(StandardCharsets.UTF_8));
        // Cleared so the next run's assertions see only its own broadcasts.
        broadcasts.clear();
    }

    private static MenuItem refreshItem(Audio323864 a) {
        // A fresh MenuBuilder run through both create and prepare, as the framework does, gives
        // the refresh item whose action view the tests check for the spinner.
        Menu menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.refresh);
    }

    /** Routes the fetches of urls the test names through a proxy of the test's choosing. */
    private static void routeFetches(Function<URI, Proxy> route) {
        // Applies to every fetch in the JVM until restoreProxies runs after the test.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // The route runs on the fetching thread, so it can also block that fetch or signal
                // the test, as the cancel tests do.
                Proxy p = route.apply(uri);
                // A null from the route means a direct connection, so a lambda only has to name
                // the urls it diverts.
                return Collections.singletonList(p != null ? p : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
    }

    @Test
    public void freshStartShowsExpandedTracksAndWritesTheSavedFile() throws Exception {
        Audio323864 a = open().get();
        assertEquals(EXPANDED, titles(a));
        // With no saved file the manager reports NOT_FOUND, expands the remote playlists, then
        // saves; the status left behind is SAVED.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertTrue(saved().isFile());
        assertEquals(PlaylistStatus.SAVED, Audio323864_PlaylistManager.getStatus(a));
    }

    @Test
    public void secondStartWithinADayLoadsTheSavedFileWithoutExpanding() throws Exception {
        firstRunThenMarkSavedFile();
        Audio323864 a = open().get();
        // "Saved one" at index 1 proves the titles came from the file, not a new expansion; the
        // broadcasts still end with PLAYLIST_SAVED.
        assertEquals("Saved one", titles(a).get(1));
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
    }

    @Test
    public void staleSavedFileIsExpandedAgain() throws Exception {
        firstRunThenMarkSavedFile();
        // Two days is 2 × 86,400,000 ms, which puts the file well past the one-day window the
        // previous test stays inside.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86_400_000L;
        assertTrue(saved().setLastModified(twoDaysAgo));
        Audio323864 a = open().get();
        assertEquals(EXPANDED, titles(a));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        // The new modification time must lie more than a day after twoDaysAgo, so the file was
        // rewritten, not left as it was.
        assertTrue(saved().lastModified() > twoDaysAgo + 86_400_000L);
    }

    @Test
    public void refreshReExpandsWithTheSpinnerUntilDone() throws Exception {
        Audio323864 a = open().get();
        MenuItem refresh = refreshItem(a);
        broadcasts.clear();
        assertTrue(a.onOptionsItemSelected(refresh));
        // The spinner is set synchronously when the item is chosen, before any queued work runs.
        assertNotNull("spinner while expanding", refresh.getActionView());
        settle();
        assertNull("spinner stopped", refresh.getActionView());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(EXPANDED, titles(a));
    }

    @Test
    public void unreachablePlaylistEndsInErrorExpandingAndStopsTheSpinner() throws Exception {
        Audio323864 a = open().get();
        MenuItem refresh = refreshItem(a);
        broadcasts.clear();
        // list.pls now lies behind a proxy that nobody answers for
        routeFetches(uri -> uri.getPath().endsWith(".pls")
                ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)) : null);
        a.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        settle();
        // The error is the only broadcast: no PLAYLIST_EXPANDED and no PLAYLIST_SAVED follow a
        // failed expansion.
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), broadcasts);
        assertNull("spinner stopped", refresh.getActionView());
        assertEquals("the list shown before stays", EXPANDED, titles(a));
    }

    @Test
    public void expanderGivesNoPlaylistWhenAFetchFailsOrIsCancelled() throws Exception {
        // One single-element array serves as titles, descriptions and the like, for the one
        // playlist entry.
        String[] one = {"A playlist"};
        // expand returns the expander itself, which is why build() can be called on its result.
        Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("id", "title")
                .expand(new String[]{StubServerProcess.BASE + "/media/missing.m3u"}, one, one, new String[]{"playlist"});
        assertNull(missing.build());
        // Not cancelled, so build() returning null here is caused by the failed fetch alone.
        assertFalse(missing.isCancelled());

        // the live stream never ends: read as a playlist, only cancel() stops it
        CountDownLatch fetching = new CountDownLatch(1);
        // The route only signals: it counts the latch down as the worker opens its connection, and
        // returns null so the fetch connects directly.
        routeFetches(uri -> {
            fetching.countDown();
            return null;
        });
        Playlist.PlaylistExpander endless = new Playlist.PlaylistExpander("id", "title");
        Thread worker = new Thread(() -> endless.expand(new String[]{StubServerProcess.BASE + "/stream"}, one, one,
                new String[]{"playlist"}));
        worker.start();
        assertTrue(fetching.await(10, TimeUnit.SECONDS));
        // Gives the worker time to get past connecting and into reading, so isRunning is checked
        // while the expansion is active.
        Thread.sleep(300);
        assertTrue(endless.isRunning());
        // Unlike the failed fetch above, the result here is cancelled, and build() still gives
        // null.
        endless.cancel();
        worker.join(10_000);
        assertFalse(worker.isAlive());
        assertTrue(endless.isCancelled());
        assertNull(endless.build());
    }

    @Test
    public void cancelStopsARunningExpansionAndTheLoadsAfterIt() throws Exception {
        CountDownLatch fetching = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        routeFetches(uri -> {
            // Only .m3u fetches are held, for up to 10 s until the test has sent CANCEL, so the
            // cancel arrives while the status is still EXPANDING.
            if (uri.getPath().endsWith(".m3u")) {
                fetching.countDown();
                try {
                    cancelled.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that await cleared, so the fetching code can
                    // still see it.
                    Thread.currentThread().interrupt();
                }
            }
            return null;
        });
        // An empty playlist built without expanding; the identity check later proves the current
        // playlist was not replaced.
        Playlist seed = new Playlist.PlaylistExpander("seed", "Seed").build();
        Audio323864_PlaylistManager.setCurrentPlaylist(seed);
        Audio323864_PlaylistManager manager = Robolectric.buildService(Audio323864_PlaylistManager.class).create().get();
        Intent expand = intent(Audio323864_PlaylistManager.class, "EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // onHandleIntent runs on its own thread, so the test thread stays free to send CANCEL
        // while the worker is blocked.
        Thread worker = new Thread(() -> manager.onHandleIntent(expand));
        worker.start();
        assertTrue("expansion fetching list.m3u", fetching.await(10, TimeUnit.SECONDS));
        assertEquals(PlaylistStatus.EXPANDING, Audio323864_PlaylistManager.getStatus(manager));

        // Sent through onStartCommand while the worker is still inside onHandleIntent; the latch
        // is released only afterwards.
        manager.onStartCommand(intent(Audio323864_PlaylistManager.class, "CANCEL"), 0, 2);
        cancelled.countDown();
        worker.join(10_000);
        Host.idle(0);
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), broadcasts);
        // == rather than isSame: the very seed object must still be current.
        assertTrue("nothing published", Audio323864_PlaylistManager.getCurrentPlaylist() == seed);
        assertFalse("nothing saved", saved().exists());

        // a fresh saved file is not handed out by a cancelled manager
        new Playlist.PlaylistFile(seed).write(host.app, FILE);
        manager.onHandleIntent(intent(Audio323864_PlaylistManager.class, "LOAD"));
        Host.idle(0);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio323864_PlaylistManager.getStatus(manager));
        // Index 1, because index 0 holds the earlier CANCELLED_EXPANDING.
        assertEquals("ERROR:CANCELLED_LOADING", broadcasts.get(1));
    }

    @Test
    public void eachOfTheSixManagersAnswersExpandSaveAndLoadByIntent() throws Exception {
        Class<?>[] managers = {Audio322946_PlaylistManager.class, Audio323864_PlaylistManager.class,
                Audio324074_PlaylistManager.class, Audio324075_PlaylistManager.class,
                Audio324076_PlaylistManager.class, Audio324081_PlaylistManager.class};
        for (Class<?> m : managers) {
            String screen = m.getSimpleName().replace("_PlaylistManager", "");
            // Audio323864 already has a receiver from setUp; registering a second one would record
            // each of its broadcasts twice.
            List<String> seen = screen.equals("Audio323864") ? broadcasts : listen(screen);
            Method set = m.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
            Method get = m.getDeclaredMethod("getCurrentPlaylist");
            // Each manager gets a seed with id "six"; after EXPAND the result keeps that id and
            // holds six tracks, because intent() gives every manager Audio323864's arrays.
            set.invoke(null, new Playlist.PlaylistExpander("six", "Six").build());

            // putExtra replaces the FILENAME set by intent(), so each manager writes its own file
            // and never reads another's.
            host.app.startService(intent(m, "EXPAND").putExtra(EXTRA + "FILENAME", screen + ".json"));
            host.deliver();
            Playlist expanded = (Playlist) get.invoke(null);
            assertEquals(screen, 6, expanded.size());
            assertEquals(screen, "six", expanded.id);

            host.app.startService(intent(m, "SAVE").putExtra(EXTRA + "FILENAME", screen + ".json"));
            host.deliver();
            assertTrue(screen, new File(host.app.getFilesDir(), screen + ".json").isFile());

            // Cast to Object so the null is passed as the one argument, not as the whole argument
            // array.
            set.invoke(null, (Object) null);
            host.app.startService(intent(m, "LOAD").putExtra(EXTRA + "FILENAME", screen + ".json"));
            host.deliver();
            // isSame rather than identity, since LOAD builds a new object from the file.
            assertTrue(screen, expanded.isSame((Playlist) get.invoke(null)));
            assertEquals(screen, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), seen);
        }
    }

    /** A manager intent as the screens send it: Audio323864's arrays and saved file name. */
    private Intent intent(Class<?> manager, String action) {
        String screen = manager.getSimpleName().replace("_PlaylistManager", "");
        // An explicit component plus the screen-scoped action; the resource ids are always
        // Audio323864's, whichever manager is addressed.
        return new Intent(PKG + screen + ".PlaylistManager.action." + action, null, host.app, manager)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio323864_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio323864_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio323864_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio323864_track_types)
                .putExtra(EXTRA + "FILENAME", FILE);
    }
}
