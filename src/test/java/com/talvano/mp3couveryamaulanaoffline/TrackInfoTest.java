/*
 * Robolectric tests for the track-info action of the screens Audio324075, Audio323864 and
 * Audio324076. Each test registers tags for the shadow MediaMetadataRetriever, opens a screen,
 * picks Track info from a row's context menu, waits for the screen's trackInfoTask and then reads
 * the sections of the latest dialog. Remote items point at the stub server that setUp starts
 * through StubServerProcess. The live-stream status is also checked directly through MetadataTask
 * against throwaway HttpServers. Tags registered through DataSource are held statically by the
 * shadow, so tearDown resets them after every test.
 */
package com.talvano.mp3couveryamaulanaoffline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Track info: the rows' context menu "Track info", dialogs 3 (progress) and 2 (audio_track_info). */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The dialog joins its title and status lines with the platform line separator, so the
     * matching and splitting below use it instead of a literal newline.
     */
    private static final String NL = System.getProperty("line.separator");

    private Host host;

    @Before
    public void setUp() throws Exception {
        StubServerProcess.ensureStarted();
        host = new Host();
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    /**
     * Used by tests that keep no controller; tests that recreate the screen call setup() and
     * host.deliver() themselves so they can hold the ActivityController.
     */
    private <A extends Activity> A open(Class<A> screen) throws Exception {
        A a = Robolectric.buildActivity(screen).setup().get();
        host.deliver();
        return a;
    }

    /** Picks "Track info" from the context menu the row at position builds. */
    private static void trackInfo(Activity a, int position) {
        // position indexes the laid-out child views, so it equals the adapter position only while
        // the list shows its first rows, as it does right after setup.
        RecyclerView list = a.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        // Filling a real ContextMenuBuilder from the row view goes through the screen's own
        // context-menu code, and the item is then found by its visible title rather than by an id.
        list.getChildAt(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(a.getString(R.string.audio_context_menu_track_info))) {
                a.onContextItemSelected(item);
                return;
            }
        }
        // Fails the test when the row offers no Track info item, instead of letting it go on and
        // fail later with no dialog.
        throw new AssertionError("no Track info item");
    }

    /** Waits for the lookup to end and lets its result reach the screen. */
    private static void finish(TrackInfoTask<?> task) throws Exception {
        // At most 1000 rounds of 10 ms, about ten seconds; on timeout nothing fails here and the
        // later assertions report it. Each round idles the main thread so the result the task
        // posts can be handled, and one more idle after FINISHED runs anything still queued.
        for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            Host.idle(0);
        }
        Host.idle(0);
    }

    /** The text of a section of the showing track-info dialog; null when the section is hidden. */
    private static String section(int id) {
        // Always the latest dialog, so a progress dialog that is still up, or no new dialog at
        // all, fails the assertion instead of yielding stale text.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("the track info dialog shows", d instanceof AlertDialog && d.isShowing());
        TextView text = d.findViewById(id);
        // Both GONE and INVISIBLE count as hidden and give null.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private static void tags(DataSource source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
    }

    /**
     * Tags are found only when this key matches the URL the lookup later opens, so callers pass
     * the item's exact stub-server URL.
     */
    private static DataSource remote(String url) {
        return DataSource.toDataSource(url, new HashMap<String, String>());
    }

    @Test
    public void trackInfoOfBundledAssetShowsItsTags() throws Exception {
        // The host's part: tags for the asset as the task opens it (descriptor, offset, length).
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The transform keys on the offset only, so the task's own openFd of the same asset yields
        // the same key though its descriptor differs; closing afd afterwards therefore does not
        // lose the tags.
        AssetFileDescriptor afd = host.app.getAssets().openFd("Audio324075/playlist_804393_622418_324075/bundled_one.mp3");
        tags(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                "Espeak", "Bundle", "2024");
        afd.close();

        Audio324075 a = open(Audio324075.class);
        trackInfo(a, 0);
        // The progress dialog must already be up right after the pick, before the lookup has run.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        finish(a.trackInfoTask);

        // The result both closes the progress dialog and opens the info dialog, which section()
        // checks is showing.
        assertFalse(progress.isShowing());
        assertEquals("Bundled One", section(R.id.title_text));
        assertEquals("Espeak", section(R.id.artist_text));
        assertEquals("Bundle", section(R.id.album_text));
        assertEquals("2024", section(R.id.year_text));
        // A file has no stream status, so that section stays hidden.
        assertNull(section(R.id.shoutcast_text));
        assertEquals("The first bundled track", section(R.id.description_text));
    }

    @Test
    public void trackInfoOfRemoteFileShowsItsTagsAndHidesEmptySections() throws Exception {
        // The empty album tag must count as missing: both the album text and its heading are
        // expected to be hidden.
        tags(remote(StubServerProcess.BASE + "/media/remote_one.mp3"), "Remote Artist", "", "1999");
        Audio323864 a = open(Audio323864.class);
        trackInfo(a, 0);
        finish(a.trackInfoTask);

        assertEquals("Remote One", section(R.id.title_text));
        assertEquals("Remote Artist", section(R.id.artist_text));
        assertNull(section(R.id.album_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_heading).getVisibility());
        assertEquals("1999", section(R.id.year_text));
        assertEquals("A remote file", section(R.id.description_text));
    }

    @Test
    public void trackInfoOfLiveStreamShowsSongAndStatusLines() throws Exception {
        // Someone listens to the stream, so the server names a song.
        HttpURLConnection listener = (HttpURLConnection) new URL(StubServerProcess.BASE + "/stream").openConnection();
        // While this stream stays open the stub server counts one listener, and waiting for its
        // first bytes ensures the server has already set the playing title before the lookup asks
        // for the status.
        try (InputStream in = listener.getInputStream()) {
            in.read(new byte[256]);
            Audio324076 a = open(Audio324076.class);
            trackInfo(a, 0);
            finish(a.trackInfoTask);

            String title = section(R.id.title_text);
            // The item's name, a blank line, then the playing track; which of the stub's mp3 files
            // plays depends on timing, so any of them passes.
            assertTrue(title, title.matches("Stub Radio" + NL + NL + "(m3u|pls|remote)_(one|two|three)"));
            String[] status = section(R.id.shoutcast_text).split(NL);
            assertEquals("Stream is online", status[0]);
            // Counts come from the server's live state, so only "at least one" is fixed, given by
            // this test's open listener.
            assertTrue(status[1], status[1].matches("Listeners: [1-9]\\d* \\([1-9]\\d* unique\\)"));
            assertTrue(status[2], status[2].matches("Peak listeners: [1-9]\\d*"));
            // These two equal MAX_LISTENERS and BITRATE_KBPS of StubServer.
            assertEquals("Maximum listeners: 32", status[3]);
            assertEquals("Bitrate: 32 kbps", status[4]);
            assertNull(section(R.id.artist_text));
            assertEquals("The live stream of the stub server", section(R.id.description_text));
        } finally {
            // Closing the listener makes the server's next write fail, so its listener count drops
            // again for later tests.
            listener.disconnect();
        }
    }

    @Test
    public void cancellingProgressDialogStopsTheLookup() throws Exception {
        tags(remote(StubServerProcess.BASE + "/media/remote_three.mp3"), "Remote Artist", "Album", "2001");
        Audio324076 a = open(Audio324076.class);
        // Taken before the pick and released only after the cancel has been handled, so the cancel
        // reaches a lookup that has not finished.
        CountDownLatch hold = Host.holdAsyncTasks();
        trackInfo(a, 1);
        // Kept in a local because the screen is expected to clear its own field once the lookup is
        // cancelled.
        TrackInfoTask<?> task = a.trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        // cancel() rather than dismiss(), so the dialog's cancel listener runs.
        progress.cancel();
        Host.idle(0);
        hold.countDown();
        finish(task);

        assertTrue(task.isCancelled());
        assertNull(a.trackInfoTask);
        assertNull(a.pendingItem);
        assertFalse(progress.isShowing());
        // Identity with the progress dialog shows that no dialog was created after it.
        assertTrue("no info dialog", ShadowDialog.getLatestDialog() == progress);
    }

    /** Saves the playlist Audio323864 loads on start: a stream nobody serves and an asset that is not bundled. */
    private void saveBrokenPlaylist() throws Exception {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("Audio323864", "Saved");
        e.folder = "Audio323864";
        Playlist p = e.expand(new String[]{"http://127.0.0.1:1/stream", "vanished.mp3"},
                new String[]{"Dead Radio", "Vanished"}, new String[]{"Nobody serves it", "No longer bundled"},
                new String[]{"stream", "asset"}).build();
        new Playlist.PlaylistFile(p).write(host.app, "Audio323864_playlist.json");
    }

    @Test
    public void streamWithUnreadableStatusShowsTitleOnlyAndIsNotFetchedAgain() throws Exception {
        saveBrokenPlaylist();
        Audio323864 a = open(Audio323864.class);
        trackInfo(a, 0);
        finish(a.trackInfoTask);
        assertEquals("Dead Radio", section(R.id.title_text));
        assertNull(section(R.id.shoutcast_text));
        // The screen remembers the stream whose status failed, which the second pick below relies
        // on.
        assertEquals("http://127.0.0.1:1/stream", a.lastBadStreamUrl);

        ShadowDialog.getLatestDialog().cancel();
        // A second pick of the same stream must start no task; the remembered result still needs a
        // main-thread idle before its dialog shows.
        trackInfo(a, 0);
        assertNull("no second fetch", a.trackInfoTask);
        Host.idle(0);
        assertEquals("Dead Radio", section(R.id.title_text));
        assertNull(section(R.id.shoutcast_text));
    }

    @Test
    public void assetThatCannotBeOpenedShowsTheItemsOwnTitleAndDescription() throws Exception {
        saveBrokenPlaylist();
        Audio323864 a = open(Audio323864.class);
        trackInfo(a, 1);
        // An asset that cannot be opened gives no lookup at all; the dialog falls back to the
        // item's own fields and the pending item is cleared at once.
        assertNull("no lookup runs", a.trackInfoTask);
        Host.idle(0);
        assertEquals("Vanished", section(R.id.title_text));
        assertNull(section(R.id.artist_text));
        assertEquals("No longer bundled", section(R.id.description_text));
        assertNull(a.pendingItem);
    }

    @Test
    public void progressDialogRestoredBeforeThePlaylistLoadsShowsTheAssetsOwnTitle() throws Exception {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("Audio323864", "Saved");
        // The saved item points into Audio324075's asset folder, where bundled_one.mp3 opens,
        // although the screen is Audio323864.
        e.folder = "Audio324075/playlist_804393_622418_324075";
        new Playlist.PlaylistFile(e.expand(new String[]{"bundled_one.mp3"}, new String[]{"Bundled One"},
                new String[]{"Bundled"}, new String[]{"asset"}).build()).write(host.app, "Audio323864_playlist.json");
        ActivityController<Audio323864> c = Robolectric.buildActivity(Audio323864.class).setup();
        host.deliver();
        CountDownLatch hold = Host.holdAsyncTasks();
        trackInfo(c.get(), 0);
        // Recreating while the lookup is held restores the progress dialog before the new screen
        // has loaded its playlist; the info dialog must then show the item's own title and
        // description.
        c.recreate();
        Host.idle(0);
        assertEquals("Bundled One", section(R.id.title_text));
        assertEquals("Bundled", section(R.id.description_text));
        // Released only after the asserts, so the held lookup cannot finish while they run.
        hold.countDown();
    }

    @Test
    public void lookupAndDialogSurviveRecreation() throws Exception {
        tags(remote(StubServerProcess.BASE + "/media/remote_three.mp3"), "Remote Artist", "Album", "2001");
        ActivityController<Audio324076> c = Robolectric.buildActivity(Audio324076.class).setup();
        host.deliver();
        CountDownLatch hold = Host.holdAsyncTasks();
        trackInfo(c.get(), 1);
        // Recreated while the lookup is held; the new screen's trackInfoTask must be set, and
        // finishing it must still reach the new screen's dialog.
        c.recreate();
        hold.countDown();
        assertNotNull("the lookup goes on in the new screen", c.get().trackInfoTask);
        finish(c.get().trackInfoTask);
        assertEquals("Remote Artist", section(R.id.artist_text));

        // After this second recreation the test only idles, with no finish(), so the info dialog
        // must be rebuilt from the result already kept.
        c.recreate();
        Host.idle(0);
        assertEquals("Remote Three", section(R.id.title_text));
        assertEquals("Remote Artist", section(R.id.artist_text));
        assertEquals("2001", section(R.id.year_text));
    }

    /** Runs a MetadataTask on url and records what its listener hears. */
    private static List<String> readStatus(String url) throws Exception {
        List<String> heard = new ArrayList<>();
        MetadataTask task = new MetadataTask(new MetadataTask.Listener() {
            @Override public void onStreamInfo(StreamInfo info) {
                // StreamInfo.none() is compared by identity, so it is expected to be one shared
                // instance; any other info is written as its fields in the order of the status
                // line, title last.
                heard.add(info == StreamInfo.none() ? "none" : info.currentListeners + "," + info.online + ","
                        + info.peakListeners + "," + info.maxListeners + "," + info.uniqueListeners + ","
                        + info.bitrate + "," + info.getTitle());
            }
            @Override public void onError(String streamUrl, int code) {
                heard.add(streamUrl + " " + code);
            }
        });
        // finish() waits for the task and idles the main thread so its callbacks land in heard
        // before the list is returned.
        task.execute(url);
        finish(task);
        return heard;
    }

    private static HttpServer statusServer(String body) throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress(). Only /7.html is
        // served while the tests pass a /live URL, so their expected results hold only if
        // MetadataTask fetches /7.html from the stream URL's host and port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", ex -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html");
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        return server;
    }

    @Test
    public void statusLineTitleMayHoldCommas() throws Exception {
        HttpServer server = statusServer("<html><body>3,1,5,64,2,128,Song, Part 1, Live &amp; Loud</body></html>");
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            // Six commas precede the title, which keeps its own commas, and the &amp; in the body
            // is expected decoded as &.
            assertEquals(List.of("3,1,5,64,2,128,Song, Part 1, Live & Loud"), readStatus(url));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unreadableStatusReportsItsCodeThenNoInfo() throws Exception {
        HttpServer server = statusServer("<html><body>Not a status line</body></html>");
        try {
            String bad = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            // An unparseable body reports -3 and a refused connection -1; either way onError comes
            // first and the none info follows.
            assertEquals(List.of(bad + " -3", "none"), readStatus(bad));
            assertEquals(List.of("http://127.0.0.1:1/live -1", "none"), readStatus("http://127.0.0.1:1/live"));
        } finally {
            server.stop(0);
        }
    }
}
