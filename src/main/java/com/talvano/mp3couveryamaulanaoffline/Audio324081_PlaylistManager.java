package com.talvano.mp3couveryamaulanaoffline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one after another on a single worker thread. Results go out as
 * broadcasts in CATEGORY_DEFAULT, and the status is mirrored into shared prefs so other components
 * can poll it through the static helpers.
 */
public class Audio324081_PlaylistManager extends IntentService {

    public static final String PACKAGE_NAME = "com.talvano.mp3couveryamaulanaoffline.Audio324081";
    private static final String SHARED_PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
    private static final String DEFAULT_STATUS_STRING = PlaylistStatus.UNKNOWN.name();

    // Extra keys
    public static final String MAX_AGE_MILLISECS = "com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String FILENAME = "com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILENAME";
    public static final String PLAYLIST_ID = "com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String FILES_RES_ID = "com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID = "com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = "com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID = "com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING = "com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String STATUS = "com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.STATUS";

    // Actions
    public static final String ACTION_LOAD = PACKAGE_NAME + ".PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = PACKAGE_NAME + ".PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE = PACKAGE_NAME + ".PlaylistManager.action.SAVE";

    // Broadcast Actions
    public static final String BROADCAST_ERROR = PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";

    // current status, also persisted in shared prefs
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Loader handles loading and saving
    private volatile Playlist.PlaylistFile playlistFile;
    // Expander builds the playlist from string-array resources
    private volatile Playlist.PlaylistExpander playlistExpander;
    // did we cancel? then don't try to load anything else!
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a service instance and is shared with callers of setCurrentPlaylist
     * in the same process.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio324081_PlaylistManager() {
        super("Audio324081_PlaylistManager");
    }

    /**
     * Loads the playlist from a local file.
     * Called from onHandleIntent when loading a list, so runs on a Worker!
     * @param filename
     * @param maxAge Maximum age in milliseconds since last saved; zero or less accepts any age.
     * @return Playlist
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist _playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                // If the read was cancelled, the status is left at LOADING and null is returned;
                // a read flagged failed sets ERROR_LOADING.
                if (!playlistFile.isCancelled() &&                  // not cancelling
                     !playlistFile.isFailed()) {                    // not flagged error
                    long age = now - playlistFile.timestamp;
                    // The age is measured from "now", taken before the read, so time spent reading
                    // doesn't count against the limit. With the default 86,400,000 ms, a file
                    // saved 25 hours ago has an age of 90,000,000 and is STALE. A negative age,
                    // meaning the save time is ahead of the clock, is also STALE unless maxAge
                    // is zero or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        _playlist = playlistFile.read(this);
                        updateStatus(PlaylistStatus.FRESH);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfEx) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return _playlist;
    }


    static PlaylistStatus getStatus(ContextWrapper app) {
        PlaylistStatus _status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = app.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null &&
                preferences.contains(SHARED_PREFS_KEY_STATUS)) {
            // get status from shared prefs
            String statusString = preferences.getString(SHARED_PREFS_KEY_STATUS, DEFAULT_STATUS_STRING);
            // valueOf throws if the stored text isn't a constant name. Only updateStatus writes
            // this key, using name(), so renaming a constant breaks values already stored.
            _status = PlaylistStatus.valueOf(statusString);
        }
        return _status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper app) {
        return getStatus(app) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper app) {
        PlaylistStatus _status = getStatus(app);
        // EXPANDING counts as loading because an expansion reads resources, and isSaving counts it
        // too because it may save afterwards.
        return (_status == PlaylistStatus.LOADING || _status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper _app) {
        PlaylistStatus _status = getStatus(_app);
        return (_status == PlaylistStatus.SAVING || _status == PlaylistStatus.EXPANDING);
    }

    /**
     * Save playlist to a local file
     * <p>
     * NOTE: called from onHandleIntent when saving a list, so runs on a Worker!
     *
     * @param _playlist
     * @param _filename
     */

    private void savePlaylist(Playlist _playlist,
                              String _filename) {
        if (_playlist != null && _filename != null && !"".equals(_filename)) {
            updateStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(_playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, _filename);
                updateStatus(PlaylistStatus.SAVED);
                // broadcast that we have successfully saved this file
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(FILENAME, _filename);
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid arguments or a write IOException; the error broadcast carries the
        // filename and ERROR_SAVING.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(_filename, null);
    }

    private void updateStatus(PlaylistStatus _status) {
        status = _status;
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_KEY_STATUS, _status.name());
                // commit() writes synchronously, so a getStatus call made right after this sees
                // the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String _filename,
                                String _playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports the field as it is now, so callers set the status with updateStatus before
        // calling this.
        intent.putExtra(STATUS, status.name());
        if (_filename != null) {
            intent.putExtra(FILENAME, _filename);
        }
        if (_playlistId != null) {
            intent.putExtra(PLAYLIST_ID, _playlistId);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, the file write is not cancelled, so a finished playlist can still reach
        // disk. The expander below is cancelled regardless.
        if (status != PlaylistStatus.SAVING) {              // if saving, could be a completed Playlist to save
            if (playlistFile != null) {
                if (playlistFile.isLoading() || playlistFile.isSaving()) { // only while busy
                    playlistFile.cancelMode = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null &&
                (playlistExpander.isRunning() ||
                playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // intent is null if the service is restarting after its process was killed.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // The default is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in
                // int arithmetic.
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel wins even when a playlist was read, so nothing is published after a
                    // cancel.
                    if (cancelled || // cancelled?
                            // if we created extra managers, have they been cancelled?
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // broadcast that we have successfully loaded a playlist from this filename
                        if (playlist != null) {
                            final Intent intentLoaded = new Intent();
                            intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before broadcasting, so receivers calling
                            // getCurrentPlaylist see the new list.
                            currentPlaylist = playlist;
                            intentLoaded.putExtra(FILENAME, filename);
                            sendBroadcast(intentLoaded);
                        }
                    } else {
                        // broadcast that we have not managed to load a playlist from this filename
                        // update the intent to add any additional info regarding the attempted load.
                        final Intent intentNotLoaded = new Intent();
                        intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
                        intentNotLoaded.putExtra(STATUS, status.name());
                        intentNotLoaded.putExtra(FILENAME, filename);
                        sendBroadcast(intentNotLoaded);
                    }
                } else { // no filename!
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                 }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The id is captured before expanding so error broadcasts still name the
                    // source playlist.
                    String currentPlaylistId = currentPlaylist.id;
                    // All four resource-id extras are expected. A missing one leaves 0, and
                    // getStringArray(0) throws Resources.NotFoundException, which is not caught
                    // here.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    // A null filename passes this test, so with SAVE_AFTER_EXPANDING set,
                    // savePlaylist is reached and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                    // result of the expansion
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {

                        // get the resources with the list of tracks
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (playlistExpander != null) {
                                // read the track lists from resources and expand the playlist
                                String files[] = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descriptions[] = res.getStringArray(descriptionsResId);
                                String trackTypes[] = res.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the source's metadata; only the
                                // tracks come from the resource arrays.
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.artwork = currentPlaylist.artwork;
                                playlistExpander.version = currentPlaylist.version;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            // broadcast that we have successfully expanded the playlist
                            final Intent intentExpanded = new Intent();
                            intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static is replaced before the broadcast, so receivers read the
                            // expanded list rather than the source one.
                            Audio324081_PlaylistManager.currentPlaylist = expandedPlaylist;
                            intentExpanded.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(intentExpanded);
                        }
                        // optionally save the expanded playlist
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the argument checks, so isSaving is true even when the save
                // then fails on a null playlist or empty filename.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel is acted on here, on the main thread, because onHandleIntent runs queued
                // intents one at a time. A cancel sent there would wait until the load or
                // expansion it targets had finished. The flag is never reset, so every later LOAD
                // or EXPAND in this service instance reports cancelled.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.cancelMode = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping leads to onDestroy, which cancels any file read or write and any
                // expansion still busy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
