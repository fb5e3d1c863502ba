/*
 * Shows a playlist of audio tracks in a list, with player controls, a seek bar and shuffle and
 * repeat indicators, and drives playback through a bound AudioService while downloads and
 * per-track status go through a bound AudioCacheService. The playlist is either built at once from
 * four resource arrays or, when expandable, loaded and expanded by Audio324075_PlaylistManager,
 * whose answers come back as broadcasts to PlaylistManagerReceiver and are handed over through
 * that class's static current playlist. onStart binds both services and registers three receivers,
 * and onStop releases them again. The service connection and refreshList share the one-time
 * autoStartPending flag, which plays track 0 once both a playlist and a service exist. Shuffle and
 * repeat modes live in a shared preferences file and are reapplied to every playlist the activity
 * builds or adopts, while context menu actions pass through a write-settings check and a storage
 * permission check before SetRingtoneService is started.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity answers clicks on its own control buttons and receives row clicks and context menu
 * creation from PlaylistAdapter, which refreshList constructs with this activity for its context
 * and listener arguments.
 */
public class Audio324075 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener
{
    private static boolean defaultEnabled = true;

    /**
     * Static, so every instance of this activity shares one helper; isFeatureEnabled asks it about
     * the key "none".
     */
    private static AndromoActivity.InterstitialHelper interstitialHelper = new AndromoActivity.InterstitialHelper();

    /**
     * -1 until onCreate fills it from AppUtils.getAppNameId; used for the fallback share message.
     */
    int appNameId = -1;

    /**
     * Kept only when applyColors receives a background other than -1; it is then painted on the
     * music_controls layout.
     */
    private int controlsBackgroundColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it under "StatusText" and onCreate can put it back; the
     * Stopped and now-playing handlers compare it with the no_track string before blanking the
     * title.
     */
    private String statusText;
    /**
     * Root view of the track info dialog (id 2), set when onCreateDialog inflates it;
     * onPrepareDialog fills its rows and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's scroll view, saved across recreation and applied
     * after layout in onPrepareDialog; new info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * This title and the strings below are the text of the track info dialog; they survive
     * recreation through the saved state, and a null or empty value hides that row of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Background lookup started by onPrepareDialog for the progress dialog (id 3); cancelled when
     * that dialog is cancelled or the activity is destroyed, and cleared once a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being looked up; saved as "GettingTrackInfo" so a recreated activity
     * knows a lookup was running, and compared with each result so a late answer for another item
     * is dropped.
     */
    AudioItem pendingItem;
    /**
     * The last stream uri recorded as having no usable metadata; isNewStreamUrl skips a metadata fetch
     * for it. Volatile, so a write on one thread is seen on another.
     */
    volatile String lastBadStreamUrl;

    /**
     * Cache status pass in flight; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Set in onCreate, which calls setHasFixedSize on it straight away, so the layout must contain
     * the recycler id.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by savePlaylistState and refreshList to save and restore the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it, and
     * onStop unregisters and nulls it so the next onStart registers a fresh one.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True while the track info dialog is meant to be open; its OK and cancel handlers clear it,
     * onPrepareDialog fills the dialog only while it is set, and onCreate uses the saved value to
     * pick the playlist load age.
     */
    boolean showingTrackInfo;

    /**
     * Whether the playlist comes from Audio324075_PlaylistManager instead of straight from
     * resources; it decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * True only when onCreate ran without saved state; the first of refreshList or the service
     * connection that finds both a playlist and a service may play track 0 and then clears it, so
     * auto-start happens at most once per fresh launch.
     */
    private boolean autoStartPending;

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again by onPause.
     */
    private boolean retaining;

    /**
     * The list shown by the adapter; it can be replaced by the service's own copy when the service
     * connects, or by the playlist the manager loaded or expanded.
     */
    private Playlist playlist;
    private CacheHolder cacheHolder;

    /**
     * True between the cache service connecting and either onStop unbinding it or the connection
     * dropping.
     */
    private boolean cacheBound;
    /**
     * Bound cache service, null before it connects; download, delete and progress actions call it
     * directly when set and otherwise start the service with an intent.
     */
    private AudioCacheService cacheService;

    /**
     * Set when the refresh animation is wanted before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation once the item is found, and the flag is saved
     * across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * The refresh menu item while the menu has it, null otherwise; startRefreshProgress and
     * stopRefreshProgress put the progress view on it or clear it.
     */
    private MenuItem refreshItem;

    /**
     * Looked up afresh by updateSeekBar and nulled in onStop, which also ends the progressUpdater
     * loop that checks it.
     */
    private SeekBar seekBar;

    /**
     * Looked up lazily by setTrackTitle; nulled in onStop and by playTrackAt so that updateSeekBar
     * rewrites the title from the service.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Found in onCreate and again lazily by updatePlayPauseButtons; after each call to that method
     * one of the two is visible and the other gone.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 in both means no sound request is pending. The code is 1, 2 or 3 (ringtone, notification,
     * alarm) and doubles as the permission request code; the other holds the track's playlist
     * index.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;

    /**
     * Both colors start at the same constant and are replaced by applyThemeColors, which onCreate
     * and applyColors call; the indicators use the accent for an active mode and the inactive
     * color otherwise.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBinding keeps onStart from calling bindService again while a bind is outstanding;
     * serviceBound turns true when the connection arrives, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Bound player service, null until the connection arrives and again after onDestroy; the
     * controls check it before use.
     */
    private AudioService playerService;

    /**
     * These flags decide which context menu entries are added and whether their actions run;
     * shareOptionEnabled instead decides whether the toolbar share item stays.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Phase of the paused-time blink, flipped on each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, so posted runnables run on that thread's
     * looper; used to defer dialog changes until the current callback has returned.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; stays -1 if no default display was found.
     */
    private int displayRotation = -1;

    // Toggles the current time view while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // The view takes the current phase and then the phase flips, so starting from false
            // the first tick hides the time and the next shows it.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio324075_activity_title);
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
    protected final void applyColors(int backgroundColor, int color)
    {
        // -1 means no background color was given, so the controls keep their current color; the
        // text and icon color is applied in either case.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(controlsBackgroundColor);
        }
        applyThemeColors(color);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setupToolbar(R.string.Audio324075_activity_title);

        // The music_controls id first names a ViewStub in audio_main; inflating it swaps in the
        // controls layout, and NO_ID leaves the inflated root with its own id instead of the
        // stub's, so later lookups such as the one in applyColors reach the inflated view.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Each control button gets this activity as click listener; a button missing from the
        // layout is skipped.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Item changes do not resize the list itself, letting the RecyclerView skip a full layout
        // pass when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // An id already set is kept, so the lookup runs once per instance.
        if (appNameId == -1)
            appNameId = AppUtils.getAppNameId(this);

        boolean gettingTrackInfo = false;
        // Restores the track info dialog text, the pending lookup, the last title and the refresh
        // flags written by onSaveInstanceState; lastBadStreamUrl is stored under the key
        // "LastBad7Html".
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was running when the old instance went away; the
            // playlist load below then asks for a maximum age of 0.
            gettingTrackInfo = (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back on screen before any service broadcast arrives.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a launch without saved state may auto-start playback; a rotation or restore leaves
        // the player as it is.
        autoStartPending = (savedInstanceState == null);

        // When the manager is not already loading, the activity decides how to get its playlist.
        // An expandable playlist is requested from the manager with a maximum age of 86400000 ms
        // (24 hours), or 0 while the track info dialog is shown or being fetched, and the answer
        // arrives as a broadcast. Otherwise the playlist is built here from the resource arrays.
        if (!Audio324075_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio324075_track_types,
                    R.array.Audio324075_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // The base playlist carries the asset folder, and addTracks adds the files,
                // titles, descriptions and types from four parallel resource arrays.
                Playlist.PlaylistExpander basePlaylist = new Playlist.PlaylistExpander(this);
                basePlaylist.folder = "Audio324075/playlist_804393_622418_324075";

                Playlist.PlaylistExpander expander = basePlaylist.addTracks(this,
                        R.array.Audio324075_track_files,
                        R.array.Audio324075_track_titles,
                        R.array.Audio324075_track_descriptions,
                        R.array.Audio324075_track_types);
                expander.source = Playlist.Source.AUTOMATIC;
                // Saved shuffle and repeat modes from preferences, so a rebuilt playlist keeps the
                // user's choice.
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = this.getClass().getName();
                playlist = expander.build();

                // Binds the playlist to the list and may auto-start track 0 if the service is
                // already connected.
                refreshList();
            }
        } else {
            // The manager is still loading, for example for an earlier instance; its result will
            // arrive through PlaylistManagerReceiver. A fresh launch recomputes expandability,
            // while a restored one keeps the saved flag.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio324075_track_types,
                        R.array.Audio324075_track_files);

                needRefresh = playlistExpandable;
            }

            // Shows the refresh animation, or defers it until the menu exists, while an expansion
            // is running.
            if (Audio324075_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Makes the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyThemeColors to derive the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();

        AdManager.showBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code that requestWriteSettingsPermission passes with the system
        // write-settings screen. If writing settings is now allowed, the pending sound request
        // continues to the storage check with the stored code and track; otherwise the pending
        // request is dropped. The result code is not used, because canWriteSettings is checked
        // directly.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    checkStoragePermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is written back through the manager unless a save is already
        // running.
        if (playlistExpandable && !Audio324075_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding does not call onServiceDisconnected, so both flags are cleared here to let the
        // next onStart bind again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregistered here because onStart registered them; nulling each one makes the next
        // onStart create a fresh receiver.
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // updateSeekBar and setTrackTitle look these up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Removes the refresh animation and clears refreshInProgress.
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A running track info lookup is cancelled so its result does not reach the dialogs of a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        playerService = null;
    }


    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the first fully visible row, the player state and the current track to the
        // activity's preferences; refreshList later scrolls back to the saved row.
        savePlaylistState();

        retaining = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that the instance is being kept across a configuration change before delegating.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only while a lookup is running; a missing key reads back as null in onCreate.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadStreamUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the dialog only while it is open; otherwise no offset is
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Lets the recreated activity keep the refresh item and resume its animation.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Reread on every start so a changed preference takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stays set until onStop, so repeated onStart calls while a bind is
        // outstanding do not bind again. The START intent carries player type 0.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.talvano.mp3couveryamaulanaoffline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Binds the cache service whenever it is not connected; its connection loads the cache
        // file.
        if (!cacheBound)
            bindService(new Intent("com.talvano.mp3couveryamaulanaoffline.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Player broadcasts for state, now-playing text, position, track change and error, all
        // handled by AudioServiceReceiver.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talvano.mp3couveryamaulanaoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.talvano.mp3couveryamaulanaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.talvano.mp3couveryamaulanaoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.talvano.mp3couveryamaulanaoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.talvano.mp3couveryamaulanaoffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, intentFilter);
        }

        // Results from SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talvano.mp3couveryamaulanaoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.talvano.mp3couveryamaulanaoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Answers from the playlist manager: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talvano.mp3couveryamaulanaoffline.Audio324075.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.talvano.mp3couveryamaulanaoffline.Audio324075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.talvano.mp3couveryamaulanaoffline.Audio324075.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.talvano.mp3couveryamaulanaoffline.Audio324075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.talvano.mp3couveryamaulanaoffline.Audio324075.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, intentFilter);
        }

        // If the player service has not connected yet, the seek bar is disabled here and the
        // connection callback updates it again.
        updateSeekBar();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareOptionEnabled the share item is forced to appear as an action with the share
        // icon; without it the item is removed.
        if (shareOptionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item stays only when the playlist can be refreshed; an animation requested
        // earlier starts now that the item exists.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                startRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Returns the result of the base class's createOptionsMenu with the same inflater and
        // menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry matching the stored shuffle mode: SEQUENTIAL checks "off", any
        // other mode checks "on".
        MenuItem shuffle_menu = menu.findItem(R.id.shuffle_mode);
        if (shuffle_menu != null)
        {
            SubMenu shuffle_submenu = shuffle_menu.getSubMenu();
            if (shuffle_submenu != null)
            {
                int checked_id;
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                checked_id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;
                MenuItem menuItem = shuffle_submenu.findItem(checked_id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        MenuItem repeat_menu = menu.findItem(R.id.repeat_mode);
        if (repeat_menu != null)
        {
            SubMenu repeat_submenu = repeat_menu.getSubMenu();
            if (repeat_submenu != null)
            {
                int checked_id;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // A mode not listed falls to the default and checks "off".
                switch (repeatMode)
                {
                    default:
                    case OFF:
                        checked_id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checked_id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checked_id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = repeat_submenu.findItem(checked_id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection.
        boolean handled = false;
        // handled stays false for items this switch does not consume, and those go to the base
        // class.
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves the scroll position, then asks the manager to rebuild the playlist from
            // resources; the result comes back as PLAYLIST_EXPANDED.
            case R.id.refresh:
            {
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio324075_activity_title);
                handled = true;
                break;
            }
            // Repeat changes need a playlist; without one the item is not handled here and the
            // base class gets it.
            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // The message comes from the first source that exists. With a loaded track, the
            // service's now-playing text is used unless it is the no_track text, and a remote
            // item's uri is appended: title T and uri U give listening_to(T), a space, then U.
            // Without a loaded track, describeItem describes the playlist's current item, and if
            // the text is still empty the app name is used.
            case R.id.share:
            {
                String message = "";
                if (playerService != null && playerService.isTrackLoaded())
                {
                    String title = playerService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem streamItem = playerService.getCurrentItem();
                    if (streamItem != null && streamItem.isRemote())
                    {
                        if (message.length() > 0)
                            message += " ";
                        message += streamItem.uri;
                    }
                }
                else
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    message = describeItem(playlist.getCurrentItem());

                if (message.length() == 0)
                    // The general share message for the short listing name.
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Shuffle changes from the menu show no toast; handled stays false, so the base class
            // also receives the item.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Stop goes through an intent with the service's stop action instead of a direct call.
            case R.id.stop:
            {
                if (playerService != null)
                {
                    Intent stopIntent = new Intent(playerService.getStopAction(),
                            null, this, playerService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                handled = true;
        }
        return handled;
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        getEventName();
        getString(R.string.Audio324075_activity_title);
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        switch (view.getId())
        {
            // Hands the activity playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist, with player type 0.
            case R.id.play:
            {
                if (playerService != null)
                {
                    playerService.setPlaylist(playlist);
                    playerService.playIndex = 0;

                    Intent playIntent = new Intent(playerService.getPlayAction(),
                            null, this, playerService.getClass());
                    int playIndex = 0;
                    if (playlist != null)
                        playIndex = playlist.getCurrentIndex();
                    playIntent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.TRACK_INDEX", playIndex);

                    playIntent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getString(R.string.Audio324075_activity_title);
                }
                break;
            }
            case R.id.pause:
            {
                if (playerService != null)
                {
                    Intent pauseIntent = new Intent(playerService.getPauseAction(),
                            null, this, playerService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case R.id.prev:
            {
                // When the service plays this playlist, it moves to the previous track itself;
                // otherwise only the local current index moves and the rows are redrawn, so a
                // later play starts from there.
                if (isPlaybackOfPlaylist())
                {
                    Intent prevIntent = new Intent(playerService.getPrevAction(),
                            null, this, playerService.getClass());
                    startService(prevIntent);
                }
                else
                {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next:
            {
                // The same split as for previous: the service advances when it plays this
                // playlist, otherwise the local playlist takes a MANUAL advance and the list is
                // redrawn.
                if (isPlaybackOfPlaylist())
                {
                    Intent nextIntent = new Intent(playerService.getNextAction(),
                            null, this, playerService.getClass());
                    startService(nextIntent);
                }
                else
                {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.stop:
            {
                if (playerService != null)
                {
                    Intent stopIntent = new Intent(playerService.getStopAction(),
                            null, this, playerService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case R.id.indicator_shuffle:
            {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat:
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Managed dialogs: showDialog creates a dialog once per id through this method and reuses
        // it, calling onPrepareDialog before each showing, while removeDialog discards it so the
        // next showDialog builds it anew. Id 2 shows the track info, id 3 is the progress dialog
        // whose preparation starts the lookup.
        switch (id)
        {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                // Closing the dialog either way clears showingTrackInfo, so a recreated activity
                // does not reopen it.
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Cancelling the progress dialog stops the lookup, forgets the pending item and
                // removes the dialog so the next request builds and prepares a fresh one.
                ProgressDialog progress_dialog = new ProgressDialog(this);
                progress_dialog.setMessage(getString(R.string.getting_track_info));
                progress_dialog.setIndeterminate(true);
                progress_dialog.setOnCancelListener(new ProgressDialog.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = progress_dialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: //Track Info dialog
                // Fills the rows from the trackInfo fields. A missing title shows the
                // track_has_no_title text; every other section, with heading, divider and text, is
                // shown only when its text is non-empty and hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String t = trackInfoTitle;
                        if (t == null || t.length() == 0)
                            t = getString(R.string.track_has_no_title);
                        titleText.setText(t);
                    }

                    String artistText;
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    artistText = trackInfoArtist;
                    if (artistText != null && artistText.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(artistText);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    String albumText;
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    albumText = trackInfoAlbum;
                    if (albumText != null && albumText.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(albumText);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    String yearText;
                    yearText = trackInfoYear;
                    if (yearText != null && yearText.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(yearText);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    String shoutcastText = trackInfoShoutcast;
                    if (shoutcastText != null && shoutcastText.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(shoutcastText);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    String descriptionText = trackInfoDescription;
                    if (descriptionText != null && descriptionText.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(descriptionText);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The saved offset is restored only in the branch with a description;
                            // post delays the scroll until after layout.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Restore the scroll position once the view is laid out.
                                scroll.post(new Runnable() {
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3: //Getting Track Info dialog
            {
                // Starts the lookup for pendingItem each time the progress dialog is about to
                // show.
                AudioItem item = pendingItem;
                if (item == null) {
                    // Without an item there is nothing to look up; removal and toast are posted so
                    // they run after showDialog has finished with this dialog.
                    if (handler != null)
                        handler.post(new NoItemRunnable(this));
                    break;
                }

                // Live streams get server metadata, unless the uri equals lastBadStreamUrl. In that
                // case the info dialog opens at once with empty stream info.
                if (item.streamType.isLiveStream()) {
                    if (isNewStreamUrl(item.uri)) {
                        // pendingItem stays set for onStreamInfoLoaded, which ignores results for
                        // any other item.
                        pendingItem = item;
                        Audio324075MetadataListener metadataCallback = new Audio324075MetadataListener(this, item);
                        MetadataTask metadataTask = new MetadataTask(metadataCallback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        // A uri recorded as having no metadata skips the fetch; showTrackInfo
                        // still clears the pending state.
                        showTrackInfo(item, StreamInfo.none());
                    }
                    break;
                }

                // Non-live items are described from the audio file itself: assets through an
                // AssetFileDescriptor, anything else through its uri.
                pendingItem = item;
                Audio324075TrackInfoListener callback = new Audio324075TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;

                    try {
                        String assetName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset names are relative to the playlist folder. With folder "F" and uri
                        // "track.mp3" the name opened is "F/track.mp3". An empty or null folder, or
                        // no playlist yet (a dialog restored before it loads), leaves the uri as it
                        // is.
                        if (folder != null && !"".equals(folder))
                            assetName = folder + "/" + assetName;
                        // openFd throws IOException, for example when no asset has that name; the
                        // catch clears the pending state and posts the error toast.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                    } catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingItem = null;

                        if (handler != null)
                            handler.post(new AssetErrorRunnable(this, item));
                    }
                } else {
                    FileInfoTask fileTask = new FileInfoTask(callback);
                    trackInfoTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                }
                break;
            }
        }
    }

    /**
     * Posted when an asset cannot be opened; removes the progress dialog and shows the item's uri
     * in an error toast, or an empty string when there is no item or uri.
     */
    class AssetErrorRunnable implements Runnable
    {
        Audio324075 owner;
        AudioItem item;

        AssetErrorRunnable(Audio324075 activity, AudioItem assetItem)
        {
            owner = activity;
            item = assetItem;
        }

        public void run()
        {
            removeDialog(3);

            String description = "";
            if (item != null)
                description = item.uri;
            if (description == null)
                description = "";
            Toast.makeText(Audio324075.this,
                    getString(R.string.error_getting_track_file_info, description),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posted when the progress dialog opens with no pending item; removes it and tells the user
     * there is no active item.
     */
    class NoItemRunnable implements Runnable
    {
        Audio324075 owner;

        NoItemRunnable(Audio324075 activity)
        {
            owner = activity;
        }

        public void run() {
            removeDialog(3);

            Toast.makeText(Audio324075.this, getString(R.string.track_info_no_active_item),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Receives stream metadata for a live item (through Audio324075MetadataListener). It acts only for the item
     * that is still pending; null info is treated as empty.
     */
    static void onStreamInfoLoaded(Audio324075 owner, AudioItem item, StreamInfo info)
    {
        final AudioItem pending = owner.pendingItem;

        // A result for a lookup that was cancelled or replaced finds pendingItem null or different
        // and is dropped; cancelling the progress dialog, for example, clears pendingItem before a
        // late answer arrives.
        if (pending == null || !AudioItem.isSameItem(pending, item))
            // Return and do nothing.
            return;

        // Null info is passed on as StreamInfo.none(), which showTrackInfo treats as no server
        // data.
        owner.showTrackInfo(item, info != null ? info : StreamInfo.none());
    }

    /**
     * First step of the track-info helpers after dialog 3 is removed: the lookup is no longer
     * pending, so a second result for the same item finds nothing pending.
     */
    static void resetTrackState(Audio324075 owner)
    {
        owner.trackInfoTask = null;
        owner.pendingItem = null;
    }

    /**
     * Track-info helper step: new info always opens scrolled to the top.
     */
    static void refreshTrackView(Audio324075 owner)
    {
        owner.trackInfoScrollY = 0;
    }

    /**
     * Shows the track info dialog for item with the given stream info. The pending state is
     * cleared at once, so a second result for the same item is dropped by onStreamInfoLoaded, and
     * the dialog work is posted to the handler so it runs after the current callback returns.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    // If there is no info or the info is empty, ...
                    if (info == null || info == StreamInfo.none())
                    {
                        // The progress dialog is removed in both branches so the next lookup
                        // builds a fresh one.
                        removeDialog(3);

                        // Without server data the title is the item's own and the stream section
                        // is empty, which hides it.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        removeDialog(3);

                        // With server data a non-empty stream title follows after a blank line:
                        // item title "Radio" and stream title "Song" give "Radio", the line
                        // separator twice, then "Song".
                        String nl = System.getProperty("line.separator");
                        if (info.getTitle().length() > 0)
                            trackInfoTitle = item.title + nl + nl + info.getTitle();
                        else
                            trackInfoTitle = item.title;
                        // The stream section lists status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, one per line, with no
                        // separator after the last.
                        trackInfoShoutcast = "";
                        trackInfoShoutcast += getString((info.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)) + nl;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + nl;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + nl;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                                info.maxListeners) + nl;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }

                    // Artist, album and year are emptied here, which hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog because onPrepareDialog fills the dialog
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewStreamUrl(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBadStreamUrl. A null uri is never fetched.
     */
    private boolean isNewStreamUrl(String uri)
    {
        return uri != null && !uri.equals(lastBadStreamUrl);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Codes 1, 2 and 3 come from checkStoragePermission and map to ringtone, notification and
        // alarm; pendingTrackIndex holds the track index. An empty grantResults, as happens when
        // the request is interrupted, counts as denied.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including those passed to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Second step of the sound actions. The code and track are stored first, because the answer
     * may come back later through the rationale dialog or onRequestPermissionsResult. When the
     * storage permission is already granted, the sound is set at once and the pending values are
     * cleared.
     */
    private void checkStoragePermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Determine whether we have been granted permissions, ...
        int permissionCheck = ContextCompat.checkSelfPermission(
                this, // Activity
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // If we have not, ...
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Determine whether we should explain why we need them. If we should, ...
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, // Activity
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why permissions are necessary.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permission from the user.
                                        ActivityCompat.requestPermissions(Audio324075.this, new String[]
                                                {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Request permission from the user.
                ActivityCompat.requestPermissions(this, new String[]
                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Same mapping as onRequestPermissionsResult: 1 ringtone, 2 notification, 3 alarm;
            // other codes do nothing.
            switch (requestCode)
            {
                case 1:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * From API 23, changing system settings needs a grant the user gives on a system screen, which
     * Settings.System.canWrite reports; earlier versions need no such grant, so the check passes.
     */
    private boolean canWriteSettings()
    {
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * First step of the sound actions when settings may not be written: stores the code and track,
     * explains the need, and on OK opens the system write-settings screen for this package with
     * request code 50, which onActivityResult handles. Cancel or dismissing the dialog clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Explain why permissions are necessary.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:

                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.talvano.mp3couveryamaulanaoffline"));
                                startActivityForResult(intent, 50);

                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Item ids are track indexes and group ids name the action; group 2 with id 5, for
        // example, sets track 5 as the notification sound.
        final int index = menuItem.getItemId();
        if (index == -1)
            return super.onContextItemSelected(menuItem);

        switch (menuItem.getGroupId()) {
            // The write-settings grant is checked before the storage permission; when the action
            // is disabled the item is still consumed.
            case 1: // Set as ringtone.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        checkStoragePermission(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }
                return true;
            // Groups 14 and 15 both play the track.
            case 14:
            case 15: // Play.
                playTrackAt(index);
                getEventName();
                getString(R.string.Audio324075_activity_title);
                return true;
            case 2: // Set as notification sound
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        checkStoragePermission(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }
                return true;
            case 3: // Set as alarm sound
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        checkStoragePermission(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }
                return true;
            // Only cacheable items that are not live streams are downloaded. A bound cache service
            // is called directly; without it the service is started with a DOWNLOAD intent whose
            // AUTOPLAY extra is true here and false for group 12, matching the third argument of
            // the direct call.
            case 11: // Download (+ Play)
            {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isCacheable() && !item.streamType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.talvano.mp3couveryamaulanaoffline.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.FROM_URI", item.uri);
                            intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getString(R.string.Audio324075_activity_title);
                    }
                }
                return true;
            }
            case 12: // Download
            {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isCacheable() && !item.streamType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.talvano.mp3couveryamaulanaoffline.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.FROM_URI", item.uri);
                            intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            // Cancelling needs the bound service; without it the item is consumed and nothing
            // happens.
            case 13: // Cancel download
            {
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            }
            // Deletes the cached file through the bound service, or by starting the service with a
            // DELETE intent.
            case 19: // Delete download
            {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item.uri);
                        } else {
                            Intent intent = new Intent("com.talvano.mp3couveryamaulanaoffline.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            // Pauses only when the service plays this playlist and the chosen row is its current
            // track; otherwise the item is consumed with no effect.
            case 16: // Pause
            {
                // If we have a playing service and a playlist, ...
                if (playerService != null && playlist != null) {
                    // If the playlist matches and the track is active, ...
                    if (playlist.isSame(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // Pause the player.
                        playerService.playIndex = 0;
                        playerService.setAutoplay(false);

                        Intent intent = new Intent(playerService.getPauseAction(),
                                null, this, playerService.getClass());
                        startService(intent);

                        return true;
                    }
                }
                return true;
            }
            // Same rule as pause, with the stop action.
            case 17: // Stop
            {
                // If we have a playing service and a playlist, ...
                if (playerService != null && playlist != null) {
                    // If the playlist matches and the track is active, ...
                    if (playlist.isSame(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // Stop the player.
                        playerService.playIndex = 0;
                        playerService.setAutoplay(false);

                        Intent intent = new Intent(playerService.getStopAction(),
                                null, this, playerService.getClass());
                        startService(intent);

                        return true;
                    }
                }
                return true;
            }
            // Resets the saved listening position. For the active track the service also seeks to
            // 0; for other tracks only the stored progress is reset, and only while the cache
            // service is bound. The list is redrawn when something changed.
            case 18: // Forget Bookmark
            {
                // If we have a playing service and a playlist, ...
                if (playerService != null && playlist != null) {
                    // Whether the list needs refreshing.
                    boolean notify = false;
                    // If the service is playing this playlist and track, ...
                    if (playlist.isSame(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // Seek to position 0.
                        playerService.playIndex = 0;
                        playerService.setAutoplay(false);
                        playerService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(index), 0);
                        notify = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            notify = true;
                        }
                    }
                    if (notify) {
                        // Update the list.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
            // Sets the item to look up and shows the progress dialog, whose onPrepareDialog starts
            // the lookup.
            case 6: // track info
            {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        item.streamType.isLiveStream();

                        pendingItem = item;
                        showDialog(3);
                    }
                }
                return true;
            }
            // Shares describeItem's text for the chosen row, or the app-name message if that text
            // is empty; a missing playlist or item shows an error toast instead.
            case 4: // share
            {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String message = describeItem(item);
                            if (message.length() == 0)
                                // The general share message for the short listing name.
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                return true;
            }
        }

        // Return the superclass's result.
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Builds the share text listening_to(message). With a title, the present artist, album and
     * year follow in brackets separated by commas, and remote items add their uri: title "T" with
     * artist "A" and year "Y" gives "T (A, Y)". Without a title the uri alone is used; a null item
     * gives an empty message.
     */
    private String describeItem(AudioItem item)
    {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear)
                                title += ", " + year;
                        } else if (hasYear)
                            title += year;
                    }
                    title += ")";
                }
                message = title;
                if (item.isRemote()) {
                    if (message.length() > 0)
                        message += " ";
                    message += item.uri;
                }
            } else {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    message = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Builds the row menu only for a valid index. Each entry uses the action code as group id
        // and the track index as item id, as onContextItemSelected expects; the ringtone entry
        // also needs a device with a phone.
        if (playlist != null)
        {
            if (playlist.isValidIndex(index))
            {
                AudioItem item = playlist.getItem(index);
                if (item != null)
                {
                    // The header shows the track title, or a generic title when the item is
                    // missing, in which case the track info entry is left out.
                    menu.setHeaderTitle(item.title);

                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                }
                else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                if (ringtoneEnabled && hasPhone())
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                if (notificationEnabled)
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                if (alarmEnabled)
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                if (shareEnabled)
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void updateSeekBar()
    {
        // Enables the bar only while the service plays this playlist. With a loaded track the bar
        // takes the duration as maximum and the position as progress, with -1 from either shown as
        // "0:00", and while playing progressUpdater starts polling one second later. Otherwise the
        // bar is disabled and the play button shown.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService != null && isPlaybackOfPlaylist()) {
                seekBar.setEnabled(true);
                // A track not yet loaded only zeroes the bar.
                if (!playerService.isTrackLoaded()) {
                    seekBar.setProgress(0);
                } else {
                    seekBar.setMax(playerService.getDuration());

                    // Rewrites the title from the service when the view was dropped, after onStop
                    // or playTrackAt.
                    if (trackTitleView == null)
                        setTrackTitle(playerService.getNowPlayingText());

                    int currentPosition = playerService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = playerService.getDuration();
                    setTimeTotal(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    if (playerService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                // A user drag seeks the service only while it still plays this playlist; the time
                // label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser)
                    {
                        if (fromUser && playerService != null) {
                            if (isPlaybackOfPlaylist())
                                playerService.seekTo(progress);
                            setTimeCurrent(TimeFormat.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(playerService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                updatePlayPauseButtons(false);
            }
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only manager-built playlists need refreshing on restart: if the manager last expanded,
        // expand again; if it last saved, reload with the 24-hour age.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio324075_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * "Audio".toLowerCase() gives "audio", so the name is "audio_event".
     */
    static private String getEventName()
    {
        // Event name for this activity type.
        return "Audio".toLowerCase() + "_event";
    }

    private void setTrackTitle(final String text)
    {
        // Stored before the view lookup so the text can be saved even when the view is missing.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * True only when both service and playlist exist and the service's playlist is the same one.
     */
    private boolean isPlaybackOfPlaylist()
    {
        boolean is = false;
        if (playerService != null && playlist != null)
            is = playlist.isSame(playerService.getPlaylist());
        return is;
    }

    private void setTimeCurrent(final String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void setTimeTotal(final String text)
    {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(text);
    }

    private void startBlinking()
    {
        if (blinkController != null)
            blinkController.start();
    }

    /**
     * Restores the time view to visible, so stopping during the hidden phase does not leave it
     * hidden; nothing happens before the view has been looked up.
     */
    private void stopBlinking()
    {
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the bar and the current time, looking the bar up again if onStop dropped it.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeCurrent("0:00");
    }

    /**
     * True when the cache service is bound, the uri is non-empty and a file exists at the path the
     * service gives for it.
     */
    private boolean cachedFileExists(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Plays the track at index. The playlist's current index moves first and the item is read
     * through the adapter; only with an item and a service is the playback request sent.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && playerService != null) {
            // The service takes this playlist with autoplay off before the PLAY intent, which
            // carries the chosen index.
            playerService.setPlaylist(playlist);
            playerService.playIndex = 0;
            playerService.setAutoplay(false);

            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the title view makes updateSeekBar rewrite the title from the service.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same intent and the connection
            // callback updates the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Asks the manager to load the saved playlist file, accepting one no older than
     * maxAgeMilliseconds. PlaylistManagerReceiver adopts a loaded playlist and expands from
     * resources when the answer is PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        // Tell the Audio324075_PlaylistManager to load the playlist.
        Intent intent = new Intent("com.talvano.mp3couveryamaulanaoffline.Audio324075.PlaylistManager.action.LOAD", null,
                this, Audio324075_PlaylistManager.class);
        intent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILENAME", "Audio324075_playlist.json");
        intent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from resources. The base playlist, with folder and
     * saved modes, is put in the manager's static slot before the intent starts the service, and
     * the intent names the four resource arrays and the file to save to afterwards. The refresh
     * animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.talvano.mp3couveryamaulanaoffline.Audio324075.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio324075_PlaylistManager.class);

        // Prepare the basic playlist.
        Playlist.PlaylistExpander basePlaylist = new Playlist.PlaylistExpander(this);
        basePlaylist.folder = "Audio324075/playlist_804393_622418_324075";
        basePlaylist.source = Playlist.Source.AUTOMATIC;
        basePlaylist.shuffleMode = loadShuffleMode();
        basePlaylist.repeatMode = loadRepeatMode();
        basePlaylist.className = this.getClass().getName();

        // Put it into the Audio324075_PlaylistManager for use in expanding.
        Audio324075_PlaylistManager.setCurrentPlaylist(basePlaylist.build());

        // Send the extras.
        intent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio324075_track_files);
        intent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio324075_track_titles);
        intent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio324075_track_descriptions);
        intent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio324075_track_types);
        intent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILENAME", "Audio324075_playlist.json");
        intent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Shows the current playlist: the adapter is created on the first call and later only given
     * the new playlist. The list then scrolls to the row saved by savePlaylistState, or row 0 when
     * none was saved.
     */
    private void refreshList()
    {
        // If the list UI is not initialized, ...
        if (recyclerView == null)
            // Do nothing.
            return;

        // If there is no adapter, ...
        if (recyclerView.getAdapter() == null) {
            // Create one.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio324075));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Retrieve the index of the item to scroll to.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // First-time auto-start: track 0 plays if the service is idle, or paused on some other
        // playlist. autoStartPending is cleared once a service and a playlist were both present,
        // whether or not anything played.
        if (autoStartPending && playlist != null && playerService != null) {
            boolean matches = playlist.isSame(playerService.getPlaylist());
            // Read as stopped, or paused on a different playlist; a service that is playing, or
            // paused on this same playlist, is left alone.
            if (playerService.isStopped() ||
                    playerService.isPaused() && !matches) {
                playTrackAt(0);
            }
            autoStartPending = false;
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, and, with a playlist,
     * its player state name and current track; commit writes synchronously.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null) {
            // Determine the scroll index to return to.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            // Save to preferences.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saves the current playlist through the manager: it is put in the manager's static slot, then
     * the SAVE intent names the file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.talvano.mp3couveryamaulanaoffline.Audio324075.PlaylistManager.action.SAVE", null,
                this, Audio324075_PlaylistManager.class);
        intent.putExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.FILENAME", "Audio324075_playlist.json");
        // Move the current playlist into Audio324075_PlaylistManager for saving.
        Audio324075_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reads the repeat mode saved by setRepeatMode, with OFF as the default. A stored name that is
     * not a RepeatMode constant makes valueOf throw, and the fallback to the playlist, then the
     * service, then OFF applies only when prefs is null.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        // Retrieve the last saved repeat mode.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.talvano.mp3couveryamaulanaoffline.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (playerService != null)
                repeatMode = playerService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    // Hands a newly loaded playlist to the player service, keeping its current track.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist. If the service has no playlist the
        // new one is handed over directly. If the service's playlist matches the activity's
        // current one, no index is carried over. If it neither matches the current one nor is the
        // same as the new one, the service keeps its own playlist.
        if (playerService == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = playerService.getPlaylist();
        if (servicePlaylist != null) {
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSame(newPlaylist))
                    return;
                // The service's index is kept when its item is the one the service is playing;
                // otherwise the playing item is searched in the new list, first as an item and
                // then by uri. If the playing item sits at index 5 of the new list, the new list's
                // current index becomes 5; -1 or any other invalid index is not applied.
                int currentTrack = servicePlaylist.getCurrentIndex();
                if (currentTrack == -1 || !AudioItem.isSameItem(
                        servicePlaylist.getItem(currentTrack), playerService.getCurrentItem())) {
                    AudioItem currentItem = playerService.getCurrentItem();
                    if (currentItem != null) {
                        currentTrack = newPlaylist.indexOf(currentItem);
                        if (currentTrack == -1)
                            currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                    } else
                        currentTrack = -1;
                }
                if (newPlaylist.isValidIndex(currentTrack))
                    newPlaylist.setCurrentIndex(currentTrack);
            }
            // The new playlist takes the service's playback state before it is handed to the
            // service.
            newPlaylist.playerState = playerService.getState();
        }
        playerService.setPlaylist(newPlaylist);
        playerService.playIndex = 0;
    }

    /**
     * Updates the controls from player broadcasts, but only while the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackOfPlaylist())
                return;
            if ("com.talvano.mp3couveryamaulanaoffline.broadcast.STATE_CHANGED".equals(action)) {
                String state_string = intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.extra.STATE");
                intent.getIntExtra("com.talvano.mp3couveryamaulanaoffline.extra.PLAYER_TYPE", 0);
                // valueOf needs a PlaybackState name in the STATE extra; a name that is not one
                // throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(state_string);
                switch (state) {
                // Preparing shows the title and the pause button and resets the position; Stopped
                // clears the bar and blanks the title unless it shows no_track; Playing refreshes
                // the bar and restarts polling; Paused starts the blink.
                case Preparing:
                    if (playerService != null)
                        setTrackTitle(playerService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                    break;
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }

                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.talvano.mp3couveryamaulanaoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.talvano.mp3couveryamaulanaoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeCurrent(TimeFormat.format(progress));
                }
            } else if ("com.talvano.mp3couveryamaulanaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. While the service is stopped, other text blanks the
                // title unless the title already shows no_track.
                String text = intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else
                    if (playerService != null &&
                            playerService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                setTrackTitle(text);
            } else if ("com.talvano.mp3couveryamaulanaoffline.broadcast.ERROR".equals(action)) {
                // Player errors replace the title with the message.
                String message = intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.talvano.mp3couveryamaulanaoffline.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.talvano.mp3couveryamaulanaoffline.SetRingtoneService.ERROR".equals(action);
        }
	}

    /**
     * Applies the manager's answers to the activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
	{
        @Override
		public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();
            if ("com.talvano.mp3couveryamaulanaoffline.Audio324075.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
				// Whether the player should take over the loaded playlist.
				boolean wasPlayerPlaying = playerService != null && (playerService.getPlaylist() == null ||
                                            playerService.getPlaylist().isSame(playlist));

                // The stored modes are put on the new playlist, the service is synced, the list
                // redrawn (which may auto-start), and the playlist saved back. The service takes
                // the playlist when it had none or the activity's previous one, which is why
                // wasPlayerPlaying is computed before playlist is replaced.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio324075_PlaylistManager.getCurrentPlaylist();
                // A null from the manager leaves the current playlist and controls untouched.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

					savePlaylist();

					if (wasPlayerPlaying) {
                        playerService.setPlaylist(playlist);
						playerService.playIndex = 0;
					}

					// Updates the seek bar for the adopted playlist, and a service paused on it
					// starts the blink.
					updateSeekBar();

					// If the service plays the current playlist and is paused, ...
					if (playerService != null && isPlaybackOfPlaylist() &&
							playerService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
            }
            else if ("com.talvano.mp3couveryamaulanaoffline.Audio324075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
				// Tell the Audio324075_PlaylistManager to expand the playlist.
				expandPlaylist();
            }
            else if ("com.talvano.mp3couveryamaulanaoffline.Audio324075.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
				// Whether the player should take over the expanded playlist.
				boolean wasPlayerPlaying = playerService != null && (playerService.getPlaylist() == null ||
                        playerService.getPlaylist().isSame(playlist));

                // The same adoption as for a loaded playlist, without saving or updating the seek
                // bar; the refresh animation stops even when the manager supplied no playlist.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio324075_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Update the service.
                    if (wasPlayerPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.playIndex = 0;
                    }
                }

                stopRefreshProgress();
            }
            else if ("com.talvano.mp3couveryamaulanaoffline.Audio324075.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
            }
            else if ("com.talvano.mp3couveryamaulanaoffline.Audio324075.PlaylistManager.broadcast.ERROR".equals(action))
            {
				// Only an expansion error stops the refresh animation; save and load errors are
				// ignored. valueOf throws for a name that is not a PlaylistStatus.
				String statusName = intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

    /**
     * Connection to the player service, used by onStart and playTrackAt.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder binder) {
            // The service is read from the binder's serviceReference.
            playerService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;

            // Update the controls.
            updateSeekBar();

            // A service found paused starts the time blink at once.
            if (playerService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // If there is a playlist, ...
            if (playlist != null && playerService != null) {
                // The activity adopts the service's copy when it is the same playlist, keeping its
                // current track and state, and points the adapter at it. A service with an empty
                // or no playlist gets the activity's; a service with a different non-empty
                // playlist keeps it.
                Playlist servicePlaylist = playerService.getPlaylist();
                // If the service already has a non-empty playlist, ...
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If it matches the activity playlist, use the service's copy.
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        playerService.playIndex = 0;
                        playerService.setAutoplay(false);

                        // Update the playlist UI.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    playerService.setPlaylist(playlist);
                    playerService.playIndex = 0;
                    playerService.setAutoplay(false);
                }
                // First-time auto-start, once both the playlist and the service are ready, unless
                // the service already plays or pauses this playlist.
                if (autoStartPending) {
                    // Unlike refreshList, a service playing another playlist is also switched to
                    // track 0 here; only a service already playing or paused on this playlist is
                    // left alone.
                    if (playerService.isStopped() || !playlist.isSame(playerService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    autoStartPending = false;
                }
            }

            // The indicators show the stored modes.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; connecting loads the cache file "Audio324075_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.loadCache("Audio324075_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHolder = null;
        }
    };

    /**
     * Background pass that brings the cache service's per-track records in line with the files and
     * the player. owner must be set before execute, since doInBackground reads it. The result
     * tells onPostExecute whether any record changed and the list needs redrawing, and
     * cancellation is checked between tracks.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio324075 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            if (ownerPlaylist != null && owner.cacheService != null)
            {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean queueDownloads = CachePreferences.isQueueEnabled();
                if (owner.playerService != null) {
                    // True when the service holds this playlist, whatever its playback state; only
                    // then is the service's current item compared with each track.
                    boolean playerIsPlaying = owner.playlist.isSame(owner.playerService.getPlaylist());
                    AudioItem playerItem = playerIsPlaying ? owner.playerService.getCurrentItem() : AudioItem.empty();

                    // Tracks are visited in order until the end or cancellation; null items are
                    // skipped.
                    int trackCount = owner.playlist.size();
                    for (int track = 0; track < trackCount && !isCancelled(); track++)
                    {
                        AudioItem item = owner.playlist.getItem(track);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean trackIsPlayerItem = item.isSameAs(playerItem);
                        if (owner.cacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = owner.cacheService.getItem(uri);
                            // A record marked downloaded is reset when caching is off or its file
                            // is gone; with caching on and the file deleted, for example,
                            // downloaded becomes false and changed is set.
                            if (cacheItem.downloaded && !(cacheEnabled && owner.cachedFileExists(uri))) {
                                owner.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }

                            CacheItem.CacheItemStatus status = cacheItem.status;

                            // With queueing on, a queued cacheable non-live track is sent to
                            // download again; otherwise a record left as PLAYING or STREAMING for
                            // a track the player is not on is set to STOPPED.
                            if (queueDownloads && status == CacheItem.CacheItemStatus.QUEUED)
                            {
                                if (item.isCacheable() && !item.streamType.isLiveStream())
                                    owner.cacheService.download(item.uri, false, false);
                            }
                            else
                            if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) &&
                                    (!playerIsPlaying || !trackIsPlayerItem))
                            {
                                owner.cacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                changed = true;
                            }
                        }

                        // The player's current track gets STREAMING or PLAYING while the player
                        // plays and PAUSED while it is paused.
                        if (playerIsPlaying && trackIsPlayerItem) {
                            CacheItem.CacheItemStatus playerStatus;
                            if (owner.playerService.isPlaying()) {
                                if (owner.playerService.isStreaming())
                                    playerStatus = CacheItem.CacheItemStatus.STREAMING;
                                else
                                    playerStatus = CacheItem.CacheItemStatus.PLAYING;
                            } else {
                                // In any other player state the record is left as it is and
                                // changed is not set.
                                if (!owner.playerService.isPaused())
                                    continue;
                                playerStatus = CacheItem.CacheItemStatus.PAUSED;
                            }
                            owner.cacheService.setStatus(uri, playerStatus);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without a player service only the downloaded flags are checked.
                    int trackCount = owner.playlist.size();
                    for (int track = 0; track < trackCount && !isCancelled(); track++)
                    {
                        AudioItem item = owner.playlist.getItem(track);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.hasItem(uri) && owner.cacheService.getItem(uri).downloaded
                                    && !(cacheEnabled && owner.cachedFileExists(uri))) {
                                owner.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            if (owner.playlist != null)
            {
                AudioCacheService service = owner.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // Redraws only when the pass was not cancelled, changed something and the list still
            // exists.
            if (!isCancelled() && changed && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows the pause button only when showing is true and the service plays this playlist,
     * otherwise the play button; after each call exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean showing)
    {
        boolean isShowing = showing && isPlaybackOfPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isShowing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isShowing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Polls the player position once a second while it plays. It reschedules itself only while the
     * service is playing and the bar exists, so a pause, or onStop nulling the bar, ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerService == null)
                return;

            if (seekBar != null) {
                int currentPosition = playerService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setTimeCurrent(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setTimeCurrent("0:00");
                }

                if (playerService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Works out the accent color and the muted color for inactive indicators, then tints the
     * controls and texts. With -1 the accent is the contrast color of the toolbar theme's color,
     * and without a toolbar theme the previous accent stays. The inactive color equals the accent
     * unless a toolbar theme exists, in which case it is a muted mix of the toolbar color and the
     * accent.
     */
    private void applyThemeColors(int currentColor)
    {
        // If no color was passed in, derive it from the toolbar theme.
        if (currentColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                currentColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, theme));
                accentColor = currentColor;
            }
        } else
            accentColor = currentColor;

        // The color of the inactive shuffle and repeat indicators.
        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            inactiveColor = ThemeUtils.getMutedColor(ThemeUtils.getThemeColor(this, toolbarTheme), accentColor);

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(accentColor);

        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(accentColor);

        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null)
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null)
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Both indicators start in the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch an active mode to the accent.
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        text = (TextView)findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(accentColor);
    }

    /**
     * Final step of the sound actions. It needs mounted external storage, a playlist, a valid
     * index and an item that is not a live stream, and a ringtone also needs a phone; each failure
     * shows its own toast. Otherwise SetRingtoneService is started with the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsSound(int file_index, int sound_type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(file_index))
                    item = playlist.getItem(file_index);
                if (item != null) {
                    if (item.streamType.isLiveStream()) {
                        Toast.makeText(Audio324075.this, getString(R.string.unable_to_set_live_stream, soundTypeName(sound_type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (hasPhone() || sound_type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.talvano.mp3couveryamaulanaoffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.talvano.mp3couveryamaulanaoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.talvano.mp3couveryamaulanaoffline.SetRingtoneService.RINGTONE_TYPE", sound_type);
                        startService(intent);
                    } else
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(sound_type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String soundTypeName(int soundType)
	{
		int type;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				type = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				type = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				type = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(type);
	}

	/**
	 * A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE means no phone.
	 */
	private boolean hasPhone()
	{
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
			Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    /**
     * Before the menu exists the request is remembered in refreshInProgress, which
     * onCreateOptionsMenu acts on; with the item present the progress layout replaces its icon at
     * once.
     */
    private void startRefreshProgress()
    {
        // If no menu item, ...
        if (refreshItem == null) {
            // Prepare to start the refresh animation when it is ready.
            refreshInProgress = true;
        } else {
            // Start the refresh animation.
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshInProgress = false;
        }
    }
    /**
     * Clears the progress view, if any, and the deferred request.
     */
    private void stopRefreshProgress()
    {
        // If there is a menu item, ...
        if (refreshItem != null)
            // Stop the refresh animation.
            MenuItemCompat.setActionView(refreshItem, (View) null);

        // We are no longer busy refreshing.
        refreshInProgress = false;
    }

	// Shows a confirmation dialog with the given message.
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
	{
        // The same listener serves OK and Cancel and tells them apart by the button it receives;
        // dismissing without a button goes to cancelListener.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
			.create()
            .show();
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

    /**
     * Sets the shuffle mode on the local playlist and the service's, persists it under
     * "PLAYLIST_MODE" and updates the indicator. SHUFFLE reshuffles the local list on each call,
     * and the service's list too unless it has the same items as the local one; SEQUENTIAL only
     * changes the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast_message) {
        // Update the local playlist, if any.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Update the service playlist, if any.
        Playlist servicePlaylist = null;
        if (playerService != null)
            servicePlaylist = playerService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Reshuffle the service playlist unless it has the same items as the local one.
                if (playlist == null || !servicePlaylist.hasSameItems(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Make the shuffle setting persist.
        SharedPreferences prefs = getSharedPreferences("com.talvano.mp3couveryamaulanaoffline.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast_message != null && toast_message.length() > 0)
            showToast(toast_message);
    }

    /**
     * Reads the mode saved by setShuffleMode, SEQUENTIAL by default; an unknown stored name makes
     * valueOf throw, and the fallback chain applies only when prefs is null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        // Retrieve the last saved shuffle mode.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.talvano.mp3couveryamaulanaoffline.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (playerService != null)
                shuffleMode = playerService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * SEQUENTIAL restores the plain icon in the inactive tint; SHUFFLE keeps the icon and tints it
     * with the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the accent,
     * ALL_TRACKS the repeat icon in the accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode) {
                default:
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service through its setter and to the local playlist's field,
     * updates the indicator, persists it under "REPEAT_MODE" and shows the toast if one is given;
     * loadRepeatMode reads it back for every playlist the activity builds or adopts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast_message)
    {
        // Update the repeat mode in the player if it exists.
        if (playerService != null)
            playerService.setRepeatMode(mode);

        // Update the repeat mode in the local playlist if it exists.
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        // Save the repeat mode for future use.
        SharedPreferences prefs = getSharedPreferences("com.talvano.mp3couveryamaulanaoffline.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast_message != null && toast_message.length() > 0)
            showToast(toast_message);
    }

    /**
     * Overridden with an empty body, so the base class's version does not run.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }
}
