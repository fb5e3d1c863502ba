/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread,
 * choosing each by the action of an incoming intent, and reports the results as broadcasts. A
 * loaded or expanded playlist is kept in a static field that other code reads through
 * getCurrentPlaylist. Each outcome is recorded as a PlaylistStatus both in a volatile field and in
 * private shared preferences, so the static helpers can check progress from any context. A CANCEL
 * intent is acted on in onStartCommand on the main thread, which flags the running loader or
 * expander while onHandleIntent is still busy. After its long step, onHandleIntent checks those
 * flags and reports a cancelled status instead of a result.
 */
package com.talvano.mp3couveryamaulanaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.talvano.mp3couveryamaulanaoffline.Playlist.PlaylistExpander;
import com.talvano.mp3couveryamaulanaoffline.Playlist.PlaylistFile;
import com.talvano.mp3couveryamaulanaoffline.Playlist.PlaylistFile.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves playlists in the background.
 */
public class Audio324076_PlaylistManager extends IntentService {
	
/** The shared playlist. */
private static Playlist sharedPlaylist;
/** The status. */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;  /** The playlist file. */
/**
 * Replaced by each load or save and read by onStartCommand and onDestroy on the main thread, so it
 * is volatile for cancellation to see the current instance.
 */
private volatile PlaylistFile playlistFile;
/** The playlist expander. */
private volatile PlaylistExpander playlistExpander;
/**
 * Set only by a CANCEL intent in onStartCommand on the main thread and read by the worker thread
 * in onHandleIntent.
 */
private volatile boolean cancelRequested;


/**
 * Instantiates a new audio_324076__playlist manager.
 */
public Audio324076_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audio324076_PlaylistManager");
}

/**
 * Gets the shared playlist.
 *
 * @return the shared playlist
 */
static Playlist getCurrentPlaylist() {
	// Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called; being static, it is
	// shared by every instance of the service.
	return sharedPlaylist;    
}

/**
 * Load playlist.
 *
 * @param filename the filename
 * @param maxPlaylistAge the max playlist age
 */
private Playlist loadPlaylist(final String filename, final long maxPlaylistAge) {
	// Stays null on every failure path, so callers treat null as not loaded and read the reason
	// from status.
	Playlist playlist = null;
	playlistFile = new PlaylistFile();
	try {
		if (playlistFile != null) {
			// The time is taken before open, so the age is measured against the moment loading
			// began.
			final long now = System.currentTimeMillis();
			playlistFile.open(this, filename);

			// A cancelled open returns null without changing status; onHandleIntent then reports
			// CANCELLED_LOADING because playlistFile.isCancelled() is true.
			if (playlistFile.isCancelled() || playlistFile.isFailed()) {
				if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}

			final long fileAge = now - playlistFile.timestamp;
			
			// A non-positive maxPlaylistAge turns the age check off. With the 86400000 default, a
			// file 90000000 ms old is STALE, and so is one whose timestamp lies in the future,
			// which gives a negative age.
			if (maxPlaylistAge > 0 && (fileAge < 0 || fileAge > maxPlaylistAge)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			// This is the only path that sets FRESH, and it is reached only after the file opened
			// and passed the age check.
			playlist = playlistFile.read(this);
			setStatus(PlaylistStatus.FRESH);
        }
	} catch (final FileNotFoundException e) {
    	// Caught before IOException, its superclass, so a missing file reports NOT_FOUND rather
    	// than ERROR_LOADING.
    	setStatus(PlaylistStatus.NOT_FOUND);
	} catch (final IOException e) {
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	}    
	
	return playlist;
}

/**
 * Read status.
 *
 * @param context the context
 * @return the playlist status
 */
static PlaylistStatus getStatus(final ContextWrapper context) {
	// Defaults to UNKNOWN when nothing has been stored yet.
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	// The preference file name and the STATUS key must match the ones setStatus writes.
	final SharedPreferences preferences = context.getSharedPreferences("com.talvano.mp3couveryamaulanaoffline.Audio324076.PlaylistManager", Context.MODE_PRIVATE);
    
    if (preferences != null && preferences.contains("STATUS")) {
    	// valueOf throws IllegalArgumentException for a string that is not a constant name;
    	// setStatus stores name(), which keeps the two in step.
    	status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return status;
}

/**
 * Sets the shared playlist.
 *
 * @param playlist the new shared playlist
 */
static void setCurrentPlaylist(final Playlist playlist) {
	sharedPlaylist = playlist; 
}

/**
 * Save playlist.
 *
 * @param playlist the playlist
 * @param filename the filename
 */
private void savePlaylist(final Playlist playlist, final String filename) {
    // A missing playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast;
    // the FILENAME extra is left out when filename is null.
    if ((playlist == null) || (filename == null) || "".equals(filename)) {
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    	return;
    }
    
	setStatus(PlaylistStatus.SAVING);

    playlistFile = new PlaylistFile(playlist);
    
    if (playlistFile == null) {
		return;
	}

    try {
		// On success the status becomes SAVED before PLAYLIST_SAVED is broadcast, so a receiver
		// that calls getStatus sees SAVED.
		playlistFile.write(this, filename);

		setStatus(PlaylistStatus.SAVED);
    	
        final Intent saved = new Intent();
        
        saved.setAction("com.talvano.mp3couveryamaulanaoffline.Audio324076.PlaylistManager.broadcast.PLAYLIST_SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILENAME", filename);
    	sendBroadcast(saved);   			
	} catch (final IOException e) {
		e.printStackTrace();
    	
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}

/**
 * Sets the status.
 *
 * @param status the new status
 */
private void setStatus(final PlaylistStatus status) {
	// The field is updated first because broadcastError reads it to fill the STATUS extra.
	this.status = status;
	final SharedPreferences preferences = getSharedPreferences("com.talvano.mp3couveryamaulanaoffline.Audio324076.PlaylistManager", Context.MODE_PRIVATE);
	
	if (preferences != null) {
		final SharedPreferences.Editor editor = preferences.edit();
	    
	    if (editor != null) {
	    	editor.putString("STATUS", status.name());
	    	// commit writes synchronously, so the stored status is up to date before any broadcast
	    	// that follows.
	    	editor.commit();
	    }
	}
}

/**
 * The STATUS extra comes from the status field, so callers must call setStatus before this; a null
 * filename or id leaves that extra out.
 */
private void broadcastError(final String filename, final String id) {
	final Intent error = new Intent();
    error.setAction("com.talvano.mp3couveryamaulanaoffline.Audio324076.PlaylistManager.broadcast.ERROR");
    error.addCategory(Intent.CATEGORY_DEFAULT);
    error.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.STATUS", status.name());
    
    if (filename != null) {
    	error.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILENAME", filename);
    }
    
    if (id != null) {
    	error.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.PLAYLIST_ID", id);
    }
    
    sendBroadcast(error);
}

/**
 * Checks if is expanding.
 *
 * @param context the context
 * @return true, if is expanding
 */
static boolean isExpanding(final ContextWrapper context) {
	return getStatus(context) == PlaylistStatus.EXPANDING;
}

/**
 * Checks if is loading or expanding.
 *
 * @param context the context
 * @return true, if is loading or expanding
 */
static boolean isLoading(final ContextWrapper context) {
	final PlaylistStatus status = getStatus(context);
    
    // EXPANDING counts as loading here and as saving in isSaving, so both report busy during an
    // expansion.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
}

/**
 * Checks if is saving or expanding.
 *
 * @param context the context
 * @return true, if is saving or expanding
 */
static boolean isSaving(final ContextWrapper context) {
	final PlaylistStatus status = getStatus(context);
	
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
}

@Override
public void onCreate() {
   super.onCreate();
}

@Override
public void onDestroy() {
	// A file that is being written is left alone while status is SAVING; any other load or save in
	// progress is marked cancelled before the service goes away.
	if(status != PlaylistStatus.SAVING && playlistFile != null
		   && (playlistFile.isLoading() || playlistFile.isSaving())) {
		playlistFile.cancelMode = LoaderState.CANCELLED;
	}
	
	// Also cancels an expander that has not started running yet.
	if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
	    playlistExpander.cancel();
	}
		
	super.onDestroy();
}

@Override
protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
        final String action = intent.getAction();
                        
        if ("com.talvano.mp3couveryamaulanaoffline.Audio324076.PlaylistManager.action.LOAD".equals(action)) {
        	// Status stays LOADING for the whole request, including the validation below.
        	setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILENAME");
            // A sender can pass 0 or less to accept a file of any age.
            final long maxPlaylistAge = intent.getLongExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 
            		// 24 hours...
            		86400000);
            
            if ((filename == null) || "".equals(filename)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
                return;
            }
            
            final Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
            
            // Cancellation is checked after loading and takes precedence even if a playlist was
            // read, so a cancelled load never replaces the shared playlist.
            if ((cancelRequested) ||
                ((playlistFile != null) && (playlistFile.isCancelled())) ||
                ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(filename, null);
        		return;
            }
            
            // The STATUS extra carries whatever loadPlaylist left: STALE, NOT_FOUND or
            // ERROR_LOADING.
            if (playlist == null) {
            	final Intent notLoaded = new Intent();
                notLoaded.setAction("com.talvano.mp3couveryamaulanaoffline.Audio324076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                notLoaded.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.STATUS", status.name());
                notLoaded.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(notLoaded);
                return;
            }
            
            // Only broadcast that the playlist has been loaded
            // if the playlist is usable...
            if (playlist != null) {
            	final Intent playlistLoaded = new Intent();
                
                playlistLoaded.setAction("com.talvano.mp3couveryamaulanaoffline.Audio324076.PlaylistManager.broadcast.PLAYLIST_LOADED");
                playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                
                // Set before the broadcast so receivers calling getCurrentPlaylist get the new
                // playlist.
                setCurrentPlaylist(playlist);
                playlistLoaded.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(playlistLoaded);            	
            }
            return;
        }
        
        if ("com.talvano.mp3couveryamaulanaoffline.Audio324076.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on whatever playlist the last LOAD or EXPAND stored.
			final Playlist playlistToExpand = getCurrentPlaylist();

			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// The id is kept before expansion so cancellation and error broadcasts can still name
			// the playlist.
			final String playlistId = playlistToExpand.id;

			// Each resource id defaults to 0 when its extra is missing; all four arrays are read
			// from app resources and passed to the expander together.
			final int filesResourceId = intent.getIntExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResourceId = intent.getIntExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResourceId = intent.getIntExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResourceId = intent.getIntExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILENAME");
			boolean saveToFile = false;
			
			// Saving after expansion needs SAVE_AFTER_EXPANDING set to true and a filename that is
			// not empty.
			if (!"".equals(filename) && 
					intent.getBooleanExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
				saveToFile = true;
			}
			
			Playlist expandedPlaylist = null;
			
			if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
            } else if (playlistToExpand != null) {
    			final Resources resources = getResources();
    			
    			if (resources != null) {
    				playlistExpander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
    				
    				if (playlistExpander != null) {
    					final String[] files = resources.getStringArray(filesResourceId);
    					final String[] titles = resources.getStringArray(titlesResourceId);
    					final String[] descriptions = resources.getStringArray(descriptionsResourceId);
    					final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
    					
    					// The expander takes its sort order, recursion, filter and maximum count
    					// from the playlist being expanded.
    					playlistExpander.sortOrder = playlistToExpand.sortOrder;
    					playlistExpander.recursive = playlistToExpand.recursive;
    					playlistExpander.filter = playlistToExpand.filter;
    					playlistExpander.maxCount = playlistToExpand.maxCount;
    					
    					expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
    				}
    			}
            }

    		// A CANCEL arriving during expand marks the expander cancelled, and any result it
    		// built is discarded here.
    		if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
                return;
    		}

			if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                
                if (expandedPlaylist != null) {
                	final Intent playlistExpanded = new Intent();
                    
                    playlistExpanded.setAction("com.talvano.mp3couveryamaulanaoffline.Audio324076.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // As after a load, the expanded playlist replaces the shared one before
                    // PLAYLIST_EXPANDED is sent.
                    setCurrentPlaylist(expandedPlaylist);
                    playlistExpanded.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    sendBroadcast(playlistExpanded);                	
                }
                
                // savePlaylist then moves the status on to SAVING and then SAVED or ERROR_SAVING,
                // so after a save the final status is not EXPANDED.
                if (saveToFile) {
                	savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
            }
		    
	    	return;
        }

        if ("com.talvano.mp3couveryamaulanaoffline.Audio324076.PlaylistManager.action.SAVE".equals(action)) {
			// SAVE writes the shared playlist; savePlaylist sets SAVING again and handles a null
			// playlist or filename.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILENAME");
			final Playlist playlistToSave = getCurrentPlaylist();
			
			savePlaylist(playlistToSave, filename);

			return;
        }
        
        if ("com.talvano.mp3couveryamaulanaoffline.Audio324076.PlaylistManager.action.CANCEL".equals(action)) {
        	// Cancellation is handled in onStartCommand.
        }
    }
}

@Override
public int onStartCommand(final Intent intent, final int flags, final int startId) {
	// A null intent gives a null action and is passed straight to the superclass.
	final String action = intent != null ? intent.getAction() : null;

	if ((action != null) && 
			"com.talvano.mp3couveryamaulanaoffline.Audio324076.PlaylistManager.action.CANCEL".equals(action)) {
    	// These steps run on the main thread while the worker may still be inside loadPlaylist or
    	// expand, which is why the fields are volatile and checked afterwards.
    	cancelRequested = true;
    	
    	if (playlistFile != null) {
			playlistFile.cancelMode = LoaderState.CANCELLED;
		}
    	
    	if (playlistExpander != null) {
	        playlistExpander.cancel();
	    }
    	
    	stopSelf();
    }
	
    // The superclass queues every intent, CANCEL included, for onHandleIntent, which takes no
    // action for CANCEL.
    return super.onStartCommand(intent, flags, startId);
}

}
