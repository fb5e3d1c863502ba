/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a broadcast. onHandleIntent picks a job by the intent action. Loading
 * goes through loadPlaylist, expanding builds a new playlist from string-array resources around
 * the static currentPlaylist, and both can end in savePlaylist. A successful load or expand
 * replaces currentPlaylist, which later expand and save jobs read. Every status change is mirrored
 * into SharedPreferences, so other components can query it through the static helpers. A cancel
 * request is caught in onStartCommand on the main thread, and it flags the worker job that is
 * running.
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

public class Audio323864_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread. The
	 * persisted copy is what getStatus returns.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives the service instance; expand and save both start from whatever this
	 * holds at that moment.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by onStartCommand and read after a load or before an expansion, so a cancel that
	 * arrives mid-job is seen when that job checks it.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Holds the most recent loader so onStartCommand and onDestroy can flag it cancelled from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio323864_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio323864_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when the key was never written. A stored string that is not a constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus  getStatus(final ContextWrapper context) {
		SharedPreferences pref = null;
		PlaylistStatus    status = PlaylistStatus.UNKNOWN;
		if ((pref = context.getSharedPreferences(
				           "com.talvano.mp3couveryamaulanaoffline.Audio323864.PlaylistManager",
								   Context.MODE_PRIVATE)) != null) {
			if (pref.contains("STATUS")) {
				status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING) ? true : false;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so during an expansion all
	 * three query helpers return true.
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
			      status == PlaylistStatus.EXPANDING) ? true : false;
	}

	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
			      status == PlaylistStatus.EXPANDING) ? true : false;
	}

	/**
	 * Lets another component supply the playlist that the next expand or save job will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a pending or running load or expansion is
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.cancelMode = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Null or empty arguments and an IOException from write all end at ERROR_SAVING with an error
	 * broadcast. Success sets SAVED and broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the age limit defaults to DEFAULT_MAX_AGE_MILLISECS, which is one
				// day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loadPlaylist returns and takes precedence over
					// any playlist it produced.
					if (cancelRequested || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
						return;
					}
					// The status sent here is whatever loadPlaylist left, for example STALE or
					// NOT_FOUND, so receivers can tell why nothing was loaded.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
					return;
				}

				// Reached only for a null or empty filename.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);

			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Taking a local snapshot keeps this run on one playlist even if currentPlaylist
				// is replaced meanwhile.
				final Playlist expandingPlaylist = currentPlaylist;
				if (expandingPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String           id = expandingPlaylist.id;
				// Each id defaults to 0, which is not a valid resource id, so callers must supply
				// all four arrays or getStringArray throws Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check, because "".equals(null) is false. In that
				// case savePlaylist rejects it and the job ends at ERROR_SAVING.
				boolean save = (!"".equals(filename))
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandingPlaylist.id);
					return;
				} else if (expandingPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(expandingPlaylist.id,
								expandingPlaylist.title);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res
									.getStringArray(descriptionsResId);
							final String[] trackTypes = res
									.getStringArray(trackTypesResId);
							// Copies the source playlist's metadata onto the expander so the built
							// playlist keeps it.
							expander.createdTime = expandingPlaylist.createdTime;
							expander.sourceUrl = expandingPlaylist.sourceUrl;
							expander.updatedTime = expandingPlaylist.updatedTime;
							expander.version = expandingPlaylist.version;
							playlist = expander.expand(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}
				// A cancelled expansion is reported as cancelled even if build returned a
				// playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(broadcastIntent);
					}
					// Saving runs only after the expanded broadcast, so status moves from EXPANDED
					// to SAVING, then to SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}
			
			else if (ACTION_SAVE.equals(action)) {
				// If currentPlaylist is null, savePlaylist sets ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null unless the file opens and is fresh enough to read. For example, with maxAge
	 * 86400000 and a file timestamp 90000000 ms before now, fileAge exceeds maxAge, so the status
	 * becomes STALE and nothing is read. A timestamp in the future gives a negative age and is
	 * also stale. A maxAge of 0 or less turns the check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		long now, modifiedTime, fileAge;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before open so the time spent opening does not count toward the file's
				// age.
				now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled open returns null and leaves status at LOADING; the caller then
				// detects the cancellation through the loader.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				modifiedTime = loader.timestamp;
				fileAge = now - modifiedTime;
				if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences pref = null;
		if ((pref = getSharedPreferences(
				          "com.talvano.mp3couveryamaulanaoffline.Audio323864.PlaylistManager",
									Context.MODE_PRIVATE)) != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which job failed and how. Filename and
	 * playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Actions the service accepts, with the broadcast actions and extra keys it uses below.
	 */
	public static final String ACTION_LOAD = "com.talvano.mp3couveryamaulanaoffline.Audio323864.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.talvano.mp3couveryamaulanaoffline.Audio323864.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.talvano.mp3couveryamaulanaoffline.Audio323864.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.talvano.mp3couveryamaulanaoffline.Audio323864.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.talvano.mp3couveryamaulanaoffline.Audio323864.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.talvano.mp3couveryamaulanaoffline.Audio323864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.talvano.mp3couveryamaulanaoffline.Audio323864.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.talvano.mp3couveryamaulanaoffline.Audio323864.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = "com.talvano.mp3couveryamaulanaoffline.Audio323864.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.STATUS";
	/**
	 * 24 × 60 × 60 × 1000 ms, one day.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
}
