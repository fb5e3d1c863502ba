/*
 * Drives AudioService through the screens' rows, buttons, seek bar and menus, then checks both the
 * service's state and the views. Each test builds a Host, so every screen binds to host.audio, and
 * Host's 30-second media length makes the times predictable. open builds a screen and calls
 * settle, which runs deliver twice; click, tapRow, chooseOption and chooseOnRow act on a screen
 * and then settle. trackEnds fires the player's completion listener, and Host.idle moves the clock
 * so that playback time and blinking advance. The last tests check Playlist's advance rules, the
 * now-playing and TimeFormat texts, and error reporting directly.
 */
package com.talvano.mp3couveryamaulanaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.HashSet;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** Playback: AudioService driven through the screens' rows, controls and menus. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Asset folder of the bundled tracks, given to the expander in bundled.
     */
    private static final String FOLDER = "Audio324075/playlist_804393_622418_324075";
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    /** Opens a screen fresh; its first connection to the service starts track 0. */
    private <A extends Activity> A open(Class<A> screen) throws Exception {
        // setup runs the screen through create, start and resume, which binds it to host.audio.
        A a = Robolectric.buildActivity(screen).setup().get();
        settle();
        return a;
    }

    /** Delivers the service commands, and those the delivered ones lead to, and lets the player prepare. */
    private void settle() throws Exception {
        // The first deliver ends with idle(0), and callbacks run there can start further commands;
        // the second deliver runs those.
        host.deliver();
        host.deliver();
    }

    private void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        settle();
    }

    private void tapRow(Activity a, int row) throws Exception {
        ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(row).performClick();
        settle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Menu optionsMenu(Activity a) {
        // Calls create and then prepare, as the framework does, so checked states set in
        // onPrepareOptionsMenu appear on the items.
        Menu menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void chooseOption(Activity a, int id) throws Exception {
        a.onOptionsItemSelected(optionsMenu(a).findItem(id));
        settle();
    }

    private void chooseOnRow(Activity a, int group, int row) throws Exception {
        // The item id carries the row index and the group id the command; as the tests use them,
        // 15 plays, 16 pauses, 17 stops, 18 restarts and 4 shares.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        // The screen must report the item as handled.
        assertTrue(a.onContextItemSelected(item));
        settle();
    }

    private static String shared(Activity a) {
        // Takes the next started activity off the queue; it must be the plain ACTION_SEND intent,
        // and its EXTRA_TEXT is returned.
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String playing() {
        // Fails unless the service is really playing before the current title is read.
        assertTrue(host.audio.isPlaying());
        return host.audio.getCurrentItem().title;
    }

    private void trackEnds() throws Exception {
        // Fires the player's completion callback as if the track reached its end, then lets the
        // service advance.
        shadowOf(host.audio.player).invokeCompletionListener();
        settle();
    }

    private static Playlist bundled(android.content.Context context) {
        // Builds the bundled playlist from four parallel resource arrays without a service, for
        // the Playlist-only test.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.folder = FOLDER;
        return expander.addTracks(context, R.array.Audio324075_track_files, R.array.Audio324075_track_titles,
                R.array.Audio324075_track_descriptions, R.array.Audio324075_track_types).build();
    }

    /**
     * Tapping row 1 plays "Bundled Two"; the seek bar's maximum and "0:30" come from Host's 30,000
     * ms length, and two seconds of idling show "0:02".
     */
    @Test
    public void tapARowAndItPlays() throws Exception {
        Audio324075 a = open(Audio324075.class);
        tapRow(a, 1);
        assertEquals("Bundled Two", playing());
        assertEquals("Bundled Two", text(a, R.id.track_title));
        assertEquals(30_000, ((SeekBar) a.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:00", text(a, R.id.time_current));
        assertEquals("0:30", text(a, R.id.time_total));
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        Host.idle(2000);
        assertEquals("0:02", text(a, R.id.time_current));
    }

    /**
     * While paused, the time view flips every BlinkController.INTERVAL_MS: it is invisible after
     * one interval and visible after two, and the position stays put; play resumes within 50 ms of
     * that position and stops the blinking.
     */
    @Test
    public void pauseThenPlayResumesAndTheTimeBlinksWhilePaused() throws Exception {
        Audio324075 a = open(Audio324075.class);
        Host.idle(5000);
        click(a, R.id.pause);
        assertTrue(host.audio.isPaused());
        int at = host.audio.getPosition();
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
        View time = a.findViewById(R.id.time_current);
        Host.idle(BlinkController.INTERVAL_MS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        Host.idle(BlinkController.INTERVAL_MS);
        assertEquals(View.VISIBLE, time.getVisibility());
        Host.idle(BlinkController.INTERVAL_MS);
        assertEquals(at, host.audio.getPosition());

        click(a, R.id.play);
        assertEquals("Bundled One", playing());
        assertEquals("resumed where it paused", at, host.audio.getPosition(), 50);
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, time.getVisibility());
        Host.idle(2 * BlinkController.INTERVAL_MS);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    /**
     * Stop from the options menu clears the current item, the title and the time, resets the seek
     * bar to 0 and shows play.
     */
    @Test
    public void optionsMenuStopStops() throws Exception {
        Audio324075 a = open(Audio324075.class);
        Host.idle(3000);
        chooseOption(a, R.id.stop);
        assertTrue(host.audio.isStopped());
        assertEquals(null, host.audio.getCurrentItem());
        assertEquals("", text(a, R.id.track_title));
        assertEquals("0:00", text(a, R.id.time_current));
        assertEquals(0, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
    }

    /**
     * From track 0, next goes to 1; then prev twice goes from 1 to 0 and wraps to 2, "Bundled
     * Three".
     */
    @Test
    public void nextAndPrevGoThroughTheService() throws Exception {
        Audio324075 a = open(Audio324075.class);
        click(a, R.id.next);
        assertEquals("Bundled Two", playing());
        assertEquals("Bundled Two", text(a, R.id.track_title));
        click(a, R.id.prev);
        click(a, R.id.prev);
        assertEquals("Bundled Three", playing());
        assertEquals("Bundled Three", text(a, R.id.track_title));
    }

    @Test
    public void nextAndPrevMoveTheSelectionWhenTheServicePlaysAnotherPlaylist() throws Exception {
        // Started only in tests that open Audio324076 or Audio323864, whose lists come from the
        // server.
        StubServerProcess.ensureStarted();
        Audio324075 a = open(Audio324075.class);
        // Opening the second screen makes the service play its list, so the first screen's buttons
        // now act on a list that is not playing.
        open(Audio324076.class);
        assertEquals("Stub Radio", playing());
        click(a, R.id.next);
        click(a, R.id.next);
        click(a, R.id.prev);
        // Next, next, prev only move the first screen's selection from row 0 to 1, 2 and back to
        // 1; the service keeps playing "Stub Radio" until play starts that selected row, "Bundled
        // Two".
        assertEquals("Stub Radio", playing());
        click(a, R.id.play);
        assertEquals("Bundled Two", playing());
    }

    /**
     * A screen resumed while another screen's list plays shows play rather than pause, and
     * pressing play switches the service back to its own selected row.
     */
    @Test
    public void comingBackWhileAnotherScreensListPlaysShowsPlay() throws Exception {
        StubServerProcess.ensureStarted();
        ActivityController<Audio324075> back = Robolectric.buildActivity(Audio324075.class).setup();
        Audio324075 a = back.get();
        settle();
        tapRow(a, 1);
        back.pause().stop();
        ActivityController<Audio324076> radio = Robolectric.buildActivity(Audio324076.class).setup();
        Audio324076 r = radio.get();
        settle();
        tapRow(r, 1);
        assertEquals("Remote Three", playing());
        radio.pause().stop();
        back.restart().resume();
        settle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
        click(a, R.id.play);
        assertEquals("Bundled Two", playing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        back.pause().stop();
        radio.restart().resume();
        settle();
        assertEquals(View.VISIBLE, r.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, r.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void aFreshScreenLeavesItsPlaylistPlayingWhereItIs() throws Exception {
        StubServerProcess.ensureStarted();
        // Opening the same screen again must leave the playing track alone instead of starting
        // track 0 again.
        tapRow(open(Audio324075.class), 1);
        open(Audio324075.class);
        assertEquals("Bundled Two", playing());
        tapRow(open(Audio324076.class), 1);
        open(Audio324076.class);
        assertEquals("Remote Three", playing());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        Audio324075 a = open(Audio324075.class);
        SeekBar bar = a.findViewById(R.id.seekbar);
        // fromUser is true, so the screen treats the change as a drag and seeks the player to 12
        // s.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 12_000, true);
        Host.idle(0);
        assertEquals(12_000, host.audio.getPosition(), 50);
        assertEquals("0:12", text(a, R.id.time_current));
        assertEquals(12_000, bar.getProgress(), 50);
    }

    /**
     * Each click on the repeat indicator cycles the mode off, one, all and back to off; at row 2,
     * "all" wraps to row 0 while "off" stops.
     */
    @Test
    public void aTracksEndAdvancesByTheRepeatMode() throws Exception {
        Audio324075 a = open(Audio324075.class);
        trackEnds();
        assertEquals("Bundled Two", playing());
        click(a, R.id.indicator_repeat); // one
        Host.idle(3000);
        trackEnds();
        assertEquals("Bundled Two", playing());
        // Repeat one plays the same track again from position 0, even after three seconds had
        // passed.
        assertEquals("from its start", 0, host.audio.getPosition(), 50);
        click(a, R.id.indicator_repeat); // all
        tapRow(a, 2);
        trackEnds();
        assertEquals("Bundled One", playing());
        assertEquals("Bundled One", text(a, R.id.track_title));
        click(a, R.id.indicator_repeat); // off
        tapRow(a, 2);
        trackEnds();
        assertTrue(host.audio.isStopped());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
    }

    /**
     * With shuffle on and repeat off, three track ends bring three different titles, and the next
     * end stops.
     */
    @Test
    public void aTracksEndWithShuffleOnPlaysEveryTrackOnceThenStops() throws Exception {
        Audio324075 a = open(Audio324075.class);
        click(a, R.id.indicator_shuffle);
        Set<String> heard = new HashSet<>();
        heard.add(playing());
        trackEnds();
        heard.add(playing());
        trackEnds();
        heard.add(playing());
        assertEquals(3, heard.size());
        trackEnds();
        assertTrue(host.audio.isStopped());
    }

    /**
     * The final choices, shuffle on and repeat single, must be restored in a newly opened screen's
     * menu checks, repeat icon and service modes.
     */
    @Test
    public void shuffleAndRepeatChoicesChangeTheModePersistAndShowAtTheNextStart() throws Exception {
        Audio324075 a = open(Audio324075.class);
        click(a, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        click(a, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        chooseOption(a, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        chooseOption(a, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
        chooseOption(a, R.id.shuffle_mode_on);
        chooseOption(a, R.id.repeat_mode_single);

        Audio324075 next = open(Audio324075.class);
        Menu menu = optionsMenu(next);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        ImageButton repeat = next.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
    }

    @Test
    public void contextMenuPlaysPausesRestartsAndStopsARow() throws Exception {
        Audio324075 a = open(Audio324075.class);
        chooseOnRow(a, 15, 2);
        assertEquals("Bundled Three", playing());
        Host.idle(4000);
        chooseOnRow(a, 18, 2); // restart
        assertEquals(0, host.audio.getPosition(), 50);
        // Pausing a row that is not playing must leave playback running.
        chooseOnRow(a, 16, 0); // not the playing row
        assertTrue(host.audio.isPlaying());
        chooseOnRow(a, 16, 2);
        assertTrue(host.audio.isPaused());
        chooseOnRow(a, 17, 2);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void optionsMenuShareSendsWhatPlaysWithTheUrlOfARemoteItem() throws Exception {
        StubServerProcess.ensureStarted();
        // Before its list arrives the expandable screen has nothing to tell but the app's name.
        Audio323864 empty = Robolectric.buildActivity(Audio323864.class).setup().get();
        empty.onOptionsItemSelected(optionsMenu(empty).findItem(R.id.share));
        assertEquals("Listening to Mp3 Couvery Amaulana Offline", shared(empty));

        Audio324075 a = open(Audio324075.class);
        chooseOption(a, R.id.share);
        assertEquals("Listening to Bundled One", shared(a));
        Audio324076 r = open(Audio324076.class);
        tapRow(r, 1);
        chooseOption(r, R.id.share);
        // A remote item's share text adds its URL after the title.
        assertEquals("Listening to Remote Three " + StubServerProcess.BASE + "/media/remote_three.mp3", shared(r));
    }

    @Test
    public void contextMenuShareSendsTheRowsText() throws Exception {
        Audio324075 a = open(Audio324075.class);
        chooseOnRow(a, 4, 2);
        assertEquals("Listening to Bundled Three", shared(a));
    }

    @Test
    public void playlistAdvancesByRepeatAndShuffleRules() {
        Playlist p = bundled(host.app);
        // Index 2 is the last of the three bundled tracks, so it exercises the end-of-list cases.
        p.setCurrentIndex(2);
        // At the end with repeat off, an automatic advance returns false and stays on 2, a manual
        // advance wraps to 0, and previous from 0 wraps back to 2.
        assertFalse("repeat off: the end stops", p.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertTrue("the user's next wraps", p.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 2, and ALL_TRACKS wraps from 2 to 0.
        assertTrue(p.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());

        // From track 1 the list's order goes on to 2; a shuffled order does to 0 half the time.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Up to 50 new shuffles, each starting from index 1, until one puts 0 right after 1; if
        // that happens half the time, all 50 fail with a chance of (1/2)^50.
        int after = -1;
        for (int tries = 0; tries < 50 && after != 0; tries++) {
            p.setCurrentIndex(1);
            p.shuffle();
            assertTrue(p.advance(Playlist.AdvanceType.AUTOMATIC));
            after = p.getCurrentIndex();
        }
        assertEquals("the shuffled order is played", 0, after);
        // In the order 1, 0, 2 the next track after 0 is 2, then ALL_TRACKS restarts the shuffled
        // order at 1, and previous from its first track wraps to its last, 2.
        p.advance(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(2, p.getCurrentIndex());
        p.advance(Playlist.AdvanceType.AUTOMATIC);
        assertEquals("all tracks: the shuffled order starts again", 1, p.getCurrentIndex());
        p.previous();
        assertEquals("back past the first wraps in play order", 2, p.getCurrentIndex());
    }

    @Test
    public void nowPlayingAndTimeTexts() throws Exception {
        Audio324075 a = open(Audio324075.class);
        Playlist p = host.audio.getPlaylist();
        p.getItem(1).artist = "Band";
        p.getItem(1).album = "Album";
        p.getItem(1).year = "1999";
        tapRow(a, 1);
        // Fields that are set are listed in brackets after the title; with only a year it reads
        // "Bundled Three (2001)", an empty title falls back to the file name, and nothing playing
        // gives "".
        assertEquals("Bundled Two (Band, Album, 1999)", text(a, R.id.track_title));
        p.getItem(2).year = "2001";
        tapRow(a, 2);
        assertEquals("Bundled Three (2001)", host.audio.getNowPlayingText());
        p.getItem(0).title = "";
        tapRow(a, 0);
        assertEquals("bundled_one.mp3", host.audio.getNowPlayingText());
        chooseOption(a, R.id.stop);
        assertEquals("", host.audio.getNowPlayingText());

        // Milliseconds are truncated to whole seconds: 61,999 becomes 61 s, "1:01"; 3,723,000
        // becomes 1 h 2 min 3 s, "1:02:03"; a negative value shows "0:00".
        assertEquals("1:01", TimeFormat.format(61_999));
        assertEquals("1:02:03", TimeFormat.format(3_723_000));
        assertEquals("0:00", TimeFormat.format(-1));
    }

    @Test
    public void errorsAreReportedByTheErrorBroadcast() throws Exception {
        Audio324075 a = open(Audio324075.class);
        // A player error stops playback and puts both error numbers in the title text.
        shadowOf(host.audio.player).invokeErrorListener(1, -1004);
        settle();
        assertTrue(host.audio.isStopped());
        assertEquals("Unable to play bundled_one.mp3 (error 1, -1004)", text(a, R.id.track_title));

        // A row whose uri names no existing file must also stop playback with an "Unable to play"
        // message.
        host.audio.getPlaylist().getItem(1).uri = "gone.mp3";
        tapRow(a, 1);
        assertTrue(host.audio.isStopped());
        assertTrue(text(a, R.id.track_title), text(a, R.id.track_title).startsWith("Unable to play gone.mp3"));

        Playlist none = new Playlist.PlaylistExpander(host.app).build();
        host.audio.setPlaylist(none);
        // Playing index 0 of an empty playlist must broadcast AudioService's error with "No track
        // to play"; the loop below keeps the last broadcast sent.
        host.audio.play(0);
        Intent last = null;
        for (Intent i : shadowOf(host.app).getBroadcastIntents())
            last = i;
        assertEquals(AudioService.BROADCAST_ERROR, last.getAction());
        assertEquals("No track to play", last.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
    }
}
