/*
 * Runs an audio playlist screen. It shows a Playlist in a RecyclerView through PlaylistAdapter and
 * controls playback by binding to AudioService and sending it play, pause, stop, previous and next
 * intents. A second binding to AudioCacheService backs the download, delete and progress actions
 * of the row context menu. Three receivers are registered in onStart and removed in onStop; they
 * turn player state, playlist-manager results and ringtone results into UI updates. The playlist
 * is either built at once from string-array resources or loaded and expanded in the background by
 * Audio323864_PlaylistManager, whose static current playlist is the handover point between the
 * two. Shuffle and repeat modes are kept in shared preferences and pushed to both the local
 * playlist and the service's playlist.
 */
package com.talvano.mp3couveryamaulanaoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity listens to its own control buttons, and to the adapter for row clicks and row
 * context menus.
 */
public class Audio323864 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener {
	private static boolean ENABLED;
	/**
	 * Shared by every instance of this screen. isFeatureEnabled asks it whether the feature is on,
	 * using the key "none".
	 */
	private static AndromoActivity.InterstitialHelper interstitialHelper;
	static {
		interstitialHelper = new AndromoActivity.InterstitialHelper();
		ENABLED = true;
	}

	/**
	 * The same file name goes with the LOAD, SAVE and EXPAND requests, so the playlist manager
	 * reads and writes one stored playlist for this screen.
	 */
	private static final String AUDIO_PLAYLIST_NAME = "Audio323864_playlist.json";

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	/**
	 * Context-menu group ids. Each menu item's id carries the playlist position, so
	 * onContextItemSelected switches on the group and uses the item id as the index. Groups 1 to 4
	 * (ringtone, notification, alarm, share) are written as literals where the menu is built and
	 * handled.
	 */
	private static final int    CONTEXT_MENU_TRACK_INFO         = 6;
	private static final int    CONTEXT_MENU_DOWNLOAD_AND_PLAY  = 11;
	private static final int    CONTEXT_MENU_DOWNLOAD           = 12;
	private static final int    CONTEXT_MENU_CANCEL_DOWNLOAD    = 13;
	private static final int    CONTEXT_MENU_PLAY               = 14;
	private static final int    CONTEXT_MENU_PLAY_AGAIN         = 15;

	private static final int    CONTEXT_MENU_PAUSE              = 16;
	private static final int    CONTEXT_MENU_STOP               = 17;
	private static final int    CONTEXT_MENU_RESTART            = 18;
	private static final int    CONTEXT_MENU_DELETE             = 19;

	/**
	 * These request codes are also stored in pendingType as the kind of sound to set, so a
	 * permission result can be mapped back to a RingtoneManager type.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int ALARM_PERMISSION_REQUEST = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult checks it before
	 * continuing a pending ringtone request.
	 */
	private static final int SETTINGS_WRITE_REQUEST = 50;

	/**
	 * Dialog ids for the deprecated showDialog, onCreateDialog and onPrepareDialog flow.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * -1 means not yet looked up. onCreate fills it once, and share texts use the app name as a
	 * fallback message.
	 */
	int appNameId = -1;

	private int controlsColor;
	/**
	 * Replaced in applyColors(int), which onCreate calls. Active shuffle and repeat indicators are
	 * tinted with primaryColor and inactive ones with secondaryColor.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Last text passed to setTitle. It is saved and restored across recreation, and the player
	 * receiver compares it with the no_track string to decide whether a stopped player blanks the
	 * title.
	 */
	private String statusText;

	/**
	 * Keys in the shared "AudioActivity" preferences file. They hold enum names written with
	 * name() and read back with valueOf.
	 */
	private static final String PREF_SHUFFLE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT = "REPEAT_MODE";

	/**
	 * Holds a ringtone, notification or alarm request while the app waits on dialogs, the
	 * permission prompt or the settings screen. -1 in both fields means nothing is pending; every
	 * outcome resets them.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;

	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheHolder cacheHolder;

	private AudioService audioService;
	/**
	 * serviceBound is set only by a connection callback. bindRequested is set as soon as
	 * bindService is called, so a second onStart before the callback arrives does not bind again.
	 * onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Each flag is true here. They gate both the context-menu entries and their handling in
	 * onContextItemSelected.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	/**
	 * Flipped on each run of the blinker runnable, so the current-time label alternates between
	 * visible and invisible.
	 */
	private boolean blinkOn = false;

	/**
	 * Refreshed in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask syncTask;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;

	/**
	 * Created once and reused, so a new message replaces the text of the visible toast instead of
	 * queuing another one.
	 */
	private Toast toast = null;

	/**
	 * Created during construction on the main thread, so runnables posted to it, such as the
	 * track-info results, run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private boolean initialSync;
	/**
	 * The refresh menu item. It is null before the menu exists or when refreshNeeded is false.
	 * startRefreshAnimation then only records refreshAnimating = true, and onCreateOptionsMenu
	 * starts the spinner later.
	 */
	private MenuItem refreshItem;
	private boolean refreshAnimating;

	/**
	 * Contents of the track-info dialog. showTrackInfo fills them, onPrepareDialog renders them,
	 * and onSaveInstanceState and onCreate carry them across recreation.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	TrackInfoTask trackInfoTask;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It stays non-null while a lookup is pending and is saved
	 * as a parcelable, so a recreated activity shows the progress dialog and starts the lookup
	 * again.
	 */
	AudioItem pendingItem;
	boolean showingTrackInfo;
	/**
	 * True when Playlist.isExpandable says the track resources need expansion in the background.
	 * It chooses between the playlist-manager path and a direct build in onCreate, and gates the
	 * save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved and restored with
	 * the instance state.
	 */
	private boolean refreshNeeded;

	/**
	 * Set when a configuration change retains the instance and cleared again in onPause.
	 */
	private boolean retaining;

	private Playlist currentPlaylist;

	private int lastRotation = -1;

	/**
	 * Receives the AudioService binding and brings the playlist, the seek bar and the indicators
	 * in line with the service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder exposes the service only through serviceReference. The object returned by
			// get() is kept for all later calls.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// Before the connection arrives the seek bar is disabled, so it is set up again now
			// that position and duration can be read.
			updateSeekBar();

			// Connecting to an already paused player restarts the blinking time label, as a Paused
			// broadcast would.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// If the service already holds a playlist that isSame as ours, its instance is adopted
			// so that the list and the player share one object for the current index and status.
			// If the service holds nothing, ours is handed over. In both cases playIndex is 0 and
			// autoplay is off.
			if (currentPlaylist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();
				if (playlist != null && playlist.size() != 0) {
					if (currentPlaylist.isSame(playlist)) {
						currentPlaylist = playlist;
						audioService.playIndex = 0;
						audioService.setAutoplay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				} else {
					audioService.setPlaylist(currentPlaylist);
					audioService.playIndex = 0;
					audioService.setAutoplay(false);
				}

				// initialSync is true only on a fresh create with no saved state. The first
				// connection then sends the play action for index 0, unless the player already
				// plays or pauses our playlist, and the flag is cleared so later rebinds do not
				// select a track again.
				if (initialSync) {
					if (audioService.isStopped() || !currentPlaylist.isSame(audioService.getPlaylist())) {
						showPlaylist(0);
					}
					initialSync = false;
				}
			}

			// The indicators are drawn from the stored preferences, which is where setShuffleMode
			// and setRepeatMode write the modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. bindRequested keeps its value, so onStart does not bind
			// again until onStop has reset it.
			serviceBound = false;
		}
	};

	/**
	 * Receives the AudioCacheService binding. Once bound, the cache service is called directly
	 * instead of being started with intents.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// The cache for this screen is loaded from its own data file as soon as the binding
			// exists.
			cacheService.loadCache("Audio323864_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHolder = null;
		}
	};

	// Toggles the current time label on and off while playback is paused
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Builds the "listening to" text for one item. Every path passes through the listening_to
	 * format string, with the item's text as the argument.
	 */
	private String formatNowPlayingText(AudioItem item) {
		String msg = "";

		// A null item gives the format string with an empty argument.
		if (item == null) {
			return getString(R.string.listening_to, msg);
		}

		String title = item.title;
		// With no title, the uri alone is the message, and artist, album and year are ignored. An
		// empty uri leaves the argument empty.
		if (title == null || title.length() <= 0) {
			title = item.uri;
			if (title != null && title.length() > 0) {
				msg = item.uri;
			}
			return getString(R.string.listening_to, msg);
		}

		String artist = item.artist;
		String album = item.album;
		String year = item.year;

		boolean hasArtist = artist != null && artist.length() > 0;
		boolean hasAlbum = album != null && album.length() > 0;
		boolean hasyear = year != null && year.length() > 0;

		// Present parts are joined with commas inside parentheses. Title "Song", artist "Band" and
		// year "1999" give "Song (Band, 1999)"; year alone gives "Song (1999)".
		if (hasArtist || hasAlbum || hasyear) {
			title = title + " (";

			if (hasArtist) {
				title += artist;

				if (hasAlbum) {
					title += ", " + album;
				}
				if (hasyear) {
					title += ", " + year;
				}
			} else {
				if (hasAlbum) {
					title += album;

					if (hasyear) {
						title += ", " + year;
					}
				} else {
					if (hasyear) {
						title += year;
					}
				}
			}

			title += ")";
		}

		// For a remote item the uri follows the title after one space. A local item shows only the
		// title text.
		if (!item.isRemote()) {
			msg = title;
		} else {
			if (title.length() > 0) {
				msg = title + " " + item.uri;
			} else {
				msg = item.uri;
			}
		}

		return getString(R.string.listening_to, msg);
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing a maximum age.
	 * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver. onCreate passes 0 when restoring a track-info state and one day
	 * otherwise.
	 */
	private void loadPlaylist(long ageMillis) {
		Intent intent = new Intent("com.talvano.mp3couveryamaulanaoffline.Audio323864.PlaylistManager.action.LOAD", null, this, Audio323864_PlaylistManager.class);
		intent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_NAME);
		intent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
		startService(intent);
	}

	/**
	 * Final step of every track-info lookup. It clears the pending lookup, then fills the dialog
	 * fields and shows the dialog on the UI thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingItem = null;

		if (handler == null) {
			return;
		}

		// The dialog calls run inside a posted runnable, so they happen on the handler's thread
		// and after the dialog callback currently running.
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);

				String shoutCast;

				// StreamInfo.none() is compared by identity, so both it and null lead to
				// title-only info.
				if (info != null && info != StreamInfo.none()) {
					// The platform line separator stacks the item title, a blank line and the
					// stream's own title. Item "Radio" with stream title "Song" gives "Radio", an
					// empty line, then "Song".
					String lineSeparator = System.getProperty("line.separator");

					trackInfoTitle = info.getTitle();
					if (trackInfoTitle.length() > 0) {
						trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfoTitle;
					} else {
						trackInfoTitle = item.title;
					}

					// info.online chooses the online or offline status line. Listener counts and
					// bitrate follow, one per line.
					shoutCast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
							getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
							getString(R.string.metadata_bitrate, info.bitrate);
				} else {
					trackInfoTitle = item.title;
					shoutCast = "";
				}

				trackInfoShoutcast = shoutCast;
				// Artist, album and year are blank on this path, so onPrepareDialog hides those
				// sections.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isNewStreamUrl(item.uri);
			}
		});
	}

	/**
	 * Entry points of the track-info helpers Audio323864MetadataListener, TrackInfoListener and
	 * ShowInfoRunnable, which pass this screen as owner.
	 */
	static void onStreamInfoLoaded(Audio323864 owner, AudioItem item, StreamInfo info) {
		owner.showTrackInfo(item, info);
	}

	// The pending lookup is cleared, as showTrackInfo does first.
	static void resetTrackState(Audio323864 owner) {
		owner.trackInfoTask = null;
		owner.pendingItem = null;
	}

	// The scroll starts at the top, as in showTrackInfo.
	static void refreshTrackView(Audio323864 owner) {
		owner.trackInfoScrollY = 0;
	}

	/**
	 * Returns early when the shuffle indicator is absent, for example when the controls stub did
	 * not inflate.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button == null) {
			return;
		}

		switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;

			// SHUFFLE only changes the tint and keeps the current drawable. The other cases reset
			// the drawable to the shuffle icon.
			case SHUFFLE:
				button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
	 * stores the mode and shows msg if one is given. Choosing SHUFFLE reshuffles the local
	 * playlist.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}

		Playlist playlist = null;

		if (audioService != null) {
			playlist = audioService.getPlaylist();
		}

		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is shuffled only when there is no local playlist or its
				// items differ from the local playlist's, so a shared instance or an equal list is
				// not shuffled a second time.
				if (currentPlaylist != null ? (!playlist.hasSameItems(currentPlaylist)) : true) {
					playlist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// commit writes synchronously, so the next getShuffleMode reads the new value.
		SharedPreferences sharedPreferences = getSharedPreferences("com.talvano.mp3couveryamaulanaoffline.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREF_SHUFFLE, mode.name());
				editor.commit();
			}
		}

		// The option-menu path passes null and changes the mode without a toast. The indicator
		// click passes a message.
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Returns early when the repeat indicator is absent. ONE_TRACK is the only mode drawn with the
	 * repeat-one icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button == null) {
			return;
		}

		switch (mode) {
			case OFF:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				// The next setColorFilter replaces this filter, so ALL_TRACKS ends up tinted with
				// primaryColor.
				button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * The service takes the mode through its setter, while the local playlist's field is assigned
	 * directly. Both are updated so that either playlist, once handed to the service, repeats the
	 * same way.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences sharedPreferences = getSharedPreferences("com.talvano.mp3couveryamaulanaoffline.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT, mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * The same listener is attached to both buttons, so callers switch on the button id.
	 * Dismissing with back or a touch outside reaches cancelListener instead.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The pause button is shown only when the service is playing this screen's playlist. Playing
	 * another playlist counts as not playing here, so exactly one of the two buttons is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the url is non-empty, and a file exists at the
	 * path the cache service gives for that url. CacheSyncTask uses it to verify downloaded flags.
	 */
	private boolean isCachedFile(String url) {
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Empty or null messages are dropped without creating the toast.
	 */
	private void showToast(String msg) {
		if (msg == null || msg.length() <= 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(msg);
			toast.show();
		}
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio323864_activity_title);
	}

	@Override
	protected final boolean isFeatureEnabled() {
		return interstitialHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A color of -1 keeps the current controls background. The toolbar text color goes to the
	 * one-argument overload, which recomputes every icon tint.
	 */
	@Override
	protected final void applyColors(int color, int actionBarTextColor) {
		if (color != -1) {
			controlsColor = color;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsColor);
			}
		}

		applyColors(actionBarTextColor);
	}

	/**
	 * Binds both services and registers the three receivers. Each step is guarded, so a second
	 * onStart without onStop does not bind or register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent playIntent = new Intent("com.talvano.mp3couveryamaulanaoffline.audio.action.START", null, this, AudioService.class);
			// Player type 0 is sent to the service with the binding intent.
			playIntent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.talvano.mp3couveryamaulanaoffline.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Matches the service's state, now-playing text, position, track and error broadcasts.
			// A filter must list every category an intent carries, so adding the default category
			// also admits broadcasts that carry it.
			IntentFilter playerIntentFilter = new IntentFilter("com.talvano.mp3couveryamaulanaoffline.broadcast.STATE_CHANGED");
			playerIntentFilter.addAction("com.talvano.mp3couveryamaulanaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerIntentFilter.addAction("com.talvano.mp3couveryamaulanaoffline.broadcast.POSITION_CHANGED");
			playerIntentFilter.addAction("com.talvano.mp3couveryamaulanaoffline.broadcast.TRACK_CHANGED");
			playerIntentFilter.addAction("com.talvano.mp3couveryamaulanaoffline.broadcast.ERROR");

			playerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, playerIntentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			// Ringtone results from SetRingtoneService arrive here after setAsRingtone starts that
			// service.
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.talvano.mp3couveryamaulanaoffline.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.talvano.mp3couveryamaulanaoffline.SetRingtoneService.ERROR");

			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}

		if (playlistReceiver == null) {
			// The load, not-loaded, saved, expanded and error results of the playlist manager all
			// go to PlaylistManagerReceiver.
			IntentFilter playlistIntentFilter = new IntentFilter("com.talvano.mp3couveryamaulanaoffline.Audio323864.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.talvano.mp3couveryamaulanaoffline.Audio323864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.talvano.mp3couveryamaulanaoffline.Audio323864.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.talvano.mp3couveryamaulanaoffline.Audio323864.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.talvano.mp3couveryamaulanaoffline.Audio323864.PlaylistManager.broadcast.ERROR");

			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}

		// With no service yet, this disables the seek bar and shows the play button.
		updateSeekBar();
	}

	/**
	 * Undoes onStart. It saves an expandable playlist, cancels the sync task, unbinds both
	 * services, unregisters all receivers and drops the cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// The save is skipped while the manager is already saving, so two SAVE requests for the
		// same file are not queued.
		if (playlistExpandable && !Audio323864_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			// Resetting bindRequested lets the next onStart bind again.
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// updateSeekBar sets the title only while titleView is null. Clearing it here makes the
		// next connection write the now-playing text again.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Sets up the controls and the list, restores the track-info and refresh state, then builds or
	 * requests the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupToolbar(R.string.Audio323864_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID, the inflated controls keep the id from their own
			// layout. applyColors finds them by that id.
			stub.setInflatedId(View.NO_ID);
			// A null from inflate hides the stub so no empty controls area is left.
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recycler = (RecyclerView) findViewById(R.id.recycler);
		// The list's size does not depend on its content, so the RecyclerView can skip
		// re-measuring itself when rows change.
		recycler.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppUtils.getAppNameId(this);
		}

		boolean restored = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// restored is true when the info dialog was open or a lookup was pending. It makes the
			// playlist load below use a maximum age of 0.
			restored = showingTrackInfo;

			lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restored = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitle(statusText);
			}
			// These three flags are restored so the refresh spinner and the refresh menu item come
			// back in the state they were in.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		initialSync = (savedInstanceState == null);

		// When the manager is not already loading, an expandable playlist is requested in the
		// background. A plain playlist is built at once from the resource arrays.
		if (!Audio323864_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio323864_track_types, R.array.Audio323864_track_files);
			if (playlistExpandable) {
				boolean force = showingTrackInfo || restored;
				refreshNeeded = true;
				loadPlaylist(force ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The folder is joined with item urls to form asset paths, as onPrepareDialog
				// does.
				expander.folder = "Audio323864/playlist_804393_622418_323864";
				Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio323864_track_files, R.array.Audio323864_track_titles, R.array.Audio323864_track_descriptions, R.array.Audio323864_track_types);
				loaded.source = Playlist.Source.AUTOMATIC;
				// The new playlist starts with the stored shuffle and repeat modes.
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.className = getClass().getName();
				currentPlaylist = loaded.build();

				// Attaches the adapter and restores the scroll position. With the service already
				// bound it may also make the first play request.
				refreshList();
			}
		} else {
			// On a fresh create the flags are computed again. After a restore they already came
			// from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio323864_track_types, R.array.Audio323864_track_files);
				refreshNeeded = playlistExpandable;
			}

			// If the manager is still expanding, the spinner is shown again, or deferred until the
			// menu exists.
			if (Audio323864_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyColors(int) derive its colors from the toolbar theme.
		applyColors(-1);
	}

	/**
	 * A private overload taking String, separate from Activity.setTitle(CharSequence). Calls with
	 * a String argument resolve here. It writes the track-title label and records the text in
	 * statusText for restore.
	 */
	private void setTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * The label is found on first use and then cached.
	 */
	private void setTimeCurrent(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTimeTotal(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	/**
	 * Returns false for null, and true when the url differs from the last one stored in
	 * lastBadStreamUrl.
	 */
	private boolean isNewStreamUrl(String url) {
		return url != null ? (!url.equals(lastBadStreamUrl)) : false;
	}

	/**
	 * volatile, so a write on one thread is seen by reads on another. The field is saved and
	 * restored with the instance state.
	 */
	volatile String lastBadStreamUrl;

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		LayoutInflater inflater;
		Dialog dialog;
		View layout;

		switch (id) {
			case DIALOG_TRACK_INFO:
				inflater = LayoutInflater.from(this);
				layout = inflater.inflate(R.layout.audio_track_info, null);

				// The inflated layout is kept so that onPrepareDialog and onSaveInstanceState can
				// reach its views.
				trackInfoView = layout;

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(layout)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both OK and cancel clear the flag, so a closed dialog is not
								// shown again after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				return dialog;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog gettingdialog = new ProgressDialog(this);
				gettingdialog.setMessage(getString(R.string.getting_track_info));
				gettingdialog.setIndeterminate(true);
				gettingdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops a running lookup and forgets the
						// item. With no task running, the dialog is simply dismissed.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				return gettingdialog;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * The group id chooses the action and the item id is the playlist position. Unknown groups go
	 * to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();

		// An item id of -1 carries no position and is passed on unchanged.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();

		switch (groupId) {
			// Records the item and shows the progress dialog. onPrepareDialog starts the actual
			// lookup for pendingItem.
			case CONTEXT_MENU_TRACK_INFO:
				if (currentPlaylist != null) {
					AudioItem infoItem = currentPlaylist.getItem(itemId);
					if (infoItem != null) {
						infoItem.streamType.isLiveStream();
						pendingItem = infoItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			// Groups 1 to 3 first need permission to write system settings. Without it the user is
			// sent to the settings screen, and onActivityResult continues with the storage check
			// before setAsRingtone.
			case 1:
				if (showRingtoneMenu) {
					if (canWriteSettings()) {
						checkRingtonePermission(RINGTONE_PERMISSION_REQUEST, itemId);
					} else {
						checkSettingsPermission(RINGTONE_PERMISSION_REQUEST, itemId);
					}
					return true;
				}
				break;

			case 2:
				if (showNotificationMenu) {
					if (canWriteSettings()) {
						checkRingtonePermission(NOTIFICATION_PERMISSION_REQUEST, itemId);
					} else {
						checkSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, itemId);
					}
					return true;
				}
				break;

			case 3:
				if (showAlarmMenu) {
					if (canWriteSettings()) {
						checkRingtonePermission(ALARM_PERMISSION_REQUEST, itemId);
					} else {
						checkSettingsPermission(ALARM_PERMISSION_REQUEST, itemId);
					}
					return true;
				}
				break;

			case 4:
				if (showShareMenu) {
					Intent sendIntent = null;
					if (currentPlaylist != null) {
						AudioItem selectedItem = currentPlaylist.getItem(itemId);
						if (selectedItem != null) {
							String msg = formatNowPlayingText(selectedItem);
							// If the text is empty, the app name is used as the fallback argument.
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
						return true;
					}
				}
				break;

			// Only cacheable items that are not live streams are downloaded. With the cache
			// service bound it is called directly; otherwise a DOWNLOAD intent with autoplay true
			// starts the service.
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (currentPlaylist != null) {
					AudioItem downloadItem = currentPlaylist.getItem(itemId);
					if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.streamType.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(downloadItem.uri, false, true);
						} else {
							Intent intent = new Intent("com.talvano.mp3couveryamaulanaoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.FROM_URI", downloadItem.uri);
							intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.AUTOPLAY", true);
							startService(intent);
						}

						getEventName();
						getString(R.string.Audio323864_activity_title);
					}
				}
				break;

			// Same as download-and-play, but with autoplay false on both paths.
			case CONTEXT_MENU_DOWNLOAD:
				if (currentPlaylist != null) {
					AudioItem downloadItem = currentPlaylist.getItem(itemId);
					if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.streamType.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(downloadItem.uri, false, false);
						} else {
							Intent intent = new Intent("com.talvano.mp3couveryamaulanaoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.FROM_URI", downloadItem.uri);
							intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			// Cancelling needs a bound cache service, since no intent path exists for it here.
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (currentPlaylist != null && cacheService != null) {
					AudioItem cachedItem = currentPlaylist.getItem(itemId);
					if (cachedItem != null) {
						cacheService.cancelDownload(cachedItem.uri);
					}
				}
				break;

			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_PLAY_AGAIN:
				showPlaylist(itemId);

				getEventName();
				getString(R.string.Audio323864_activity_title);
				break;

			// Pauses only when the service holds this screen's playlist and the row is its current
			// track. Other rows are ignored.
			case CONTEXT_MENU_PAUSE:
				if (audioService != null && currentPlaylist != null && currentPlaylist.isSame(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
					audioService.playIndex = 0;
					audioService.setAutoplay(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case CONTEXT_MENU_STOP:
				if (audioService != null && currentPlaylist != null && currentPlaylist.isSame(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
					audioService.playIndex = 0;
					audioService.setAutoplay(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// For the current track of this playlist in the service, the player seeks to 0 and the
			// stored progress is reset. For any other row only the stored progress is reset, which
			// needs a bound cache service.
			case CONTEXT_MENU_RESTART:
				if (audioService != null && currentPlaylist != null) {
					boolean consumed = false;

					if (currentPlaylist.isSame(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
						audioService.playIndex = 0;
						audioService.setAutoplay(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setProgress(currentPlaylist.getUri(itemId), 0);
						}
						consumed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(currentPlaylist.getUri(itemId), 0);
						consumed = true;
					}

					// Rows are redrawn only when something was reset, so the progress shown drops
					// to the start.
					if (consumed) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case CONTEXT_MENU_DELETE:
				if (currentPlaylist != null) {
					AudioItem pendingDeleteItem = currentPlaylist.getItem(itemId);
					if (pendingDeleteItem != null) {
						if (cacheService != null) {
							// With the cache service bound, the item is deleted directly.
							// Otherwise a DELETE intent carrying its uri starts the service.
							cacheService.deleteItem(pendingDeleteItem.uri);
						} else {
							Intent intent = new Intent("com.talvano.mp3couveryamaulanaoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.FROM_URI", pendingDeleteItem.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group reports the item as consumed, including cases whose conditions
		// failed and did nothing.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the action bar with its icon, or removed entirely.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for playlists that can be refreshed. A spinner requested
		// before the menu existed is started now that the item is known.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
    protected void onDestroy() {
    	// A running lookup is cancelled and the pending item dropped. The service reference is
    	// cleared so no later callback uses it.
    	super.onDestroy();

        if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;
    }

    /**
     * Applies the playlist manager's results to the screen. Loaded and expanded playlists replace
     * currentPlaylist, take the stored modes, and are synced into the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) {
				return;
			}

			switch (action) {
				case "com.talvano.mp3couveryamaulanaoffline.Audio323864.PlaylistManager.broadcast.PLAYLIST_LOADED":
					// Decided before currentPlaylist is replaced. It is false without a service,
					// and true when the service holds no playlist or one that isSame as the old
					// current playlist. The new playlist then replaces it in the service.
					boolean handToService = (audioService != null ? audioService.getPlaylist() != null ? audioService.getPlaylist().isSame(currentPlaylist) : true : false);

					// The stored modes win over whatever the loaded playlist carried.
					Playlist.RepeatMode repeatMode = getRepeatMode();
					Playlist.ShuffleMode shuffleMode = getShuffleMode();

					Playlist playlist = Audio323864_PlaylistManager.getCurrentPlaylist();
					if (playlist != null) {
						currentPlaylist = playlist;
						currentPlaylist.repeatMode = repeatMode;
						currentPlaylist.shuffleMode = shuffleMode;

						// Carries the service's current index and state into the new playlist
						// before the rows are drawn.
						syncPlaylist(currentPlaylist);

						refreshList();

						updateShuffleIndicator(getShuffleMode());
						updateRepeatIndicator(getRepeatMode());

						// The loaded playlist is written back through the manager.
						savePlaylist();

						if (handToService) {
							audioService.setPlaylist(currentPlaylist);
							audioService.playIndex = 0;
						}

						updateSeekBar();

						// A paused player of this playlist restarts the blinking time label.
						if (audioService != null && isPlayingCurrentPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
					break;

				case "com.talvano.mp3couveryamaulanaoffline.Audio323864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED":
					// Nothing usable was stored, so the playlist is rebuilt from the resource
					// arrays.
					expandPlaylist();
					break;

				case "com.talvano.mp3couveryamaulanaoffline.Audio323864.PlaylistManager.broadcast.ERROR":
					String msg = intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.STATUS");
					if (msg == null) {
						break;
					}
					// valueOf throws on a name that is not a PlaylistStatus constant. Only an
					// expansion error stops the spinner; load and save errors are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(msg);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
					break;

				case "com.talvano.mp3couveryamaulanaoffline.Audio323864.PlaylistManager.broadcast.PLAYLIST_SAVED":
					break;

				// Same handling as PLAYLIST_LOADED without the save, since expandPlaylist asks the
				// manager to save after expanding. The spinner stops even when no playlist came
				// back.
				case "com.talvano.mp3couveryamaulanaoffline.Audio323864.PlaylistManager.broadcast.PLAYLIST_EXPANDED":
					handToService = (audioService != null ? audioService.getPlaylist() != null ? audioService.getPlaylist().isSame(currentPlaylist) : true : false);

					repeatMode = getRepeatMode();
					shuffleMode = getShuffleMode();

					playlist = Audio323864_PlaylistManager.getCurrentPlaylist();
					if (playlist != null) {
						currentPlaylist = playlist;
						currentPlaylist.repeatMode = repeatMode;
						currentPlaylist.shuffleMode = shuffleMode;

						syncPlaylist(currentPlaylist);

						refreshList();

						updateShuffleIndicator(getShuffleMode());
						updateRepeatIndicator(getRepeatMode());

						if (handToService) {
							audioService.setPlaylist(currentPlaylist);
							audioService.playIndex = 0;
						}
					}

					stopRefreshAnimation();
					break;
			}
		}
	}

    /**
     * Applies player broadcasts to the controls. Every broadcast is ignored unless the service is
     * playing this screen's playlist, so another playlist's player cannot move this seek bar or
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String msg = null;

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if (action == null) {
				return;
			}

			switch (action) {
				case "com.talvano.mp3couveryamaulanaoffline.broadcast.STATE_CHANGED":
					msg = intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.extra.STATE");
					intent.getIntExtra("com.talvano.mp3couveryamaulanaoffline.extra.PLAYER_TYPE", 0);
					// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(msg);

					switch (state) {
						// Stopped resets the seek bar, time and buttons and shows the time label
						// steadily. The title is blanked unless it already shows no_track or was
						// never set.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setTimeCurrent("0:00");

							updatePlayPauseButtons(false);

							if (blinker != null) {
								if (timeCurrentView != null) {
									blinker.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}

							if (statusText == null || statusText.equals(getString(R.string.no_track))) {
								// leave
							} else {
								setTitle("");
							}

							break;

						// Preparing shows the service's now-playing text and the pause button
						// before playback starts.
						case Preparing:
							if (audioService != null) {
								setTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);

							if (blinker != null) {
								if (timeCurrentView != null) {
									blinker.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setTimeCurrent("0:00");
							break;

						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);

							if (blinker != null) {
								if (timeCurrentView != null) {
									blinker.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}
							break;

						// Paused shows the play button and starts the blinking time label.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;

						default:
							break;
					}

					// Rows are redrawn after every state change so each row shows the new player
					// state.
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					break;

				case "com.talvano.mp3couveryamaulanaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED":
					msg = intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track. While stopped, a new text replaces the title
					// only when it shows no_track or was never set; otherwise the title is
					// blanked.
					if ((msg == null) || (msg.length() == 0)) {
						msg = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {
							// show text
						} else {
							msg = "";
						}
					}

					setTitle(msg);
					break;

				case "com.talvano.mp3couveryamaulanaoffline.broadcast.POSITION_CHANGED":
		            // Positions are applied only while a seek bar is cached. onStop clears it and
		            // updateSeekBar sets it again.
		            if (seekBar != null) {
		               int position = intent.getIntExtra("com.talvano.mp3couveryamaulanaoffline.extra.SEEK_POSITION", 0);
		               seekBar.setProgress(position);
		               setTimeCurrent(TimeFormat.format(position));
		            }
		            break;

				case "com.talvano.mp3couveryamaulanaoffline.broadcast.TRACK_CHANGED":
		            break;

				case "com.talvano.mp3couveryamaulanaoffline.broadcast.ERROR":
					msg = intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.extra.ERROR_MESSAGE");
					if (msg != null) {
						setTitle(msg);
					}
					break;
			}
		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * False when either the service or the local playlist is missing; otherwise isSame decides.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && currentPlaylist != null && currentPlaylist.isSame(audioService.getPlaylist());
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.talvano.mp3couveryamaulanaoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.talvano.mp3couveryamaulanaoffline.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onPause() {
		// Stores the list scroll position and the playlist's player state and current track before
		// the screen goes to the background.
		super.onPause();

		savePosition();
		retaining = false;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView tv;

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Nothing is filled when the dialog is not flagged as showing or its layout was
				// never inflated.
				if (!showingTrackInfo || trackInfoView == null) {
					// leave
				} else {
					tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout, when the text has
								// a height to scroll within.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
								        scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem item = pendingItem;

				// With no item there is nothing to look up. The progress dialog is removed in a
				// posted runnable instead of during its own preparation.
				if (item == null) {
					if (handler == null) {
						break;
					}

					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});

					break;
				}

				// A live stream whose url equals lastBadStreamUrl shows title-only info at once.
				// Any other live stream starts a MetadataTask, whose listener reports back through
				// showTrackInfo.
				if (item.streamType.isLiveStream()) {
					if (!isNewStreamUrl(item.uri)) {
						showTrackInfo(item, StreamInfo.none());
						break;
					}

					// pendingItem stays set while the task runs, so a recreation in the meantime
					// restarts the lookup.
					pendingItem = item;

					MetadataTask.Listener streamListener = new Audio323864MetadataListener(this, item);

					MetadataTask metadataTask = new MetadataTask(streamListener);
					trackInfoTask = metadataTask;
					metadataTask.execute(new String[]{item.uri});
					break;
				}

				pendingItem = item;

				TrackInfoListener fileListener = new Audio323864TrackInfoListener(this, item);

				// Asset items are opened through the AssetManager and read by an AssetInfoTask.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(fileListener);
					trackInfoTask = assetTask;
					try {
						String filename = item.uri;

						// The asset path is the playlist folder joined with the item url, for
						// example folder "a" and url "b.mp3" give "a/b.mp3". Without a folder, or
						// without a playlist yet (a dialog restored before it loads), the url alone
						// is used.
						String path = currentPlaylist != null ? currentPlaylist.folder : null;
						if (path != null && !"".equals(path)) {
							path = path + "/" + filename;
						} else {
							path = filename;
						}

						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					} catch (IOException e) {
					    e.printStackTrace();
					    trackInfoTask = null;
					    pendingItem = null;

					    if (handler != null) {
						    handler.post(new Audio323864ShowInfoRunnable(this, item));
					    }
					}
					break;
				}

				// Items that are neither live streams nor assets are passed by uri to a
				// FileInfoTask.
				FileInfoTask fileTask = new FileInfoTask(fileListener);
				trackInfoTask = fileTask;
				fileTask.execute(new String[]{item.uri});
				break;
		}
	}

	/**
	 * Checks the submenu entries that match the stored modes. Any shuffle mode other than
	 * SEQUENTIAL checks "on"; any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int selectedId;

		MenuItem shuffleOption = menu.findItem(R.id.shuffle_mode);
		if (shuffleOption != null) {
			SubMenu shuffleSubmenu = shuffleOption.getSubMenu();
			if (shuffleSubmenu != null) {
				switch (getShuffleMode()) {
				case SEQUENTIAL:
					selectedId = R.id.shuffle_mode_off;
					break;

				default:
					selectedId = R.id.shuffle_mode_on;
					break;
				}

				MenuItem selectedMenuItem = shuffleSubmenu.findItem(selectedId);
				if (selectedMenuItem != null) {
					selectedMenuItem.setChecked(true);
				}
			}
		}

		shuffleOption = menu.findItem(R.id.repeat_mode);
		if (shuffleOption != null) {
			SubMenu shuffleSubmenu = shuffleOption.getSubMenu();
			if (shuffleSubmenu != null) {
				switch (getRepeatMode()) {
				case ONE_TRACK:
					selectedId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					selectedId = R.id.repeat_mode_all;
					break;

				default:
					selectedId = R.id.repeat_mode_off;
					break;
				}

				MenuItem selectedMenuItem = shuffleSubmenu.findItem(selectedId);
				if (selectedMenuItem != null) {
					selectedMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Seeds the manager with an empty playlist carrying the folder, source, stored modes and class
	 * name. The manager then fills it from the four resource arrays and saves it afterwards. The
	 * result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.talvano.mp3couveryamaulanaoffline.Audio323864.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio323864_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio323864/playlist_804393_622418_323864";
		expander.source = Playlist.Source.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();

		Audio323864_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio323864_track_files);
		expandIntent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio323864_track_titles);
		expandIntent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio323864_track_descriptions);
		expandIntent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio323864_track_types);
		expandIntent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_NAME);
		expandIntent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		startRefreshAnimation();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		switch (item.getItemId()) {
		// Always shows the no-current-track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumed = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			consumed = true;
			break;

		// Consumed stays false, so after the mode change the item is still offered to the
		// superclass.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			consumed = false;
			break;

		case R.id.refresh:
			// The scroll position is saved first, so refreshList restores it once the expanded
			// playlist arrives.
			savePosition();
			expandPlaylist();
			consumed = true;

			getEventName();
			getString(R.string.Audio323864_activity_title);
			break;

		case R.id.share:
			String msg = "";
			// The service's now-playing text is preferred while it has a track loaded, with the
			// uri appended for remote items. Otherwise the local current item is used, and last
			// the app name.
			if (audioService != null && audioService.isTrackLoaded()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					msg = getString(R.string.listening_to, title);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += currentItem.uri;
				}
			} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
				AudioItem selectedItem = currentPlaylist.getCurrentItem();
				msg = formatNowPlayingText(selectedItem);
			}

			if (msg.length() == 0) {
				msg = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(sendIntent);
			consumed = true;
			break;

		case R.id.repeat_mode_off:
			// Repeat changes need a local playlist; without one the item goes to the superclass.
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			consumed = false;
			break;
		}

		if (consumed) {
			return true;
		}

		if (super.onOptionsItemSelected(item)) {
			return true;
		}

		return false;
	}

	private static final String LIST_INDEX_KEY = "listIndex";

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION). It also
	 * stores the playlist's player state and current index, in the activity's own preferences
	 * rather than the shared modes file.
	 */
	private void savePosition() {
		if (layoutManager == null) {
			return;
		}

		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION) {
			index = 0;
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(LIST_INDEX_KEY, index);

				if (currentPlaylist != null) {
					editor.putString("playerState", currentPlaylist.playerState.name());
					editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Marks the index as current and, when the adapter has an item there and the service exists,
	 * hands the playlist to the service with a play request for that index.
	 */
	private void showPlaylist(int index) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(index);
		}

		PlaylistAdapter byAdapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem selectedByAdapter = byAdapter != null ? (AudioItem) byAdapter.getItem(index) : null;
		if (selectedByAdapter != null) {
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.playIndex = 0;
				audioService.setAutoplay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.TRACK_INDEX", index);
				startService(intent);

				// Clearing the cached title view makes updateSeekBar write the new now-playing
				// text.
				titleView = null;

				// When not yet bound, the play intent is also used to bind, and onServiceConnected
				// then updates the seek bar.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onRestart() {
		// For expandable playlists, a playlist left EXPANDED is expanded again and a SAVED one is
		// loaded if less than a day old.
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio323864_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * refreshAnimating means "start the spinner when the menu item exists". It is true only when
	 * the item was missing, and false once the progress view is attached.
	 */
	private void startRefreshAnimation() {
		boolean provisionalRefreshAnimating;

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			provisionalRefreshAnimating = false;
		} else {
			provisionalRefreshAnimating = true;
		}

		refreshAnimating = provisionalRefreshAnimating;
	}

	/**
	 * Removes the progress view and clears the deferred request.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}

		refreshAnimating = false;
	}

	/**
	 * Moves the seek bar once a second. It reposts itself only while the service is playing, and
	 * stops when the service or the cached seek bar is gone.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar == null) {
				return;
			}

			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setTimeCurrent(TimeFormat.format(position));
			} else {
				// A position of -1 is handed to setProgress, which ProgressBar clamps to the bar's
				// range, while the label shows "0:00".
				seekBar.setProgress(position);
				setTimeCurrent("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Looks the seek bar up again on each call. It is disabled with the play button shown unless
	 * the service plays this screen's playlist.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService == null || !isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(false);
			updatePlayPauseButtons(false);
		} else {
			seekBar.setEnabled(true);

			if (audioService.isTrackLoaded()) {
				// The bar's range is the track duration, in the same units as getPosition, so
				// progress values map straight to positions.
				int duration = audioService.getDuration();
				seekBar.setMax(duration);

				if (titleView == null) {
					setTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormat.format(position));
				} else {
					seekBar.setProgress(0);
					setTimeCurrent("0:00");
				}

				duration = audioService.getDuration();
				// A duration of -1 shows "0:00" as the total.
				setTimeTotal(duration != -1 ? TimeFormat.format(duration) : "0:00");

				if (audioService.isPlaying()) {
					// Starts the once-a-second update loop of progressRunnable.
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Programmatic updates are ignored. A drag seeks only when the service plays
					// this playlist, but the label follows the drag while the service exists.
					if (!fromUser) {
						return;
					}

					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}

						setTimeCurrent(TimeFormat.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Records the pending request, then needs external-storage write permission. If it is missing,
	 * a rationale dialog or the system prompt follows, using the type as request code, and
	 * onRequestPermissionsResult finishes. If it is granted, the sound is set at once and the
	 * pending state is cleared.
	 */
	private void checkRingtonePermission(int type, int position) {
		pendingType = type;
		pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),

						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio323864.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingType = -1;
										pendingPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingPosition = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(Audio323864.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}

			return;
		}

		// A type that is not one of the three request codes sets nothing.
		switch (type) {
			case RINGTONE_PERMISSION_REQUEST:
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case NOTIFICATION_PERMISSION_REQUEST:
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case ALARM_PERMISSION_REQUEST:
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingType = -1;
		pendingPosition = -1;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case RINGTONE_PERMISSION_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case NOTIFICATION_PERMISSION_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case ALARM_PERMISSION_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * Before API 23 (M) writing system settings needs no runtime grant.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this);
	}

	/**
	 * A positive answer opens the system page that controls this package's settings permission.
	 * The pending request is kept until onActivityResult.
	 */
	private void checkSettingsPermission(int type, int position) {
		pendingType = type;
		pendingPosition = position;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),

				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.talvano.mp3couveryamaulanaoffline"));
							startActivityForResult(intent, SETTINGS_WRITE_REQUEST);
							return;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingPosition = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				}
		);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code of the settings page is not used; canWriteSettings is checked again
		// instead. If granted, the request continues to the storage check; if not, it is dropped.
		if (requestCode == SETTINGS_WRITE_REQUEST) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingPosition != -1) {
					checkRingtonePermission(pendingType, pendingPosition);
				}
			} else {
				pendingType = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as having telephony, so the ringtone option is not
		// hidden.
		return telephony == null ? true : telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the item is not a live stream, and, for ringtones only, the device has telephony. The item,
	 * the folder and the type then go to SetRingtoneService.
	 */
	private void setAsRingtone(int position, int type) {
		String extStorageState = Environment.getExternalStorageState();
		String mediaMountedState = Environment.MEDIA_MOUNTED;

		if (!mediaMountedState.equals(extStorageState)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (currentPlaylist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem selectedAudio = null;

		if (currentPlaylist.isValidIndex(position)) {
			selectedAudio = currentPlaylist.getItem(position);
		} else {
			selectedAudio = null;
		}

		if (selectedAudio == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (selectedAudio.streamType.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony()) {
			if (type == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
		}

		Intent intent = new Intent(Audio323864.this, SetRingtoneService.class);
		intent.putExtra("com.talvano.mp3couveryamaulanaoffline.SetRingtoneService.AUDIO_ITEM", selectedAudio);
		intent.putExtra("com.talvano.mp3couveryamaulanaoffline.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
		intent.putExtra("com.talvano.mp3couveryamaulanaoffline.SetRingtoneService.RINGTONE_TYPE", type);

		startService(intent);
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		int resId;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadStreamUrl);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the info dialog is showing.
		// Otherwise the last stored value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Saved so onCreate can bring back the refresh spinner and menu item.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Creates the adapter on first use, otherwise swaps in the current playlist, and restores the
	 * saved scroll index.
	 */
	private void refreshList() {
		if (recycler == null) {
			return;
		}

		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio323864));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(LIST_INDEX_KEY, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (initialSync && currentPlaylist != null && audioService != null) {
			boolean samePlaylist = currentPlaylist.isSame(audioService.getPlaylist());

			// Completes the first-start selection that onServiceConnected makes when it runs
			// first. Playback starts at index 0 when the player is stopped or is paused on another
			// playlist. A player busy with another playlist is left alone.
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				showPlaylist(0);
			}

			initialSync = false;
		}
	}

	/**
	 * Hands a new playlist to the service. When the service's playlist isSame as the new one, its
	 * current index is carried over, and the player state is copied in any case.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			if (!servicePlaylist.matches(currentPlaylist)) {
				if (!servicePlaylist.isSame(newPlaylist)) {
					// A service playing an unrelated playlist gives no index, but still receives
					// the new playlist below.
					return;
				}

				int current = servicePlaylist.getCurrentIndex();
				// If the service's index still points at its current item, that index is kept.
				// Otherwise the item is looked up in the new playlist, by object and then by uri.
				// If the item sat at 3 in the old list and sits at 5 in the new one, 5 is used.
				// Not found gives -1, which isValidIndex rejects.
				if ((current != -1) && (AudioItem.isSameItem(servicePlaylist.getItem(current), audioService.getCurrentItem()))) {
				} else {
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						current = newPlaylist.indexOf(item);
						if (current == -1) {
							current = newPlaylist.indexOfUri(item.uri);
						}
					} else {
						current = -1;
					}
				}

				if (newPlaylist.isValidIndex(current)) {
					newPlaylist.setCurrentIndex(current);
				}
			}

			// The status is copied even when no index is carried over, so the list rows show the
			// real player state. The service always receives the new playlist, with playIndex
			// reset to 0.
			newPlaylist.playerState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.playIndex = 0;
	}

	/**
	 * The manager's shared current playlist is set before the SAVE request starts, since the
	 * service saves that playlist rather than one sent in the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.talvano.mp3couveryamaulanaoffline.Audio323864.PlaylistManager.action.SAVE", null, this, Audio323864_PlaylistManager.class);

		intent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_NAME);
		Audio323864_PlaylistManager.setCurrentPlaylist(currentPlaylist);

		startService(intent);
	}

	/**
	 * Reads the stored name with OFF as the default; valueOf throws for a name that is not a
	 * RepeatMode constant. The fallback chain through the playlist and the service is reached only
	 * when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getSharedPreferences("com.talvano.mp3couveryamaulanaoffline.AudioActivity", Context.MODE_PRIVATE);
		Playlist.RepeatMode mode = null;

		if (prefs != null) {
			String val = prefs.getString(PREF_REPEAT, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(val);
		}

		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same rules as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getSharedPreferences("com.talvano.mp3couveryamaulanaoffline.AudioActivity", Context.MODE_PRIVATE);
		Playlist.ShuffleMode mode = null;

		if (prefs != null) {
			String val = prefs.getString(PREF_SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(val);
		}

		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * With -1 the primary color is the contrast color of the toolbar theme's background; otherwise
	 * the given color is used. The secondary color is a muted blend of that background and the
	 * primary color. With no toolbar theme, both keep the primary color.
	 */
	private void applyColors(int toolbarTextColor) {
		if (toolbarTextColor == -1) {
			int toolbar = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbar != 0) {
				int backgroundColor = ThemeUtils.getThemeColor(this, toolbar);
				toolbarTextColor = ThemeUtils.getContrastColor(backgroundColor);

				primaryColor = toolbarTextColor;
			}
		} else {
			primaryColor = toolbarTextColor;
		}

		secondaryColor = primaryColor;

		int toolbar = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbar != 0) {
			int backgroundColor = ThemeUtils.getThemeColor(this, toolbar);
			secondaryColor = ThemeUtils.getMutedColor(backgroundColor, primaryColor);
		}

		ImageView iv;

		iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv;

		tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}

		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(primaryColor);
		}
	}

	// Brings the cache entries of the playlist in line with the player state
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the playlist and both services through
		 * it.
		 */
		Audio323864 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist playlist = activity.currentPlaylist;
			boolean changed = false;

			// Nothing is checked without a playlist and a bound cache service; the result is then
			// false.
			if (playlist != null && activity.cacheService != null) {
				final boolean cacheEnabled = CachePreferences.isCacheEnabled();
				final boolean queueDownloads = CachePreferences.isQueueEnabled();

				if (activity.audioService != null) {
					boolean currentlySelected = activity.currentPlaylist.isSame(activity.audioService.getPlaylist());
					// When the service plays another playlist, no row counts as currently playing
					// and every playing or streaming status is reset below.
					AudioItem serviceItem = currentlySelected ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.currentPlaylist.size();
					// Cancellation is checked before each item, so onStop's cancel ends the loop
					// early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}

						String url = item.uri;
						boolean currentlyPlaying = item.isSameAs(serviceItem);

						if (activity.cacheService.hasItem(url)) {
							CacheItem ci = activity.cacheService.getItem(url);
							// The downloaded flag stays set only when the cache is enabled and
							// the file exists at the cache path. In every other case it is
							// cleared.
							if (ci.downloaded && !(cacheEnabled && activity.isCachedFile(url))) {
								activity.cacheService.setDownloaded(url, false);
								changed = true;
							}

							CacheItem.CacheItemStatus status = ci.status;

							// With queued downloads enabled, queued cacheable non-live items are
							// downloaded now, without autoplay.
							if (queueDownloads && status == CacheItem.CacheItemStatus.QUEUED) {
								if (item.isCacheable() && !item.streamType.isLiveStream()) {
									activity.cacheService.download(item.uri, false, false);
								}
							} else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
									&& (!currentlySelected || !currentlyPlaying)) {
								activity.cacheService.setStatus(url, CacheItem.CacheItemStatus.STOPPED);
								changed = true;
							}
						}

						// The row the service is on gets STREAMING, PLAYING or PAUSED from the
						// service's state. A stopped service leaves its status as it is.
						if (currentlySelected && currentlyPlaying) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(url, CacheItem.CacheItemStatus.STREAMING);
								} else {
									activity.cacheService.setStatus(url, CacheItem.CacheItemStatus.PLAYING);
								}

								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(url, CacheItem.CacheItemStatus.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without the player service only the downloaded flags are verified.
					int size = activity.currentPlaylist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}

						String url = item.uri;
						if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).downloaded
								&& !(cacheEnabled && activity.isCachedFile(url))) {
							activity.cacheService.setDownloaded(url, false);
							changed = true;
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result) {
			// Rows are redrawn only when the task was not cancelled and some cache entry changed.
			Boolean changed = (Boolean) result;
			if (isCancelled()) {
				// leave
			} else if (!changed) {
				// leave
			} else if (activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();

		switch (id) {
		case R.id.play:
			// Play hands the playlist to the service and starts its current index, or index 0 when
			// there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.playIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, Audio323864.this, audioService.getClass());
				intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
				intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.PLAYER_TYPE", 0);
				startService(intent);

                getEventName();
                getString(R.string.Audio323864_activity_title);
			}
			break;

		case R.id.pause:
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, Audio323864.this, audioService.getClass()));
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, Audio323864.this, audioService.getClass()));
			}
			break;

		case R.id.prev:
			// With this playlist in the player, previous and next go to the service. Otherwise
			// only the local selection moves and the rows are redrawn.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (currentPlaylist != null) {
					currentPlaylist.previous();

					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;

		case R.id.next:
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (currentPlaylist != null) {
					currentPlaylist.advance(Playlist.AdvanceType.MANUAL);

					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;

		case R.id.indicator_shuffle:
			Playlist.ShuffleMode shuffleMode = getShuffleMode();

			// Toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;

		case R.id.indicator_repeat:
			Playlist.RepeatMode repeatMode = getRepeatMode();

			// Each tap moves on one step in the cycle OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}

			break;
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
		// Items are added only for a valid position. Each takes the position as its item id, which
		// onContextItemSelected reads back. The track-info entry needs a non-null item; the
		// ringtone entry needs telephony.
		if (currentPlaylist != null) {
			if (currentPlaylist.isValidIndex(position)) {
				AudioItem playlistItem = currentPlaylist.getItem(position);
				if (playlistItem != null) {
					menu.setHeaderTitle(playlistItem.title);
					menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (showRingtoneMenu && hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}

				if (showNotificationMenu) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}

				if (showAlarmMenu) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (showShareMenu) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		showPlaylist(position);

		getEventName();
		getString(R.string.Audio323864_activity_title);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public final void reloadAds() {
		super.reloadAds();
		// Shows the banner again in the same layout that onCreate uses.
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
}
