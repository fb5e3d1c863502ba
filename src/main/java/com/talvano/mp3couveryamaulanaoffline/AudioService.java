/*
 * Plays one playlist at a time through a single MediaPlayer, replaced for every track. Screens
 * bind to hand over a playlist and read state. They send play, pause, stop, next and previous as
 * started commands, which onStartCommand routes to play, pause or stop, or to the playlist
 * followed by load. load releases the old player and prepares a new one asynchronously;
 * onPrepared, onCompletion and onError carry on from there and ignore callbacks from a player
 * already replaced. Every state change goes through setState, which copies the state into the
 * playlist, broadcasts it, and runs the position tick only while Playing.
 */
package com.talvano.mp3couveryamaulanaoffline;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays the tracks of one Playlist through MediaPlayer. The screens bind to it (the binder is a
 * ServiceBinder) to hand over their playlist and read the state, and send it the play, pause,
 * stop, next and previous actions as started commands. It reports by broadcast: STATE_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED (once a second while playing), TRACK_CHANGED and
 * ERROR. A bundled asset is read from the playlist's asset folder; a remote file or a live stream
 * from its url. At a track's end the playlist advances by its repeat and shuffle rules.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped means no player; Preparing means prepareAsync is under way; Playing and Paused mean
     * the track is prepared, so position and duration can be read.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.talvano.mp3couveryamaulanaoffline.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /**
     * Delay between POSITION_CHANGED broadcasts while playing; the first one comes one interval
     * after Playing starts, not at once.
     */
    static final long POSITION_INTERVAL_MS = 1000;

    /** The track a PLAY command without a TRACK_INDEX extra plays, and where autoplay starts. */
    public int playIndex;

    /**
     * Null whenever nothing is loaded; release sets it back to null and each load creates a fresh
     * instance.
     */
    MediaPlayer player;
    /**
     * Consumed by the first setPlaylist after it is set, so a later playlist handover does not
     * restart playback.
     */
    private boolean autoplay;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Only setState assigns this, which keeps the broadcasts and the playlist's playerState in
     * step with it.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself only while the state is Playing; setState and release also remove it
     * outright, so it never reads a released player.
     */
    private final Runnable positionTick = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                sendPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder over this same service instance, through which
        // screens call the public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and the command only returns.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without a TRACK_INDEX extra the playIndex field decides; an invalid index falls back
            // to the first track inside play.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, playIndex));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            // Next and previous move the playlist's position first, then load whatever it now
            // points at; without a playlist both commands are ignored.
            playlist.advance(Playlist.AdvanceType.MANUAL);
            load();
        } else if (ACTION_PREV.equals(action) && playlist != null) {
            playlist.previous();
            load();
        }
        // START_NOT_STICKY means a killed service is not recreated to resume playback.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes over a playlist without interrupting what plays; the playlist's playerState follows
     * the service from now on. With autoplay set, track playIndex starts (once).
     */
    public void setPlaylist(Playlist newPlaylist) {
        // The previous playlist is marked Stopped so anything still showing it no longer reads it
        // as playing.
        if (playlist != null && playlist != newPlaylist) {
            playlist.playerState = PlaybackState.Stopped;
        }
        playlist = newPlaylist;
        if (playlist != null) {
            // The new playlist takes the current state at once, even when the track playing came
            // from another playlist.
            playlist.playerState = state;
            if (autoplay) {
                autoplay = false;
                play(playIndex);
            }
        }
    }

    /** Whether the next setPlaylist starts playing at playIndex. */
    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True once a track is prepared (playing or paused): only then are position and duration known. */
    public boolean isTrackLoaded() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** True when the loaded track comes over the network (a remote file or a live stream). */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    /** The item loaded into the player, or null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Position in ms, or -1 when no track is loaded. */
    public int getPosition() {
        // player is read only when a track is loaded, since it is null while stopped and not yet
        // prepared while Preparing.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, or -1 when no track is loaded (a live stream may report -1 or 0 too). */
    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (isTrackLoaded()) {
            player.seekTo(ms);
            // The seek completes later: report where it goes, not the position it leaves.
            sendBroadcast(newBroadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
        }
    }

    /**
     * The loaded item's title followed by its artist, album and year in parentheses ("Song (Band,
     * Album, 1999)"), or its uri when it has no title; "" when nothing is loaded.
     */
    public String getNowPlayingText() {
        AudioItem item = currentItem;
        if (item == null) {
            return "";
        }
        if (item.title == null || item.title.length() == 0) {
            return item.uri != null ? item.uri : "";
        }
        // Example: title "Song", artist "Band", empty album and year "1999" give "Song (Band,
        // 1999)"; with no details at all the result is just "Song".
        StringBuilder details = new StringBuilder();
        for (String part : new String[] {item.artist, item.album, item.year}) {
            if (part != null && part.length() > 0) {
                details.append(details.length() > 0 ? ", " : "").append(part);
            }
        }
        return details.length() > 0 ? item.title + " (" + details + ")" : item.title;
    }

    /**
     * Plays track index of the playlist (the first track when index is none, such as -1). If that
     * track is the one loaded, a pause resumes and playback (or preparation) already under way goes on.
     */
    void play(int index) {
        // Any invalid index, such as -1, becomes 0; for an empty playlist 0 is invalid too, so the
        // next check reports an error.
        if (playlist != null && !playlist.isValidIndex(index)) {
            index = 0;
        }
        if (playlist == null || !playlist.isValidIndex(index)) {
            sendError("No track to play");
            return;
        }
        AudioItem item = playlist.getItem(index);
        // If the same item is already Preparing or Playing, only the playlist's index is synced
        // and nothing restarts; if it is Paused, the existing player resumes.
        if (currentItem != null && item != null && currentItem.isSameAs(item) && state != PlaybackState.Stopped) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        // The index is set before load because load reads the playlist's current item.
        playlist.setCurrentIndex(index);
        load();
    }

    void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    void stop() {
        // release runs whatever the state, so a Preparing or Paused player is freed too; stopSelf
        // then ends the started service, which stays alive while screens remain bound.
        release();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        stopSelf();
    }

    /** Loads the playlist's current item into a new player and prepares it asynchronously. */
    private void load() {
        // Releasing first means any late callback from the old player no longer matches player and
        // is ignored.
        release();
        currentItem = playlist != null ? playlist.getCurrentItem() : null;
        if (currentItem == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        // Track change and title are broadcast before preparation, so screens update even if
        // preparing then fails.
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED)
                .putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
        sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; a null or
                // empty folder uses the uri itself as the asset path.
                String path = folder == null || folder.length() == 0 ? currentItem.uri : folder + "/" + currentItem.uri;
                // MediaPlayer allows the descriptor to be closed once setDataSource has returned,
                // so try-with-resources closes it right away.
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Preparing is broadcast before prepareAsync, so screens see it before onPrepared can
            // move the state to Playing.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // An unreadable asset, a bad uri or an illegal player state ends here, stopping the
            // service and broadcasting the error.
            fail("Unable to play " + currentItem.uri + ": " + e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A callback from a player that load or release has already replaced is ignored.
        if (mp != player) {
            return;
        }
        player.start();
        setState(PlaybackState.Playing);
    }

    /** At a track's end the playlist picks the next one; past its end playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // advance returns false when the repeat and shuffle rules give no next track, which ends
        // playback.
        if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
            load();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            String uri = currentItem != null ? currentItem.uri : "";
            fail("Unable to play " + uri + " (error " + what + ", " + extra + ")");
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance the playlist.
        return true;
    }

    /** Stops, then reports the error, so the screens' Stopped handling doesn't blank the message. */
    private void fail(String message) {
        stop();
        sendError(message);
    }

    private void release() {
        handler.removeCallbacks(positionTick);
        if (player != null) {
            player.release();
            player = null;
        }
        // currentItem is cleared together with the player, so getCurrentItem and getNowPlayingText
        // report that nothing is loaded.
        currentItem = null;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // Any pending tick is removed before a new one is posted, so there is never more than one
        // tick chain.
        handler.removeCallbacks(positionTick);
        if (newState == PlaybackState.Playing) {
            handler.postDelayed(positionTick, POSITION_INTERVAL_MS);
        }
        sendBroadcast(newBroadcast(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal()));
    }

    private void sendPosition() {
        sendBroadcast(newBroadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
    }

    private void sendError(String message) {
        sendBroadcast(newBroadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private Intent newBroadcast(String action) {
        // Restricted to this app's package, and receivers' filters must include CATEGORY_DEFAULT
        // to match.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
    }
}
