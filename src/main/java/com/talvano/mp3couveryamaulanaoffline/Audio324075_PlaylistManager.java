/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. Each step records a PlaylistStatus in a
 * field and in a private SharedPreferences entry, which the static getStatus, isLoading, isSaving
 * and isExpanding helpers read back from any context. Results reach other components as broadcasts
 * that carry the filename or playlist id. The playlist itself is shared through the static
 * currentPlaylist, which a load or expand fills and which SAVE and EXPAND read as their input. A
 * CANCEL action is handled in onStartCommand, ahead of the queue, and cancels the active store or
 * expander.
 */
package com.talvano.mp3couveryamaulanaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio324075_PlaylistManager extends IntentService {
    /**
     * Shared between this service and callers through the static getter and setter; replaced only
     * after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread; each new instance starts at UNKNOWN, while the persisted copy outlives the
     * instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The PlaylistFile of the most recent load or save, kept in a field so the main thread can set
     * its cancelMode mid-operation.
     */
    private volatile Playlist.PlaylistFile store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a CANCEL intent and checked by LOAD and EXPAND on the worker
     * thread.
     */
    private volatile boolean cancelRequested;

    /**
     * Only setStatus writes this key, and it stores an enum name, so valueOf maps it back; an
     * absent key yields UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.talvano.mp3couveryamaulanaoffline.Audio324075.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving too, since an EXPAND request with SAVE_AFTER_EXPANDING goes on to
     * savePlaylist.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here, so callers see one busy state for the whole expand.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    public Audio324075_PlaylistManager() {
        super("Audio324075_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancelling is done by setting the store's cancelMode or calling the expander's cancel; this
     * thread does not wait for the work to stop.
     */
    @Override
    public void onDestroy() {
        // if saving, don't try to stop it
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.isLoading() || store.isSaving()) {
                    store.cancelMode = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while an earlier request is still running on the worker thread; stopSelf then
        // leads to onDestroy, which cancels again.
        if (intent != null && "com.talvano.mp3couveryamaulanaoffline.Audio324075.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelRequested = true;
            if (store != null) {
                store.cancelMode = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.talvano.mp3couveryamaulanaoffline.Audio324075.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted first so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILENAME");
                // With no extra the limit is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns and wins over any loaded
                    // playlist, replacing whatever status loadPlaylist set.
                    if (cancelRequested
                            || (store != null && store.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.talvano.mp3couveryamaulanaoffline.Audio324075.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast so receivers can fetch
                            // it with getCurrentPlaylist; the status stays as loadPlaylist left
                            // it, FRESH on this path.
                            currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.talvano.mp3couveryamaulanaoffline.Audio324075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent here is the one loadPlaylist set: STALE, NOT_FOUND,
                        // ERROR_LOADING, or FRESH when read returned null.
                        notLoadedIntent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // A null or empty filename fails the request without touching any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.talvano.mp3couveryamaulanaoffline.Audio324075.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // SAVE always writes currentPlaylist; savePlaylist itself reports ERROR_SAVING
                // when it or the filename is missing.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            } else if ("com.talvano.mp3couveryamaulanaoffline.Audio324075.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND needs a currentPlaylist and rebuilds it from four string-array resources
                // named by the intent.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Playlist original = currentPlaylist;
                String playlistId = null;
                boolean saveAfterExpanding = false;
                if (original != null) {
                    // Captured early so the error broadcasts below can name the playlist even if
                    // expanding fails.
                    playlistId = original.id;

                    // Callers must supply all four resource ids; a missing extra yields 0.
                    int fileResId = intent.getIntExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titleResId = intent.getIntExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descResId = intent.getIntExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typeResId = intent.getIntExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test; savePlaylist later refuses it and reports
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the expand entirely.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // A fresh expander per request, kept in the field so onStartCommand or
                            // onDestroy can cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(original.id, original.title);

                            if (expander != null) {
                                String[] files = res.getStringArray(fileResId);
                                String[] titles = res.getStringArray(titleResId);
                                String[] descs = res.getStringArray(descResId);
                                String[] types = res.getStringArray(typeResId);

                                // Metadata is copied from the original so the built playlist keeps
                                // it alongside the expanded tracks.
                                expander.description = original.description;
                                expander.genre = original.genre;
                                expander.author = original.author;
                                expander.artwork = original.artwork;

                                playlist = expander.expand(files, titles, descs, types).build();
                            }
                        }
                    }

                    // A cancelled expander wins even if a playlist was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {

                        // EXPANDED is set before the broadcast and the optional save; the save
                        // then moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.talvano.mp3couveryamaulanaoffline.Audio324075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        // Reached when getResources gave null or expand built nothing.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No currentPlaylist to expand, so neither a filename nor an id is sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.talvano.mp3couveryamaulanaoffline.Audio324075.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Opens the file, then reads it only if its age is within maxAge; the result is null on stale,
     * missing, failed or cancelled files, with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;

        store = new Playlist.PlaylistFile();

        if (store != null) {
            try {
                long loadTime = System.currentTimeMillis();
                store.open(this, filename);
                if (!store.isCancelled() && !store.isFailed()) {
                    // fileAge is measured from the moment before open to the timestamp the store
                    // holds after opening.
                    long fileAge = loadTime - store.timestamp;

                    // A maxAge of 0 or less disables the check. Example: maxAge 86,400,000 and a
                    // file written 90,000,000 ms earlier gives STALE and returns null unread; a
                    // timestamp later than loadTime gives a negative age and is also stale.
                    if ((maxAge <= 0) || ((fileAge >= 0) && (fileAge <= maxAge))) {
                        p = store.read(this);

                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Updates both the field and the persisted copy; commit writes synchronously on the calling
     * thread, before the broadcasts that follow each call.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sp = getSharedPreferences("com.talvano.mp3couveryamaulanaoffline.Audio324075.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());

                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to the error path below.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
        } else {
            setStatus(PlaylistStatus.SAVING);

            store = new Playlist.PlaylistFile(playlist);
            if (store != null) {
                try {
                    store.write(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    final Intent intent = new Intent();
                    intent.setAction("com.talvano.mp3couveryamaulanaoffline.Audio324075.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);

                    // The early return on success means the error code after this block runs only
                    // for invalid input or an IOException.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The filename, possibly null, goes out with the ERROR_SAVING status.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The broadcast carries the current status so receivers can tell the failure kinds apart;
     * filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.talvano.mp3couveryamaulanaoffline.Audio324075.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }
}
