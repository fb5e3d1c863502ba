package com.talvano.mp3couveryamaulanaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous "load,"
 * "expand," and "save" task requests in a service on a separate handler
 * thread.
 * <p>
 * The status of the managed playlist is persisted in shared preferences and
 * the result of each task is reported by broadcast.
 */
public class Audio322946_PlaylistManager extends IntentService {
	/**
	 * This flag indicates whether a request for cancellation has been made and
	 * will end the current request if set.
	 */
	private volatile boolean cancelled;

	/**
	 * The status of the currently managed playlist.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The playlist currently being managed.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The {@link Playlist.PlaylistFile} object used to load the playlist from
	 * or write it to disk.
	 *
	 * @see #loadPlaylist(String, long)
	 * @see #savePlaylist(Playlist, String)
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	/**
	 * The {@link Playlist.PlaylistExpander} object used to expand the current
	 * playlist.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * The name given to super names the worker thread. Intents are handled there one at a time, in
	 * arrival order.
	 */
	public Audio322946_PlaylistManager() {
		super("Audio322946_PlaylistManager");
	}

	/**
	 * The playlist is static, so it outlives service instances and is shared within the process.
	 */
	static Playlist getCurrentPlaylist() {
		return Audio322946_PlaylistManager.currentPlaylist;
	}

	/**
	 * Returns a {@link Playlist} object loaded from the specified file.
	 *
	 * @param filename The name of the file to load.
	 * @param max_age The longest file age (in milliseconds) to accept.
	 *   Non-positive values set no limit for loading.
	 *
	 * @return A new {@link Playlist} object loaded from the specified file, or
	 *   <code>null</code> if it is too old or could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long max_age) {
		Playlist base_playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before reading, so the read duration does not count toward the
				// age.
				long current_time = System.currentTimeMillis();
				playlistFile.open(this, filename);
				// A cancelled read returns null without changing the status; a failed one sets
				// ERROR_LOADING.
				if (!(playlistFile.isCancelled() || playlistFile.isFailed())) {
					long dt = current_time - playlistFile.timestamp;
					// A modification time in the future also counts as stale. Example: max_age
					// 86400000 (24 hours) and a file 25 hours old give STALE and null.
					if (max_age > 0L && (dt < 0L || dt > max_age)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						base_playlist = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return base_playlist;
			} catch (FileNotFoundException e) {
				// The field is set directly here and persisted once below.
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}
		return base_playlist;
	}

	/**
	 * Gets the status of the playlist currently being managed.
	 *
	 * @param context The context in which the status is needed.
	 *
	 * @return The status of the managed playlist.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// This must be the same preferences file that setStatus writes. valueOf throws if the
		// stored name is not a PlaylistStatus constant.
		final SharedPreferences state = context.getSharedPreferences(
				"com.talvano.mp3couveryamaulanaoffline.Audio322946.PlaylistManager",
				Context.MODE_PRIVATE
				);
		return (state != null && state.contains("STATUS")) ?
				PlaylistStatus.valueOf(state.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
				: PlaylistStatus.UNKNOWN;
	}

    static void setCurrentPlaylist(Playlist current) {
    	Audio322946_PlaylistManager.currentPlaylist = current;
    }

    /**
	 * Saves the specified playlist using the specified file name.
	 * @param playlist The {@link Playlist} object to be saved.
	 * @param filename The file name to be used.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					// A write failure is only logged and then falls through to the error path
					// below.
					playlistFile.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast_intent = new Intent();
					broadcast_intent.setAction("com.talvano.mp3couveryamaulanaoffline.Audio322946.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast_intent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast_intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the managed playlist's status and persists it in the shared
	 * preferences.
	 *
	 * @param status The new status to store.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it. commit writes synchronously, so
		// getStatus sees the new value once this returns.
		this.status = status;
		final SharedPreferences state = getSharedPreferences("com.talvano.mp3couveryamaulanaoffline.Audio322946.PlaylistManager", Context.MODE_PRIVATE);
		if (state != null) {
			final SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Null ids are left out, so receivers must handle either extra being absent.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction("com.talvano.mp3couveryamaulanaoffline.Audio322946.PlaylistManager.broadcast.ERROR");
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast_intent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlist_id != null) {
			broadcast_intent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		}
		sendBroadcast(broadcast_intent);
	}

	/**
	 * Tells whether the playlist manager is currently expanding a playlist.
	 *
	 * @param context The context in which the status is needed.
	 * @return <code>true</code> if a playlist is expanding, <code>false</code>
	 *   if not.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Tells whether the playlist manager is currently in loading or expanding
	 * mode for a playlist.
	 *
	 * @param context The context in which the status is needed.
	 *
	 * @return <code>true</code> if a playlist is loading, <code>false</code>
	 *   if not.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as both loading and saving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Tells whether the playlist manager is currently in saving or expanding
	 * mode for a playlist.
	 *
	 * @param context The context in which the status is needed.
	 *
	 * @return <code>true</code> if a playlist is saving, <code>false</code>
	 *   if not.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus use_status = getStatus(context);
		return (use_status == PlaylistStatus.SAVING || use_status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish. Pending or running loads are flagged cancelled, and
		// expansions are always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
				playlistFile.cancelMode = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is acted on in onStartCommand, because this method only runs after earlier
			// intents finish.
			if ("com.talvano.mp3couveryamaulanaoffline.Audio322946.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILENAME");
				// The default maximum age of 86400000 ms is 24 hours.
				final long maxage = intent.getLongExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxage);
					// Cancellation is checked after the read, so a cancelled load still reports
					// CANCELLED_LOADING. A cancelled expander left from an earlier request also
					// counts.
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())
						) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (playlist == null) {
						Intent broadcast_intent = new Intent();
						broadcast_intent.setAction("com.talvano.mp3couveryamaulanaoffline.Audio322946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast_intent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.STATUS", status.name());
						broadcast_intent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast_intent);
					} else {
						if (playlist != null) {
							Intent broadcast_intent = new Intent();
							broadcast_intent.setAction("com.talvano.mp3couveryamaulanaoffline.Audio322946.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is replaced before the broadcast, so receivers get the
							// new one from getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcast_intent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast_intent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.talvano.mp3couveryamaulanaoffline.Audio322946.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current_playlist = currentPlaylist;
				Playlist playlist = null;
				if (current_playlist != null) {
					final String playlist_id = current_playlist.id;
					// An absent extra leaves 0, which is not a valid resource id, so
					// getStringArray would throw.
					final int files_resource_id = intent.getIntExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titles_resource_id = intent.getIntExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptions_resource_id = intent.getIntExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int track_types_resource_id = intent.getIntExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so the flag alone decides. savePlaylist
					// then rejects the null name.
					final boolean save_after_expanding = (!"".equals(filename))
							&& intent.getBooleanExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// cancelled is set by CANCEL and never cleared in this class. Every later
					// expansion on this instance is then reported as cancelled.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current_playlist.id);
						return;
					} else if (current_playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(current_playlist.id, current_playlist.title);
							if (playlistExpander != null) {
								final String[] filenames = resources.getStringArray(files_resource_id);
								final String[] titles = resources.getStringArray(titles_resource_id);
								final String[] descriptions = resources.getStringArray(descriptions_resource_id);
								final String[] track_types = resources.getStringArray(track_types_resource_id);
								playlistExpander.description = current_playlist.description;
								playlistExpander.genre = current_playlist.genre;
								playlistExpander.author = current_playlist.author;
								playlistExpander.artwork = current_playlist.artwork;
								playlist = playlistExpander
										.expand(
												filenames,
												titles,
												descriptions,
												track_types
												)
										.build()
										;
							}
						}
					}
					// The field may still hold an expander from an earlier request.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
						return;
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast_intent = new Intent();
							broadcast_intent.setAction("com.talvano.mp3couveryamaulanaoffline.Audio322946.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast_intent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast_intent);
						}
						// After saving, the status ends as SAVED or ERROR_SAVING rather than
						// EXPANDED.
						if (save_after_expanding) {
							savePlaylist(playlist, filename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.talvano.mp3couveryamaulanaoffline.Audio322946.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Whatever playlist is current gets saved; null gives ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILENAME"));
			} else if ("com.talvano.mp3couveryamaulanaoffline.Audio322946.PlaylistManager.action.CANCEL".equals(action)) {
				/* NOTE: onStartCommand takes care of this action */
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs when the intent is delivered, ahead of queued intents, so it can flag the
			// task in progress. Once stopped, the service drops intents still queued.
			if ("com.talvano.mp3couveryamaulanaoffline.Audio322946.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.cancelMode = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// super still queues the CANCEL intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
