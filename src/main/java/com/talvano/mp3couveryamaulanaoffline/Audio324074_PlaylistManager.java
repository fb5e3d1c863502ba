/*
 * Runs playlist work on a background queue: it loads a playlist file with an age check, expands
 * the current playlist from string-array resources, and saves it to a file. Callers send an intent
 * with the LOAD, EXPAND, SAVE or CANCEL action, and onHandleIntent passes the first three to
 * loadPlaylist, the expansion code or savePlaylist. Each outcome goes out as a broadcast carrying
 * a filename or playlist ID. The current playlist sits in a static field shared by the accessors,
 * the load and expand results and the save action. Each step records a PlaylistStatus in a field
 * and in SharedPreferences, so the static is* helpers can report progress from any context, while
 * CANCEL is acted on in onStartCommand by setting a flag and cancel markers on the current loader
 * and expander.
 */
package com.talvano.mp3couveryamaulanaoffline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent on one worker thread, one intent at a time. The status is also
 * stored in SharedPreferences, so other components can read it through getStatus without binding
 * to the service.
 */
public class Audio324074_PlaylistManager extends IntentService
    {
    // constants
    private static final String PlaylistManagerPrefs = "com.talvano.mp3couveryamaulanaoffline.Audio324074.PlaylistManager";
    /**
     * Age limit used by LOAD when the intent has no MAX_AGE extra: 86,400,000 ms is 24 × 60 × 60 ×
     * 1000, one day. If the extra holds zero or less, loadPlaylist skips the age check.
     */
    private static final long PlaylistMaxAgeMillisecs = 86400000L;

    /**
     * Request actions. LOAD, EXPAND and SAVE are handled on the worker thread, while CANCEL takes
     * effect in onStartCommand.
     */
    private static final String PLAYLISTMANAGER_ACTION_LOAD = "com.talvano.mp3couveryamaulanaoffline.Audio324074.PlaylistManager.action.LOAD";
    private static final String PLAYLISTMANAGER_ACTION_EXPAND = "com.talvano.mp3couveryamaulanaoffline.Audio324074.PlaylistManager.action.EXPAND";
    private static final String PLAYLISTMANAGER_ACTION_SAVE = "com.talvano.mp3couveryamaulanaoffline.Audio324074.PlaylistManager.action.SAVE";
    private static final String PLAYLISTMANAGER_ACTION_CANCEL = "com.talvano.mp3couveryamaulanaoffline.Audio324074.PlaylistManager.action.CANCEL";

    /**
     * Actions of the outgoing broadcasts. Each is sent with CATEGORY_DEFAULT, so receivers must
     * match that category.
     */
    private static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED = "com.talvano.mp3couveryamaulanaoffline.Audio324074.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.talvano.mp3couveryamaulanaoffline.Audio324074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.talvano.mp3couveryamaulanaoffline.Audio324074.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED = "com.talvano.mp3couveryamaulanaoffline.Audio324074.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLISTMANAGER_BROADCAST_ERROR = "com.talvano.mp3couveryamaulanaoffline.Audio324074.PlaylistManager.broadcast.ERROR";

    /**
     * FILENAME appears both in requests and in broadcasts. STATUS and PLAYLIST_ID appear only in
     * broadcasts, and the remaining keys only in requests.
     */
    private static final String PLAYLISTMANAGER_EXTRA_FILENAME = "com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILENAME";
    private static final String PLAYLISTMANAGER_EXTRA_STATUS = "com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.STATUS";
    private static final String PLAYLISTMANAGER_EXTRA_PLAYLIST_ID = "com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS = "com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLISTMANAGER_EXTRA_FILES_RES_ID = "com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLISTMANAGER_EXTRA_TITLES_RES_ID = "com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // members
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives a single service instance and is the same object the static
     * accessors read and write.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Set by loadPlaylist and savePlaylist to the file object in use. It is volatile because
     * onStartCommand and onDestroy read it on the main thread while the worker thread replaces it.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request on the main thread and read by the LOAD and EXPAND branches on the
     * worker thread.
     */
    private volatile boolean cancelled;

    // playlist accessors
    static Playlist getCurrentPlaylist()
        {
        return loadedPlaylist;
        }

    /**
     * Replaces the shared playlist that a later SAVE writes and a later EXPAND expands.
     */
    static void setCurrentPlaylist(Playlist playlist)
        {
        loadedPlaylist = playlist;
        }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so an expansion shows as
     * busy whichever question a caller asks.
     */
    static boolean isLoading(ContextWrapper context)
        {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
        }

    static boolean isSaving(ContextWrapper context)
        {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
        }

    static boolean isExpanding(ContextWrapper context)
        {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.EXPANDING);
        }

    /**
     * Reads the value setStatus committed, or UNKNOWN if nothing has been stored yet. A stored
     * string that names no enum constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
        {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PlaylistManagerPrefs, ContextWrapper.MODE_PRIVATE);

        if (settings != null)
            {
            if (settings.contains("STATUS"))
                {
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
                }
            }

        return status;
        }

    /**
     * The name passed to super becomes the name of the IntentService worker thread.
     */
    public Audio324074_PlaylistManager()
        {
        super("Audio324074_PlaylistManager");
        }

    /**
     * Runs on the main thread for each start request, before super queues the intent for
     * onHandleIntent. This lets a CANCEL reach work that is already running instead of waiting
     * behind it. The CANCEL intent is still queued afterwards and lands in the empty branch of
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
        {
        if (intent != null)
            {
            String action = intent.getAction();

            if (PLAYLISTMANAGER_ACTION_CANCEL.equals(action))
                {
                cancelled = true;

                if (loader != null)
                    {
                    loader.cancelMode = Playlist.PlaylistFile.LoaderState.CANCELLED;
                    }

                if (expander != null)
                    {
                    expander.cancel();
                    }

                stopSelf();
                }
            }

        return super.onStartCommand(intent, flags, startId);
        }

    @Override
    public void onCreate()
        {
        super.onCreate();
        }

    /**
     * While the status is SAVING the loader is left alone, so a write in progress is not
     * cancelled. A load or an expansion that is still pending or running is cancelled.
     */
    @Override
    public void onDestroy()
        {
        if (status != PlaylistStatus.SAVING)
            {
            // stop the loader if it is still busy
            if ((loader != null) && (loader.isLoading() || loader.isSaving()))
                {
                loader.cancelMode = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }

        // cancel expansion if still running
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            {
            expander.cancel();
            }

        super.onDestroy();
        }

    /**
     * commit() writes synchronously, so getStatus sees the new value once this returns. Set the
     * status before broadcasting, because broadcastError copies it.
     */
    private void setStatus(PlaylistStatus status)
        {
        // The field feeds the worker thread's own broadcasts, and the preferences copy is what the
        // static getStatus reads.
        this.status = status;

        SharedPreferences settings = getSharedPreferences(PlaylistManagerPrefs, ContextWrapper.MODE_PRIVATE);

        if (settings != null)
            {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
                {
                editor.putString("STATUS", status.name());
                editor.commit();
                }
            }
        }

    /**
     * Called on the worker thread, one intent at a time. Each branch sets its starting status
     * before doing any work, so getStatus reflects work in progress.
     */
    @Override
    protected void onHandleIntent(Intent intent)
        {
        if (intent != null)
            {
            String action = intent.getAction();

            if (PLAYLISTMANAGER_ACTION_LOAD.equals(action))
                {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS, PlaylistMaxAgeMillisecs);

                // A missing or empty filename fails at once with ERROR_LOADING. broadcastError
                // leaves out the FILENAME extra when the name is null.
                if ((filename == null) || "".equals(filename))
                    {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    }
                else
                    {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Any of the three cancel markers turns the result into CANCELLED_LOADING,
                    // even if a playlist was read. Example: if the loader is cancelled during open
                    // without failing, loadPlaylist leaves the status at LOADING and returns null,
                    // and this check then reports CANCELLED_LOADING instead of NOT_LOADED.
                    if (!cancelled && 
                        ((loader == null) || !loader.isCancelled()) &&
                        ((expander == null) || !expander.isCancelled()))
                        {
                        if (playlist == null)
                            {
                            Intent broadcast = new Intent();

                            broadcast.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is what loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra(PLAYLISTMANAGER_EXTRA_STATUS, status.name());
                            broadcast.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);

                            sendBroadcast(broadcast);
                            }
                        else
                            {
                            // On this path loadPlaylist has already set FRESH, so the LOADED
                            // broadcast carries only the filename and no status.
                            if (playlist != null)
                                {
                                Intent broadcast = new Intent();

                                broadcast.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // The playlist is published before the broadcast, so receivers
                                // calling getCurrentPlaylist see it.
                                loadedPlaylist = playlist;

                                broadcast.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);

                                sendBroadcast(broadcast);
                                }
                            }
                        }
                    else
                        {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        }
                    }
                }
            else if (PLAYLISTMANAGER_ACTION_EXPAND.equals(action))
                {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                String playlistId = null;
                // Snapshot of the static, so the expansion works on one playlist even if
                // setCurrentPlaylist replaces it meanwhile.
                Playlist sourcePlaylist = loadedPlaylist;

                // With no current playlist there is nothing to expand, so the else branch reports
                // ERROR_EXPANDING with neither filename nor ID.
                if (sourcePlaylist != null)
                    {
                    playlistId = sourcePlaylist.id;

                    // Each of these is a string-array resource ID read below with getStringArray.
                    // 0 is used when the extra is absent.
                    int filesResId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
                    boolean saveAfterExpanding = true;

                    // Saving follows only when the SAVE_AFTER_EXPANDING extra is true and the
                    // filename is not "". Example: if the extra is true and no filename is given,
                    // this stays true, and savePlaylist then reports ERROR_SAVING for the null
                    // name.
                    if ("".equals(filename) ||
                        !intent.getBooleanExtra(PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING, false))
                        {
                        saveAfterExpanding = false;
                        }

                    // This flag is checked only once, before expansion starts. A cancel that
                    // arrives during expand goes through expander.cancel() and is caught by the
                    // isCancelled check further down.
                    if (cancelled)
                        {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                        }
                    else
                        {
                        if (sourcePlaylist != null)
                            {
                            Resources resources = getResources();

                            if (resources != null)
                                {
                                // Stored in the field before expand runs, so onStartCommand and
                                // onDestroy can cancel it mid-way.
                                expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

                                if (expander != null)
                                    {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // The built playlist keeps the source's origin fields and load
                                    // time, which are copied onto the expander before expand and
                                    // build.
                                    expander.sourcePath = sourcePlaylist.sourcePath;
                                    expander.sourceId = sourcePlaylist.sourceId;
                                    expander.sourceType = sourcePlaylist.sourceType;
                                    expander.loadedAt = sourcePlaylist.loadedAt;

                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                    }
                                }
                            }
                        }

                    // A cancelled expansion reports the source playlist's ID, taken before
                    // expanding.
                    if ((expander != null) && expander.isCancelled())
                        {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        }
                    else
                        {
                        if (playlist != null)
                            {
                            // The EXPANDED broadcast carries the ID of the built playlist, which
                            // is published as the current playlist before sending.
                            setStatus(PlaylistStatus.EXPANDED);

                            if (playlist != null)
                                {
                                Intent broadcast = new Intent();

                                broadcast.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                loadedPlaylist = playlist;

                                broadcast.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlist.id);

                                sendBroadcast(broadcast);
                                }

                            // When saving follows, savePlaylist moves the status on to SAVING and
                            // then to SAVED or ERROR_SAVING. In that case EXPANDED is only an
                            // intermediate state.
                            if (saveAfterExpanding)
                                {
                                savePlaylist(playlist, filename);
                                }
                            }
                        else
                            {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, playlistId);
                            }
                        }
                    }
                else
                    {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    }
                }
            else if (PLAYLISTMANAGER_ACTION_SAVE.equals(action))
                {
                // SAVE writes whatever the shared playlist is when this intent is handled, not
                // when it was sent. A null playlist or filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);

                savePlaylist(playlist, filename);
                }
            else if (PLAYLISTMANAGER_ACTION_CANCEL.equals(action))
                {
                // already taken care of in onStartCommand
                }
            }
        }

    /**
     * Returns the playlist only when it ends with status FRESH. Otherwise it returns null with
     * status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader was cancelled
     * without failing. The loader is kept in the field so a CANCEL can reach it during open and
     * read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
        {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();

        if (loader != null)
            {
            try
                {
                // The current time is taken before open, so the age is measured from the moment
                // loading started.
                long now = System.currentTimeMillis();

                loader.open(this, filename); 

                if (!loader.isCancelled() && !loader.isFailed())
                    {
                    long modifiedAt = loader.timestamp;
                    // Example: with the one-day default, a file stamped 25 hours earlier gives an
                    // age of 90,000,000, which is above 86,400,000, so the status is STALE and the
                    // file is not read. A timestamp in the future gives a negative age and is also
                    // STALE.
                    long age = now - modifiedAt;

                    if (maxAgeMillisecs > 0)
                        {
                        if ((age < 0) || (age > maxAgeMillisecs))
                            {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                            }
                        }

                    playlist = loader.read(this);

                    setStatus(PlaylistStatus.FRESH);
                    }
                else if (loader.isFailed())
                    {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            catch (FileNotFoundException e)
                {
                setStatus(PlaylistStatus.NOT_FOUND);
                }
            catch (IOException e)
                {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }

        return playlist;
        }

    /**
     * Checks that both inputs are present, then writes through a new file object stored in the
     * loader field. Because the status is SAVING during the write, onDestroy will not cancel it.
     */
    private void savePlaylist(Playlist playlist, String filename)
        {
        if ((playlist == null) ||
            (filename == null) ||
            "".equals(filename))
            {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
            }
        else
            {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistFile(playlist);

            if (loader == null)
                {
                return;
                }

            try
                {
                // Only if write returns without an IOException does the status become SAVED and
                // the SAVED broadcast go out with the filename.
                loader.write(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();

                broadcast.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);

                sendBroadcast(broadcast);
                }
            catch (IOException e)
                {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(filename, null);
                }
            }
        }

    /**
     * Copies the status field into the broadcast, so every caller sets the error status first. The
     * FILENAME and PLAYLIST_ID extras are added only when non-null, so receivers must allow for
     * their absence.
     */
    private void broadcastError(String filename, String playlistId)
        {
        Intent broadcast = new Intent();

        broadcast.setAction(PLAYLISTMANAGER_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PLAYLISTMANAGER_EXTRA_STATUS, status.name());

        if (filename != null)
            {
            broadcast.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
            }

        if (playlistId != null)
            {
            broadcast.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlistId);
            }

        sendBroadcast(broadcast);
        }
    }
