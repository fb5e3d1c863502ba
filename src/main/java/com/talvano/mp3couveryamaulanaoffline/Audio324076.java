/*
 * Runs the playlist screen of an audio player: a RecyclerView of tracks, a bar of transport
 * controls (play, pause, previous, next, shuffle, repeat) and a seek bar. Playback happens in the
 * bound AudioService and caching in the bound AudioCacheService. The playlist is either built at
 * once from resource arrays or loaded and expanded by Audio324076_PlaylistManager, whose
 * broadcasts hand it over through PlaylistManagerReceiver. The activity's playlist field, the
 * service's playlist and the shuffle and repeat names kept in shared preferences are the shared
 * state that every control reads. onStart binds both services and registers the receivers, and
 * onStop undoes each of these. Context-menu actions lead either to permission steps that end in
 * SetRingtoneService or to a track-info dialog filled by a background lookup.
 */
package com.talvano.mp3couveryamaulanaoffline;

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
 * Passes itself to PlaylistAdapter three times, as context, context-menu listener and item-click
 * listener, so row taps reach onItemClick and long presses reach onCreateItemContextMenu.
 */
public class Audio324076 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Static, so one helper serves every instance of the activity; isFeatureEnabled asks it with
     * the key "none".
     */
    private static AndromoActivity.InterstitialHelper interstitialHelper = new AndromoActivity.InterstitialHelper();
    /**
     * Set only by applyColors when it receives a background other than -1, and then painted on the
     * controls bar.
     */
    private int controlsColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It goes into the
     * saved bundle as "StatusText", and the receiver compares it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy; unbinding in onStop leaves it in
     * place, which is why playTrack can still find it and re-bind.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Filled when the cache connection opens; every use checks it for null, and some context
     * actions fall back to sending an intent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop, so a sync never reports back to a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track-info dialog, inflated by onCreateDialog(2); onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. It is saved with the bundle and applied by a posted
     * scrollTo, because a scroll set before layout would be lost.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status (online or offline, listener counts, bitrate) built by
     * showTrackInfo; empty for files and assets, which hides its section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up while dialog 3 shows. It is saved as "GettingTrackInfo",
     * so after recreation onPrepareDialog starts the lookup again.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, or null. Cancelling dialog 3 and onDestroy cancel it; showTrackInfo
     * clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URI compared by isDifferentFromLastBad. A live item whose URI equals it is shown with
     * StreamInfo.none() and no metadata request. Declared volatile and saved with the bundle.
     */
    volatile String lastBadStreamUrl;
    /**
     * True when the resource arrays describe a playlist that the manager must expand; it gates
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate got no bundle. Whichever of refreshPlaylistView and
     * onServiceConnected first has both a playlist and a service clears it.
     */
    private boolean initialLoad;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, present only while refreshNeeded holds; the spinner
     * helpers swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spin was asked for while there was no menu item yet; onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean progressSpinning;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * True from showTrackInfo until the dialog's OK or cancel; saved, so a recreated activity
     * reopens the dialog with its restored text.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheHolder cacheObserver;
    /**
     * Looked up again on each updatePlaybackUi call and set to null in onStop, so it never points
     * into a stale layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set to null in playTrack and onStop; updatePlaybackUi then takes the title from the
     * service's now-playing text.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the name resource id has not been looked up; onCreate resolves it once and the
     * share actions use it as a fallback title.
     */
    int appNameId = -1;
    /**
     * Menu type (1 ringtone, 2 notification, 3 alarm) waiting for a permission, or -1. It and the
     * index below outlive the system permission screen and are reset to -1 on every refusal,
     * cancel or finish.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist row waiting for the pending ringtone action, or -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use and then reused by showToast, which only swaps its text.
     */
    private Toast toast = null;
    /**
     * Start value only; applyAccentColor in onCreate replaces it when the toolbar theme attribute
     * resolves.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound reflects a live connection; serviceBindRequested stops onStart and playTrack
     * from binding twice before the callback arrives. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Feature switches for the context menu and the share action; each is checked both when the
     * menu is built and when an item is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Phase of the blink: false means the next tick hides the current-time label, true means it
     * shows it.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the activity's thread, so runnables posted to it (dialog changes, fallback
     * lookups) run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Playback connection. On connect it shares a playlist with the service, starts the first
     * track on a fresh launch and refreshes the controls.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Works only for an in-process binder: it is cast to ServiceBinder and the service is
            // read from its reference.
            Audio324076.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio324076.this.serviceBound = true;
            // Controls are drawn first from the service's own state; the playlist sharing below
            // may then change which list counts as current.
            Audio324076.this.updatePlaybackUi();
            // A service that is already paused makes the time label blink at once, as the Paused
            // broadcast would.
            if (Audio324076.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio324076.this.startBlinking();
            }
            if (Audio324076.this.playlist != null && Audio324076.this.audioService != null) {
                Playlist serviceplaylist = Audio324076.this.audioService.getPlaylist();
                // When the service holds a non-empty list with the same tracks, the activity
                // adopts that very object, so current index and player state are shared; a service
                // list of other tracks is left alone. A missing or empty service list is replaced
                // by ours.
                if (serviceplaylist != null && serviceplaylist.size() != 0) {
                    if (Audio324076.this.playlist.isSame(serviceplaylist)) {
                        Audio324076.this.playlist = serviceplaylist;
                        // Every hand-over of a playlist to the service resets playIndex to 0 and
                        // turns autoplay off, so the new list does not start by itself.
                        Audio324076.this.audioService.playIndex = 0;
                        Audio324076.this.audioService.setAutoplay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio324076.this.recyclerView.getAdapter();
                        // The adapter may not exist yet if the playlist view has not been built;
                        // in that case refreshPlaylistView later binds the adapter to
                        // this.playlist, which is already the adopted object.
                        if (adapter != null) adapter.setPlaylist(serviceplaylist);
                    }
                } else {
                    Audio324076.this.audioService.setPlaylist(Audio324076.this.playlist);
                    Audio324076.this.audioService.playIndex = 0;
                    Audio324076.this.audioService.setAutoplay(false);
                }

                // initialLoad is true only on a fresh launch. Whichever of this callback and
                // refreshPlaylistView first sees both playlist and service clears it, so track 0
                // is auto-started at most once, and not when the service already plays or pauses
                // these tracks.
                if (Audio324076.this.initialLoad) {
                    AudioService service = Audio324076.this.audioService;
                    if (service.isStopped() || !Audio324076.this.playlist.isSame(service.getPlaylist())) {
                        Audio324076.this.playTrack(0);
                    }
                    Audio324076.this.initialLoad = false;
                }
            }

            // Indicators follow the modes stored in preferences, not the service's list.
            Audio324076.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio324076.this.serviceBound = false;
        }
    };
    /**
     * Cache connection; on connect it points the service at this activity's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio324076.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio324076.this.cacheServiceBound = true;
            // The file name is fixed per activity, so each playlist screen keeps its own cache
            // entries.
            Audio324076.this.cacheService.loadCache("Audio324076_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio324076.this.cacheServiceBound = false;
            Audio324076.this.cacheObserver = null;
        }
    };

    // Toggles the current time label while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        // Runs on each BlinkController tick; with blinkVisible false the first tick hides the
        // label and the next one shows it again.
        @Override
        public final void run() {
            if (Audio324076.this.currentTimeView != null) {
                if (blinkVisible) Audio324076.this.currentTimeView.setVisibility(View.VISIBLE);
                else Audio324076.this.currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second for the position while it plays. It re-posts itself only
     * while isPlaying is true, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio324076.this.audioService != null) {
                if (Audio324076.this.seekBar != null) {
                    int position = Audio324076.this.audioService.getPosition();
                    // -1 means the service has no position to report; the label then shows 0:00.
                    if (position != -1) {
                        Audio324076.this.seekBar.setProgress(position);
                        Audio324076.this.setTimeCurrent(TimeFormat.format(position));
                    }
                    else {
                        Audio324076.this.seekBar.setProgress(position);
                        Audio324076.this.setTimeCurrent("0:00");
                    }
                    // Posted on the seek bar rather than the handler; the call returns false and
                    // posts nothing when the view is detached.
                    if (Audio324076.this.audioService.isPlaying())
                            Audio324076.this.seekBar.postDelayed(Audio324076.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for an item. Title "Song" with album "Best" and comment "live" gives "Song
     * (Best, live)"; with only the year y it gives "Song (y)"; with no album, year or comment it
     * stays "Song". A remote item gets a space and its URI appended. Without a title the URI alone
     * is used, with no parentheses. The result is always wrapped in the listening_to string, even
     * when the name is empty.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String songName = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String year = audioItem.year;
                String comment = audioItem.comment;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasComment = comment != null && comment.length() > 0;
                if (hasAlbum || hasYear || hasComment) {
                    String name = title + " (";
                    StringBuilder sb;
                    if (hasAlbum) {
                        name = name + album;
                        if (hasYear) {
                            name = name + ", " + year;
                        }
                        if (hasComment) {
                            sb = new StringBuilder();
                            name = sb.append(name).append(", ").append(comment).toString();
                        }
                    } else if (!hasYear) {
                        // Without album or year there is no earlier part, so the comment follows
                        // "(" with no comma.
                        if (hasComment) {
                            sb = new StringBuilder();
                            name = sb.append(name).append(comment).toString();
                        }
                    } else {
                        name = name + year;
                        if (hasComment) {
                            sb = new StringBuilder();
                            name = sb.append(name).append(", ").append(comment).toString();
                        }
                    }
                    title = name + ")";
                }
                // Remote items carry their URI so the shared text points to the stream.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                songName = title;
            } else {
                String link = audioItem.uri;
                if (link != null && link.length() > 0) {
                    songName = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, songName);
    }

    /**
     * Sends LOAD to the playlist manager; the outcome returns as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the second one makes the receiver call expandPlaylist. Callers pass
     * 86400000 ms (24 hours), or 0 while a track-info dialog is being restored.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.talvano.mp3couveryamaulanaoffline.Audio324076.PlaylistManager.action.LOAD", null, this, Audio324076_PlaylistManager.class);
        intent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILENAME", "Audio324076_playlist.json");
        intent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Final step of every lookup. It clears the task and the pending item first, so a saved bundle
     * no longer asks for a lookup, then posts the dialog work to the handler so it runs on the UI
     * thread whatever thread the callback came from.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the progress dialog before opening the info dialog.
                    Audio324076.this.removeDialog(3);
                    String shoutcast = "";
                    // none() is compared by identity; for a file, an asset or a stream without
                    // status, only the item title is shown.
                    if (streamInfo == null || streamInfo == StreamInfo.none()) {
                        Audio324076.this.trackInfoTitle = audioItem.title;
                    } else {
                        String property = System.getProperty("line.separator");
                        if (streamInfo.getTitle().length() > 0) {
                            // With stream data the item title, a blank line and the stream's
                            // current title are shown. For example "Radio", a blank line, then
                            // "Artist - Song".
                            Audio324076.this.trackInfoTitle = (audioItem.title + property) + property + streamInfo.getTitle();
                        } else {
                            Audio324076.this.trackInfoTitle = audioItem.title;
                        }
                        // Each status line ends with the platform line separator; the bitrate line
                        // is last and gets none.
                        shoutcast = (shoutcast + getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + property;
                        shoutcast = (shoutcast + getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))) + property;
                        shoutcast = (shoutcast + getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))) + property;
                        shoutcast = (shoutcast + getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))) + property;
                        shoutcast = shoutcast + getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
                    }
                    Audio324076.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied so stale values from an earlier item
                    // leave their sections hidden in onPrepareDialog.
                    Audio324076.this.trackInfoArtist = "";
                    Audio324076.this.trackInfoAlbum = "";
                    Audio324076.this.trackInfoYear = "";
                    Audio324076.this.trackInfoDescription = audioItem.description;
                    Audio324076.this.trackInfoScrollY = 0;
                    Audio324076.this.showingTrackInfo = true;
                    Audio324076.this.showDialog(2);
                    Audio324076.this.isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * Entry point of StreamInfoListener with the status MetadataTask read for a live stream.
     */
    static void onStreamInfoLoaded(Audio324076 owner, AudioItem audioItem, StreamInfo streamInfo) {
        owner.showTrackInfo(audioItem, streamInfo);
    }

    /**
     * First step of the track-info helpers: the lookup is over, so the task and the pending item
     * are cleared, as showTrackInfo does.
     */
    static void resetTrackState(Audio324076 owner) {
        owner.trackInfoTask = null;
        owner.pendingItem = null;
    }

    /**
     * Step of the track-info helpers before dialog 2 shows: it opens scrolled to the top, as
     * showTrackInfo does.
     */
    static void refreshTrackView(Audio324076 owner) {
        owner.trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL and unknown modes show the plain shuffle icon tinted inactive. SHUFFLE keeps
     * whatever drawable is set and only tints it with the accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Order matters: the activity's list is shuffled first. The service's list is shuffled
     * separately only when it does not report the same items as ours, so a list adopted from the
     * service is not shuffled twice. Then the indicator, the stored preference and the optional
     * toast follow.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) this.playlist.shuffle();
        }
        Playlist serviceplaylist;
        if (this.audioService != null) serviceplaylist = this.audioService.getPlaylist();
        else serviceplaylist = null;
        if (serviceplaylist != null) {
            serviceplaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !serviceplaylist.hasSameItems(this.playlist))) serviceplaylist.shuffle();
        }
        updateShuffleIndicator(mode);
        // The stored name is what getShuffleMode returns later, so the preference, not the
        // playlist field, drives the indicator, the menu checks and the next toggle.
        SharedPreferences settings = getSharedPreferences("com.talvano.mp3couveryamaulanaoffline.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Picks the repeat or repeat-one icon and an accent or inactive tint; only OFF and unknown
     * modes get the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first so the track now playing follows it; then the local list,
     * the indicator and the REPEAT_MODE preference are updated.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) this.audioService.setRepeatMode(mode);
        if (this.playlist != null) this.playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences settings = getSharedPreferences("com.talvano.mp3couveryamaulanaoffline.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * One listener serves both buttons and branches on the which value; the cancel listener
     * handles back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service plays this activity's list.
     * For example, while the service plays another screen's list, play stays visible even though
     * sound is heard.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean hideButton = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null) {
            if (hideButton) this.playButton.setVisibility(View.GONE);
            else this.playButton.setVisibility(View.VISIBLE);
        }
        if (this.pauseButton == null) this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null) {
            if (hideButton) this.pauseButton.setVisibility(View.VISIBLE);
            else this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty key and an existing file at the path the
     * service gives for that key.
     */
    private boolean hasCachedFile(String key) {
        return this.cacheService != null && key != null && key.length() > 0 && new File(this.cacheService.getFilePath(key)).exists();
    }

    /**
     * A null URI counts as not different, so a live item without a URI goes straight to
     * showTrackInfo without stream data.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(this.lastBadStreamUrl);
    }

    /**
     * type is the menu group (1, 2, 3) and doubles as the permission request code, so
     * onRequestPermissionsResult can map the answer back. With the permission already granted it
     * calls setAsSound at once; otherwise it shows a rationale dialog or asks the system, and the
     * pending fields carry type and index across.
     */
    private void requestStoragePermission(int type, int index) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio324076.this.pendingRingtoneType = -1;
                                Audio324076.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from the pending field, which this method
                                // set from type just before.
                                ActivityCompat.requestPermissions(Audio324076.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio324076.this.pendingRingtoneType);
                                return;
                            default:
                                Audio324076.this.pendingRingtoneType = -1;
                                Audio324076.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio324076.this.pendingRingtoneType = -1;
                        Audio324076.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Menu type 3 (alarm) maps to sound type 4; types 1 and 2 keep their number.
        switch (type) {
            case 1:
                setAsSound(index, 1);
                break;
            case 2:
                setAsSound(index, 2);
                break;
            case 3:
                setAsSound(index, 4);
                break;
            default:
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Hands a newly loaded list to the service while keeping its place. Callers set this.playlist
     * to the new list first, so both checks compare the service's list with the new one. When the
     * service holds other tracks it keeps them. Otherwise the current index is carried over: for
     * example, if the service's index no longer points to its current item, that item is looked up
     * in the new list, first as an object and then by URI, and found at row 5 it becomes the new
     * current index.
     */
    private void syncAudioServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist serviceplaylist = this.audioService.getPlaylist();
            if (serviceplaylist != null) {
                if (!serviceplaylist.matches(this.playlist)) {
                    if (!serviceplaylist.isSame(newPlaylist)) {
                        return;
                    }
                    int index = serviceplaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(serviceplaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem liveItem = this.audioService.getCurrentItem();
                        if (liveItem != null) {
                            index = newPlaylist.indexOf(liveItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(liveItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A lookup that finds nothing returns -1, which fails isValidIndex and leaves
                    // the new list's own index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Player state is copied so a later save records what the service is doing.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored; the single Toast gets its text replaced and is shown
     * again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Opens the system write-settings screen for this package with request code 50;
     * onActivityResult then goes on to the storage permission with the pending type and index.
     */
    private void requestSettingsPermission(int type, int index) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio324076.this.pendingRingtoneType = -1;
                        Audio324076.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.talvano.mp3couveryamaulanaoffline"));
                        Audio324076.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio324076.this.pendingRingtoneType = -1;
                        Audio324076.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio324076.this.pendingRingtoneType = -1;
                Audio324076.this.pendingTrackIndex = -1;
            }
        });
    }

    private void setTimeTotal(String formattedTime) {
        if (this.totalTimeView == null) this.totalTimeView = (TextView) findViewById(R.id.time_total);
        if (this.totalTimeView != null) this.totalTimeView.setText(formattedTime);
    }

    /**
     * -1 means taking the contrast colour of the toolbar theme's colour; without that theme
     * attribute the previous accent stays. The inactive tint is a muted blend of theme colour and
     * accent, or the accent itself. Transport buttons, title and times get the accent; the shuffle
     * and repeat indicators get the inactive tint until updateModeIndicators sets their
     * mode-specific tint.
     */
    private void applyAccentColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarTheme));
            }
        } else {
            this.accentColor = color;
        }

        this.inactiveColor = this.accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getMutedColor(ThemeUtils.getThemeColor(this, toolbarTheme), this.accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.accentColor);
        }
        ImageView imageView3 = (ImageView) findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView4 = (ImageView) findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView5 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView6 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView3 = (TextView) findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.accentColor);
        }
    }

    /**
     * soundType is 1 ringtone, 2 notification, 4 alarm. The call needs mounted external storage,
     * a valid index and a non-live item. Each failure shows a long toast and starts nothing.
     * SetRingtoneService does the work.
     */
    private void setAsSound(int index, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (item != null) {
                    if (item.streamType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone needs telephony; notification and alarm sounds go on
                    // without it.
                    if (!hasPhoneService() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.talvano.mp3couveryamaulanaoffline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.talvano.mp3couveryamaulanaoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.talvano.mp3couveryamaulanaoffline.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    private void setTimeCurrent(String formattedTime) {
        if (this.currentTimeView == null) this.currentTimeView = (TextView) findViewById(R.id.time_current);
        if (this.currentTimeView != null) this.currentTimeView.setText(formattedTime);
    }

    /**
     * The local selection moves even when nothing can play. The item is read from the adapter, so
     * before an adapter exists, or without a service, the call stops there. Otherwise the list
     * goes to the service and a play intent with the row index is sent. A service found while
     * unbound (as after onStop) is bound again, and its callback refreshes the controls; a bound
     * one is refreshed at once.
     */
    private void playTrack(int index) {
        if (this.playlist != null) this.playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item == null || this.audioService == null) return;
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playIndex = 0;
        this.audioService.setAutoplay(false);
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.TRACK_INDEX", index);
        startService(intent);
        // Clearing the cached view makes updatePlaybackUi fetch the new track's title from the
        // service.
        this.trackTitleView = null;
        if (!this.serviceBound) {
            this.serviceBindRequested = true;
            bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
            return;
        }
        updatePlaybackUi();
    }

    /**
     * The text is stored even when no title view exists, so it can be saved and restored.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) this.trackTitleView = (TextView) findViewById(R.id.track_title);
        if (this.trackTitleView != null) this.trackTitleView.setText(title);
    }

    /**
     * Accepts only sound types 1, 2 and 4; any other value, including menu type 3, throws
     * IllegalArgumentException. Callers convert the menu type first.
     */
    private String getSoundTypeName(int type) {
        int resID;
        if (type != 4) {
            switch (type) {
                case 1:
                    resID = R.string.ringtone;
                    break;
                case 2:
                    resID = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resID = R.string.alarm_sound;
        }
        return getString(resID);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to expand the playlist from the resource arrays and save it to the JSON
     * file. A base playlist with folder, source, current modes and class name is placed in the
     * manager's static slot before the intent is sent, because the intent carries only resource
     * ids and flags. The spinner starts here and stops when PLAYLIST_EXPANDED or ERROR_EXPANDING
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.talvano.mp3couveryamaulanaoffline.Audio324076.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio324076_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio324076/playlist_804393_622418_324076";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio324076_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio324076_track_files);
        intent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio324076_track_titles);
        intent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio324076_track_descriptions);
        intent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio324076_track_types);
        intent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILENAME", "Audio324076_playlist.json");
        intent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Makes the label visible again after stopping, because the blink can stop in its hidden
     * phase; nothing happens before the label has been looked up.
     */
    private void stopBlinking() {
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the adapter to this.playlist (creating it the first time), scrolls to the row saved by
     * savePlaybackState and may start track 0 on a fresh launch. Track 0 starts when the service
     * is stopped, or paused on a different list; a service playing anything keeps playing.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio324076));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int savedIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(savedIndex);
            }
        }
        if (this.initialLoad && this.playlist != null && this.audioService != null) {
            boolean sameTracks = this.playlist.isSame(this.audioService.getPlaylist());
            // && binds tighter than ||: the test is stopped, or else paused with other tracks.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !sameTracks) {
                playTrack(0);
            }
            this.initialLoad = false;
        }
    }

    /**
     * The stored name wins. valueOf throws IllegalArgumentException if the string is not a
     * RepeatMode constant name. The playlist, service and OFF fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences settings = getSharedPreferences("com.talvano.mp3couveryamaulanaoffline.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) return this.playlist.repeatMode;
            if (this.audioService != null) return this.audioService.getRepeatMode();
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Finds the seek bar if needed and resets both the bar and the current-time label to zero.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Same order as getRepeatMode: the stored PLAYLIST_MODE name wins, with SEQUENTIAL as the
     * stored default; valueOf throws on a name that is not a ShuffleMode constant. The playlist,
     * service and SEQUENTIAL fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences settings = getSharedPreferences("com.talvano.mp3couveryamaulanaoffline.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        else shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) return this.playlist.shuffleMode;
            if (this.audioService != null) return this.audioService.getShuffleMode();
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row as "listIndex", the row refreshPlaylistView scrolls back
     * to. -1, meaning no row is fully visible (for example an empty list), is stored as 0. Player
     * state and current track are added only with a playlist, and nothing is written without a
     * layout manager.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int savedIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (savedIndex == -1) savedIndex = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", savedIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void startBlinking() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    /**
     * Same-list test behind every control: it compares playlists, not playback state, so a stopped
     * service holding these tracks still counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE says no.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With a menu item the progress layout replaces its action view now and the replay flag is
     * cleared; without one the flag is set so onCreateOptionsMenu starts the spinner once the menu
     * exists.
     */
    private void startRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressSpinning = false;
            return;
        }
        this.progressSpinning = true;
    }

    /**
     * Also clears the replay flag, so a spinner stopped in onStop is not restored by the next
     * menu.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressSpinning = false;
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Redraws the controls from the service. With no service, or a service playing another list,
     * the seek bar is disabled and play shows. Otherwise a loaded track sets max to its duration,
     * the position and both times, and starts the one-second polling while it plays. The seek
     * listener is attached again on each call.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                updatePlayPauseButtons(false);
                return;
            }

            this.seekBar.setEnabled(true);
            if (this.audioService.isTrackLoaded()) {
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setTimeCurrent(TimeFormat.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }

                int duration = this.audioService.getDuration();
                // -1 means no known duration, for example before a stream reports one, and the
                // total shows 0:00.
                if (duration != -1) setTimeTotal(TimeFormat.format(duration));
                else setTimeTotal("0:00");
                if (this.audioService.isPlaying()) this.seekBar.postDelayed(this.progressUpdater, 1000L);
            } else this.seekBar.setProgress(0);

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek, and only on this activity's list; the label
                    // follows the thumb either way.
                    if (fromUser && Audio324076.this.audioService != null) {
                        if (Audio324076.this.isPlayingCurrentPlaylist())
                            Audio324076.this.audioService.seekTo(progress);
                        Audio324076.this.setTimeCurrent(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {}
            });

            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The list goes into the manager's static slot before SAVE is sent, because the intent names
     * only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.talvano.mp3couveryamaulanaoffline.Audio324076.PlaylistManager.action.SAVE", null, this, Audio324076_PlaylistManager.class);
        intent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILENAME", "Audio324076_playlist.json");
        Audio324076_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * -1 leaves the layout's own background; the accent is applied in every case.
     */
    @Override
    protected final void applyColors(int backgroundColor, int accentColor2) {
        if (backgroundColor != -1) {
            this.controlsColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(this.controlsColor);
        }
        applyAccentColor(accentColor2);
    }

    /**
     * The group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
     * item id carries the row, which onContextItemSelected reads back. Rows outside the list get
     * no menu; a null item gets a generic header and no info entry; the ringtone entry needs phone
     * service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (this.playlist != null && this.playlist.isValidIndex(pos)) {
            AudioItem audioItem = this.playlist.getItem(pos);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (this.ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Negative positions, such as the RecyclerView value -1 for no position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getString(R.string.Audio324076_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio324076_activity_title);
    }

    @Override
    protected final boolean isFeatureEnabled() {
        return interstitialHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request 50 comes back from the write-settings screen. If writing is now allowed and a type
     * and row are still pending, the flow goes on to the storage permission; otherwise the pending
     * action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    requestStoragePermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play starts the service on the playlist's current row (0 without a playlist). Pause and stop
     * only send intents to the service. Previous and next move the service when it plays this
     * list; otherwise they move only the local selection and redraw the rows, without starting
     * playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio324076_activity_title);
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent2 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent2);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent3 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent3);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent4 = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    startService(intent4);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent5 = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent5);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter ListAdapter2 = this.recyclerView.getAdapter();
                    if (ListAdapter2 != null) ListAdapter2.notifyDataSetChanged();
                } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, so it flips what the indicator shows even if
                // the list object holds another mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap moves one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The group id picks the action and the item id is the playlist row, as set by
     * onCreateItemContextMenu. A group whose conditions fail breaks out and still returns true, so
     * only unknown groups and id -1 reach the superclass. Group 6 stores the item and opens dialog
     * 3, whose onPrepareDialog starts the lookup.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int group = item.getGroupId();
            if (group != 6) {
                switch (group) {
                    case 1:
                        if (this.ringtoneMenuEnabled) {
                            // Ringtone, notification and alarm all need write-settings access
                            // first; only then is the storage permission checked.
                            if (canWriteSettings()) {
                                requestStoragePermission(1, id);
                                return true;
                            }
                            requestSettingsPermission(1, id);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, id);
                                return true;
                            }
                            requestSettingsPermission(2, id);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, id);
                                return true;
                            }
                            requestSettingsPermission(3, id);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareMenuEnabled) {
                            Intent shareIntent = null;
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(id);
                                if (audioItem != null) {
                                    String title = formatNowPlaying(audioItem);
                                    if (title.length() == 0) {
                                        title = getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameId));
                                    }
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", title);
                                } else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    // Groups 11 and 12 download a cacheable, non-live item, with and without
                    // autoplay. A bound cache service is called directly; otherwise the same
                    // request goes by intent.
                    case 11:
                        if (this.playlist != null) {
                            AudioItem audioItem4 = this.playlist.getItem(id);
                            if (audioItem4 != null && audioItem4.isCacheable() && !audioItem4.streamType.isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(audioItem4.uri, false, true);
                                } else {
                                    Intent addIntent = new Intent("com.talvano.mp3couveryamaulanaoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    addIntent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.FROM_URI", audioItem4.uri);
                                    addIntent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.AUTOPLAY", true);
                                    startService(addIntent);
                                }
                                getEventName();
                                getString(R.string.Audio324076_activity_title);
                                return true;
                            }
                        }
                        break;
                    case 12:
                        if (this.playlist != null) {
                            AudioItem audioItem5 = this.playlist.getItem(id);
                            if (audioItem5 != null && audioItem5.isCacheable() && !audioItem5.streamType.isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(audioItem5.uri, false, false);
                                    return true;
                                }
                                Intent startIntent = new Intent("com.talvano.mp3couveryamaulanaoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.FROM_URI", audioItem5.uri);
                                startIntent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.AUTOPLAY", false);
                                startService(startIntent);
                                return true;
                            }
                        }
                        break;
                    case 13:
                        if (this.playlist != null && this.cacheService != null) {
                            AudioItem audioItem6 = this.playlist.getItem(id);
                            if (audioItem6 != null) {
                                this.cacheService.cancelDownload(audioItem6.uri);
                                return true;
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        playTrack(id);
                        getEventName();
                        getString(R.string.Audio324076_activity_title);
                        return true;
                    // Pause and stop act only on the row that is the service's current track in
                    // this list.
                    case 16:
                        if (this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                            this.audioService.playIndex = 0;
                            this.audioService.setAutoplay(false);
                            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        break;
                    case 17:
                        if (this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                            this.audioService.playIndex = 0;
                            this.audioService.setAutoplay(false);
                            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        break;
                    // Restart seeks to 0 and resets the saved cache progress for the current row;
                    // for any other row only the cache progress is reset. Rows are redrawn when
                    // something changed.
                    case 18:
                        if (this.audioService != null && this.playlist != null) {
                            boolean notifyNeeded = false;
                            if (this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                                this.audioService.playIndex = 0;
                                this.audioService.setAutoplay(false);
                                this.audioService.seekTo(0);
                                if (this.cacheService != null) {
                                    this.cacheService.setProgress(this.playlist.getUri(id), 0);
                                }
                                notifyNeeded = true;
                            } else if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(id), 0);
                                notifyNeeded = true;
                            }
                            if (notifyNeeded) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    case 19:
                        if (this.playlist != null) {
                            AudioItem deleteItem = this.playlist.getItem(id);
                            if (deleteItem != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.deleteItem(deleteItem.uri);
                                    return true;
                                }
                                Intent deleteIntent = new Intent("com.talvano.mp3couveryamaulanaoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.FROM_URI", deleteItem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(id);
                if (audioItem != null) {
                    audioItem.streamType.isLiveStream();
                    this.pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Wires the controls, restores saved dialog and spinner state, then chooses where the playlist
     * comes from. If the manager is idle, an expandable playlist is requested with LOAD and any
     * other playlist is built at once from the resource arrays; if the manager is busy, its
     * broadcast will bring the list. Colours are applied last, once the control views exist.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setupToolbar(R.string.Audio324076_activity_title);

        ViewStub noteViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (noteViewStub != null) {
            noteViewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id set in its own layout.
            noteViewStub.setInflatedId(View.NO_ID);
            if (noteViewStub.inflate() == null) noteViewStub.setVisibility(View.GONE);
        }
        if (this.playButton == null) this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null) this.playButton.setOnClickListener(this);
        if (this.pauseButton == null) this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        ImageButton imageButton2 = (ImageButton) findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        ImageButton imageButton3 = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        ImageButton imageButton4 = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppUtils.getAppNameId(this);
        }
        boolean needLoad = false;
        if (bundle != null) {
            // needLoad is true when the info dialog was open or a lookup was pending; either way
            // the cached playlist may be used whatever its age.
            needLoad = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = needLoad;
            this.lastBadStreamUrl = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                needLoad = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        this.initialLoad = bundle == null;
        if (!Audio324076_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio324076_track_types, R.array.Audio324076_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // For example, a plain fresh start asks for a file at most 86400000 ms (24 hours)
                // old, while a restored info dialog passes 0.
                startPlaylistLoad(!this.showingTrackInfo && !needLoad ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio324076/playlist_804393_622418_324076";
                Playlist.PlaylistExpander loaded = builder.addTracks(this, R.array.Audio324076_track_files,
                        R.array.Audio324076_track_titles,
                        R.array.Audio324076_track_descriptions,
                        R.array.Audio324076_track_types);
                loaded.source = Playlist.Source.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                this.playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is already loading or expanding, its broadcast brings the
            // playlist. Expandability is recomputed only on a fresh launch; after recreation the
            // saved flags stay.
            if (bundle == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio324076_track_types, R.array.Audio324076_track_files);
            }
            if (Audio324076_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) this.displayRotation = display.getRotation();

        applyAccentColor(-1);
    }

    /**
     * Dialog 2 shows track info, and its OK and cancel both clear showingTrackInfo. Dialog 3 is
     * the indeterminate "getting info" dialog; cancelling it stops the lookup and removes the
     * dialog so the next showDialog(3) builds it fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Audio324076.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio324076.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog dialog2 = new ProgressDialog(this);
                dialog2.setMessage(getString(R.string.getting_track_info));
                dialog2.setIndeterminate(true);
                dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // A cancel with no task running leaves everything, pendingItem included,
                        // as it is.
                        if (Audio324076.this.trackInfoTask != null) {
                            Audio324076.this.trackInfoTask.cancel(true);
                            Audio324076.this.trackInfoTask = null;
                            Audio324076.this.pendingItem = null;
                            Audio324076.this.removeDialog(3);
                        }
                    }
                });
                return dialog2;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share appears as a toolbar action when enabled. The refresh item stays only for expandable
     * playlists, and a spin asked for earlier is replayed onto it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);

        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressSpinning) startRefreshSpinner();
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
    }

    /**
     * Items handled here return true, except the two shuffle items and unknown ids, which also
     * reach the superclass. Share builds its text from the service's now-playing text, adding the
     * URI of a remote item, or else from the playlist's current item, with the app name as the
     * last fallback.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio324076_activity_title);
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else success = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
                else success = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else success = false;
                break;
            case R.id.share:
                String title = "";
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentitem = this.audioService.getCurrentItem();
                    if (currentitem != null && currentitem.isRemote()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + currentitem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    title = formatNowPlaying(this.playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", title);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                success = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            default:
                success = false;
                break;
        }
        if (success) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2: each section (artist, album, year, stream status, description) hides its heading,
     * rule and text when its value is empty. Dialog 3: starts the lookup for pendingItem, using
     * MetadataTask for live streams, AssetInfoTask for bundled assets and FileInfoTask otherwise.
     * A stream whose URI equals lastBadStreamUrl is shown at once without status.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(this.trackInfoTitle);
                    }
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView2 != null) textView2.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                View heading2 = this.trackInfoView.findViewById(R.id.album_heading);
                View line2 = this.trackInfoView.findViewById(R.id.album_line);
                TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading2 != null) heading2.setVisibility(View.GONE);
                    if (line2 != null) line2.setVisibility(View.GONE);
                    if (textView3 != null) textView3.setVisibility(View.GONE);
                } else {
                    if (heading2 != null) heading2.setVisibility(View.VISIBLE);
                    if (line2 != null) line2.setVisibility(View.VISIBLE);
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                View heading3 = this.trackInfoView.findViewById(R.id.year_heading);
                View line3 = this.trackInfoView.findViewById(R.id.year_line);
                TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading3 != null) heading3.setVisibility(View.GONE);
                    if (line3 != null) line3.setVisibility(View.GONE);
                    if (textView4 != null) textView4.setVisibility(View.GONE);
                } else {
                    if (heading3 != null) heading3.setVisibility(View.VISIBLE);
                    if (line3 != null) line3.setVisibility(View.VISIBLE);
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                }
                View heading4 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View line4 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading4 != null) heading4.setVisibility(View.GONE);
                    if (line4 != null) line4.setVisibility(View.GONE);
                    if (textView5 != null) textView5.setVisibility(View.GONE);
                } else {
                    if (heading4 != null) heading4.setVisibility(View.VISIBLE);
                    if (line4 != null) line4.setVisibility(View.VISIBLE);
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                }
                View heading5 = this.trackInfoView.findViewById(R.id.description_heading);
                View line5 = this.trackInfoView.findViewById(R.id.description_line);
                TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading5 != null) heading5.setVisibility(View.GONE);
                    if (line5 != null) line5.setVisibility(View.GONE);
                    if (textView6 != null) textView6.setVisibility(View.GONE);
                    // Without a description the method returns here, so the saved scroll is
                    // restored only when the description is shown.
                    return;
                }
                if (heading5 != null) heading5.setVisibility(View.VISIBLE);
                if (line5 != null) line5.setVisibility(View.VISIBLE);
                if (textView6 != null) {
                    textView6.setText(this.trackInfoDescription);
                    textView6.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    // Posted so the scroll runs after the dialog has laid out its content.
                    if (scrollView != null) scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, Audio324076.this.trackInfoScrollY);
                        }
                    });
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.streamType.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoListener streamCallback = new StreamInfoListener(this, item);
                        MetadataTask streamInfoTask = new MetadataTask(streamCallback);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.none());
                    return;
                }
                this.pendingItem = item;
                TrackInfoDialogListener fileCallback = new TrackInfoDialogListener(this, item);
                // Bundled assets are opened from the playlist folder. With folder "music" and uri
                // "a.mp3" the path is "music/a.mp3"; with a null or empty folder, or no playlist yet
                // (a dialog restored before the playlist arrives), it is the uri alone.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(fileCallback);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the fallback is posted to the handler
                        // rather than run inside onPrepareDialog.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new TrackInfoFallbackTask(this, item));
                        }
                        return;
                    }
                }
                FileInfoTask fileInfoTask = new FileInfoTask(fileCallback);
                this.trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item, for example after a recreation where the lookup had finished, so
            // the empty progress dialog is removed right after it shows.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio324076.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the radio entries that match the stored shuffle and repeat modes each time the menu
     * opens; unknown repeat modes check OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem child = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repsub = repeat.getSubMenu();
            if (repsub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem childChild = repsub.findItem(id);
                if (childChild != null) {
                    childChild.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are menu types, so code 3 grants the alarm sound, type 4. Pending values are
     * cleared in all cases, including refusals and codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] values) {
        switch (code) {
            case 1:
                if (values.length > 0 && values[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (values.length > 0 && values[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (values.length > 0 && values[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(code, permissions, values);
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists act here: an EXPANDED status expands again and a SAVED status
     * reloads, accepting a file up to 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio324076_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is read from the live dialog only while it shows; otherwise the last
     * stored offset is written only if it was saved before.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) outState.putParcelable("GettingTrackInfo", this.pendingItem);
        outState.putString("LastBad7Html", this.lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressSpinning);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Each start binds the playback service (unless bound or a bind is already pending), binds the
     * cache service and registers the three receivers. Fields are nulled in onStop, so each start
     * registers a receiver only once. The final refresh draws the controls from whatever service
     * is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.talvano.mp3couveryamaulanaoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound)
            bindService(new Intent("com.talvano.mp3couveryamaulanaoffline.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, BIND_AUTO_CREATE);

        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talvano.mp3couveryamaulanaoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.talvano.mp3couveryamaulanaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.talvano.mp3couveryamaulanaoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.talvano.mp3couveryamaulanaoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.talvano.mp3couveryamaulanaoffline.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) registerReceiver(this.audioServiceReceiver, intentFilter);
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter6 = new IntentFilter("com.talvano.mp3couveryamaulanaoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter6.addAction("com.talvano.mp3couveryamaulanaoffline.SetRingtoneService.ERROR");
            intentFilter6.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) registerReceiver(this.setRingtoneReceiver, intentFilter6);
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter8 = new IntentFilter("com.talvano.mp3couveryamaulanaoffline.Audio324076.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter8.addAction("com.talvano.mp3couveryamaulanaoffline.Audio324076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter8.addAction("com.talvano.mp3couveryamaulanaoffline.Audio324076.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter8.addAction("com.talvano.mp3couveryamaulanaoffline.Audio324076.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter8.addAction("com.talvano.mp3couveryamaulanaoffline.Audio324076.PlaylistManager.broadcast.ERROR");
            intentFilter8.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) registerReceiver(this.playlistManagerReceiver, intentFilter8);
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, then undoes everything
     * onStart did. Cached views are dropped so they are looked up again in the next layout, and
     * the spinner is stopped without being replayed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio324076_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService; the
     * body reads the action and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.talvano.mp3couveryamaulanaoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.talvano.mp3couveryamaulanaoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED install the manager's list with the
     * stored modes, pass it to the service and redraw; LOADED also saves it back and refreshes the
     * controls. NOT_LOADED falls back to expanding. ERROR stops the spinner when expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.talvano.mp3couveryamaulanaoffline.Audio324076.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced, so the service's list is compared with
                // the old one. A service with no list, or holding our old tracks, gets the new
                // list below; a null service is never called.
                if (Audio324076.this.audioService == null
                        || Audio324076.this.audioService.getPlaylist() != null && !Audio324076.this.audioService.getPlaylist().isSame(Audio324076.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio324076.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio324076.this.getShuffleMode();
                Playlist theLoadedPlaylist = Audio324076_PlaylistManager.getCurrentPlaylist();
                if (theLoadedPlaylist != null) {
                    Audio324076.this.playlist = theLoadedPlaylist;
                    Audio324076.this.playlist.repeatMode = repeatMode;
                    Audio324076.this.playlist.shuffleMode = shuffleMode;
                    // The sync comes first so the service's current track keeps its position
                    // before the view and controls are redrawn.
                    Audio324076.this.syncAudioServicePlaylist(Audio324076.this.playlist);
                    Audio324076.this.refreshPlaylistView();
                    Audio324076.this.updateModeIndicators();
                    Audio324076.this.savePlaylist();
                    if (updateService) {
                        Audio324076.this.audioService.setPlaylist(Audio324076.this.playlist);
                        Audio324076.this.audioService.playIndex = 0;
                    }
                    Audio324076.this.updatePlaybackUi();
                    if (Audio324076.this.audioService != null && Audio324076.this.isPlayingCurrentPlaylist()
                            && Audio324076.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio324076.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.talvano.mp3couveryamaulanaoffline.Audio324076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio324076.this.expandPlaylist();
                return;
            }
            if ("com.talvano.mp3couveryamaulanaoffline.Audio324076.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio324076.this.audioService == null
                        || Audio324076.this.audioService.getPlaylist() != null && !Audio324076.this.audioService.getPlaylist().isSame(Audio324076.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio324076.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio324076.this.getShuffleMode();
                Playlist theLoadedPlaylist = Audio324076_PlaylistManager.getCurrentPlaylist();
                if (theLoadedPlaylist != null) {
                    Audio324076.this.playlist = theLoadedPlaylist;
                    Audio324076.this.playlist.repeatMode = repeatMode;
                    Audio324076.this.playlist.shuffleMode = shuffleMode;
                    Audio324076.this.syncAudioServicePlaylist(Audio324076.this.playlist);
                    Audio324076.this.refreshPlaylistView();
                    Audio324076.this.updateModeIndicators();
                    if (updateService) {
                        Audio324076.this.audioService.setPlaylist(Audio324076.this.playlist);
                        Audio324076.this.audioService.playIndex = 0;
                    }
                }
                // Stops the spinner even when the manager's slot holds no playlist.
                Audio324076.this.stopRefreshSpinner();
                return;
            }
            // Only ERROR reaches this block; PLAYLIST_SAVED does nothing. valueOf throws on an
            // unknown status name.
            if (!"com.talvano.mp3couveryamaulanaoffline.Audio324076.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.talvano.mp3couveryamaulanaoffline.Audio324076.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Ends the spinner started by expandPlaylist; saving and loading
                            // errors are left without a visible reaction.
                            Audio324076.this.stopRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts in the controls, but only while the service plays this activity's
     * list, so another screen's playback never changes this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio324076.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.talvano.mp3couveryamaulanaoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.extra.STATE");
                intent.getIntExtra("com.talvano.mp3couveryamaulanaoffline.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // While preparing, pause already shows and the progress resets, so the
                    // controls respond before sound starts.
                    case Preparing:
                        if (Audio324076.this.audioService != null) {
                            Audio324076.this.setTrackTitle(Audio324076.this.audioService.getNowPlayingText());
                        }
                        Audio324076.this.updatePlayPauseButtons(true);
                        Audio324076.this.stopBlinking();
                        if (Audio324076.this.seekBar != null) {
                            Audio324076.this.seekBar.setProgress(0);
                        }
                        Audio324076.this.setTimeCurrent("0:00");
                        break;
                    case Stopped:
                        Audio324076.this.resetProgress();
                        Audio324076.this.updatePlayPauseButtons(false);
                        Audio324076.this.stopBlinking();
                        // Stopping blanks the title unless it already shows the no_track text.
                        if (Audio324076.this.statusText != null && !Audio324076.this.statusText.equals(Audio324076.this.getString(R.string.no_track))) {
                            Audio324076.this.setTrackTitle("");
                        }
                        break;
                    // A full refresh reads the new duration and restarts the once-a-second
                    // position polling.
                    case Playing:
                        Audio324076.this.updatePlaybackUi();
                        Audio324076.this.updatePlayPauseButtons(true);
                        Audio324076.this.stopBlinking();
                        break;
                    case Paused:
                        Audio324076.this.updatePlayPauseButtons(false);
                        Audio324076.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the playing, paused or stopped mark
                // on the current row follows the service.
                RecyclerView.Adapter adapter = Audio324076.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.talvano.mp3couveryamaulanaoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio324076.this.seekBar != null) {
                    int position = intent.getIntExtra("com.talvano.mp3couveryamaulanaoffline.extra.SEEK_POSITION", 0);
                    Audio324076.this.seekBar.setProgress(position);
                    Audio324076.this.setTimeCurrent(TimeFormat.format(position));
                }
                return;
            }
            // An empty text becomes the no_track string. A real text that arrives while the
            // service is stopped is blanked, unless the title already shows no_track.
            if ("com.talvano.mp3couveryamaulanaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio324076.this.audioService != null && Audio324076.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio324076.this.statusText != null
                            && !Audio324076.this.statusText.equals(Audio324076.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio324076.this.getString(R.string.no_track);
                }
                Audio324076.this.setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED brings no change here; an ERROR message takes the place of the track
            // title.
            if (!"com.talvano.mp3couveryamaulanaoffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.talvano.mp3couveryamaulanaoffline.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.extra.ERROR_MESSAGE");
                if (error != null) {
                    Audio324076.this.setTrackTitle(error);
                }
            }
        }
    }

    // Reconciles the cache entries with the playlist and the current playback state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services are read; doInBackground reads its fields from the
         * worker thread.
         */
        Audio324076 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean itemsUpdated = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean currentlySelected = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service plays another list, the comparison is against an empty
                    // item, and the currentlySelected checks below keep any status from being set.
                    AudioItem currentItem = currentlySelected ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                // For example, with caching turned off, a row marked downloaded is
                                // unmarked even if its file still exists, and the list is redrawn
                                // afterwards.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.hasCachedFile(key))) {
                                    activity.cacheService.setDownloaded(key, false);
                                    itemsUpdated = true;
                                }
                                CacheItem.CacheItemStatus st = cacheItem.status;
                                if (autoDownload && st == CacheItem.CacheItemStatus.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.streamType.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((st == CacheItem.CacheItemStatus.PLAYING || st == CacheItem.CacheItemStatus.STREAMING) && (!currentlySelected || !isCurrentItem)) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheItemStatus.STOPPED);
                                    itemsUpdated = true;
                                }
                            }
                            if (currentlySelected && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setStatus(key, CacheItem.CacheItemStatus.STREAMING);
                                    else
                                        activity.cacheService.setStatus(key, CacheItem.CacheItemStatus.PLAYING);
                                    itemsUpdated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheItemStatus.PAUSED);
                                    itemsUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            if (activity.cacheService.hasItem(key) && activity.cacheService.getItem(key).downloaded
                                    && !(cacheEnabled && activity.hasCachedFile(key))) {
                                activity.cacheService.setDownloaded(key, false);
                                itemsUpdated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(itemsUpdated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when something changed and the task was not cancelled, so a
         * stopped activity is not touched.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemsUpdated = (Boolean) result;
            if (!isCancelled() && itemsUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
