/*
 * Shows a list of audio tracks with a transport bar and drives playback through a bound
 * AudioService, while a second bound AudioCacheService handles downloads and cached files. In
 * onCreate the playlist is either built straight from four resource arrays or, when expandable,
 * requested from the playlist manager service, whose answer comes back as a local broadcast that
 * PlaylistManagerReceiver installs and reconciles with the service's own playlist. onStart binds
 * both services and registers three receivers, and onStop undoes all of it, so service callbacks
 * and broadcasts reach the activity only between those two calls. Shuffle and repeat modes are
 * kept in a private preferences file and written to both the activity's playlist and the
 * service's. Context-menu items encode an action as the group id and the track position as the
 * item id, and the ringtone actions pass through permission steps that keep their request in
 * pendingRequestCode and pendingRequestArg.
 */
package com.obrevik.nussadanraramp3;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.content.res.Resources;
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
import android.support.v4.content.LocalBroadcastManager;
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
import java.util.ArrayList;

/**
 * Acts as the click listener for the transport buttons and as the item-click and context-menu
 * listener that PlaylistAdapter calls back with a track position.
 */
public class Audio616990 extends AndromoActivity 
    implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, 
        PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Ids for the framework's managed dialogs. showDialog(DIALOG_GETTING_INFO) shows a spinner,
     * and onPrepareDialog starts the info fetch. When the fetch finishes, showTrackInfo removes
     * the spinner and shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one checker. isParentReachable is the only
     * code here that consults it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not chosen yet, and onCreate then replaces it with the app's default index. The
     * share actions use it to pick the site name for their fallback text.
     */
    int titleIndex = -1;
    /**
     * Holds the menu group (1 ringtone, 2 notification, 3 alarm) and the track position while a
     * permission dialog, the system permission prompt or the write-settings screen is open. -1 in
     * both means nothing is pending, and every outcome resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Read from PodcastPreferences in onStart. The intents built in this class pass player type 0
     * regardless of this value.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors start at the same fixed value and are replaced by applyThemeColors during
     * onCreate. Primary tints the main controls; secondary tints the shuffle and repeat indicators
     * while those modes are off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Last swatch color other than -1 received in onToolbarSwatchReady. It is painted as the
     * background of the music controls.
     */
    private int swatchColor;
    /**
     * serviceBound is true from onServiceConnected until onStop or onServiceDisconnected.
     * bindRequested stops onStart from issuing a second bind while the first is still connecting;
     * onStop clears both so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Mirrors the text last given to setTrackTitle and is saved across recreation. Several places
     * compare it with the no_track string to decide whether the title may be overwritten or
     * cleared.
     */
    private String statusText;
    /**
     * Each flag gates both adding the matching context-menu entry and acting on it when it is
     * selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every run of blinkRunner, so the current-time label alternates between visible
     * and invisible.
     */
    private boolean timeLabelVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so posted work runs on the UI
     * thread. showTrackInfo and onPrepareDialog use it to defer dialog changes to a later pass of
     * the message loop.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display at creation time, or -1 when the window manager returns no
     * display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, or -1. It is consumed, then reset to -1, by
     * whichever of updatePlaylistView or onServiceConnected first has both a playlist and a
     * service.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Non-null only while the options menu holds the refresh item. The item is kept only when
     * needRefresh is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner made before the menu existed.
     * onCreateOptionsMenu starts the spinner when this is set, and it is also saved across
     * recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh menu item is kept. It becomes true for expandable playlists and is
     * restored from saved state.
     */
    private boolean needRefresh;
    /**
     * The list shown by the adapter. It can be replaced by the manager's loaded list, or by the
     * service's own object when both describe the same playlist.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A one-shot task created each time the cache service connects. onStop cancels it and drops
     * the reference.
     */
    private CacheStatusTask cacheTask;
    private AudioCacheControl cacheHandle;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Delivers broadcasts only within this app's process. All three receivers are registered
     * through it.
     */
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Chooses between the manager-backed playlist and the fixed one built from resources. It also
     * decides whether onStop saves the playlist and whether onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. It is cleared once
     * track 0 or a pending track has been handled, so auto-play happens at most once per launch.
     */
    private boolean autoPlayFirst;
    /**
     * Set when the activity hands over state for a configuration change, and cleared again in
     * onPause.
     */
    private boolean retained;

    /**
     * Taken from the binder in onServiceConnected. Neither onStop nor onServiceDisconnected clears
     * it; only onDestroy does. Code that acts on playback therefore also checks isCurrentPlaylist
     * or the service's state.
     */
    private AudioService audioService;
    /**
     * Found lazily by findViewById and then cached. onStop clears trackTitleView and seekBar, so
     * the next call looks them up again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;


    @Override
    protected boolean isParentReachable() {
        // Passes "material" to the shared checker together with this activity.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio616990_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called by the base activity to inflate the audio_main layout.
     */
    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Steps in order: wire the controls, set up the list, restore saved state, read the launch
        // extras, then obtain the playlist. Each later step depends on fields set by the earlier
        // ones.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio616990_activity_title);

        // Replaces the stub with the music_controls layout. With NO_ID the inflated root keeps the
        // id from its own layout rather than taking the stub's id.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are optional. Each null check lets the screen run with whatever subset the
        // layout provides. Play and pause are kept in fields because updatePlayPauseButtons
        // toggles their visibility later.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so the many notifyDataSetChanged calls here do not trigger a re-measure of the list
        // itself.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (titleIndex == -1) {
            titleIndex = AppInfo.getDefaultTitleIndex(this);
        }

        // Becomes true when the info dialog was showing or an info fetch was in progress when
        // state was saved. It forces a fresh playlist load further down.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState exactly.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastFailedHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null item means the getting-info spinner was pending. When the framework
            // restores that managed dialog it calls onPrepareDialog, which restarts the fetch from
            // this item.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is pushed to the view at once, so the bar does not flash the
            // no-track text before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores the refresh-spinner request and the menu and expandable flags. The
            // expandable flag is used further down only while the manager is busy.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean startFromNotification = false;
        Intent startIntent = getIntent();
        if (startIntent != null) {
            pendingAutoPlayTrack =
                    startIntent.getIntExtra("AutoPlayTrack", -1);

            startFromNotification =
                    startIntent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh start from the launcher gives true. A start from the notification, or
        // any recreation with saved state, gives false.
        autoPlayFirst = savedInstanceState == null && !startFromNotification;

        // While the manager is still loading or expanding (for example across a rotation) no new
        // request is sent; the pending result arrives through PlaylistManagerReceiver. Only an
        // expansion restarts the spinner, a plain load does not.
        if (Audio616990_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this);
            }

            if (Audio616990_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // With no manager work in progress, the expandable flag decides where the playlist
            // comes from.
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                needRefresh = true;

                long maxAgeMillis;
                // A max age of 0 makes the manager reload the playlist instead of using a cached
                // copy when the track info dialog is showing or being restored. Otherwise a cached
                // copy up to the manager's default age of one day is used.
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = Audio616990_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS;
                }

                // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The second one
                // makes the receiver call expandPlaylist, which builds the list from resources.
                Intent intent = new Intent("com.obrevik.nussadanraramp3.Audio616990.PlaylistManager.action.LOAD", 
                    null, this, Audio616990_PlaylistManager.class);
                intent.putExtra("com.obrevik.nussadanraramp3.PlaylistManager.extra.FILENAME", "Audio616990_playlist.json");
                intent.putExtra("com.obrevik.nussadanraramp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);

                startService(intent);
            } else {
                // A fixed playlist is built directly from four parallel resource arrays of files,
                // titles, descriptions and types. Because playlist is still null here,
                // getShuffleMode and getRepeatMode fall back to the stored preferences or their
                // defaults.
                Playlist.PlaylistBuilder builder = 
                    new Playlist.PlaylistBuilder(this);
                builder.id = "Audio616990/playlist_0";
                builder.expandState = Playlist.PlaylistBuilder.ExpandState.FIXED;
                Resources res = getResources();
                builder.setTracks(
                    res.getStringArray(R.array.Audio616990_track_files), 
                    res.getStringArray(R.array.Audio616990_track_titles), 
                    res.getStringArray(R.array.Audio616990_track_descriptions), 
                    res.getStringArray(R.array.Audio616990_track_types)
                );

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();

                // Attaches the adapter. Auto-play happens here only if the service is already
                // bound, which on a first launch it usually is not, so onServiceConnected handles
                // it.
                updatePlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(
            this, findViewById(R.id.contentAdLayout));

        WindowManager windowMgr = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display defaultDisplay = windowMgr.getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 means no toolbar swatch is known yet, so the colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the content-ad load into the same container once the base activity reports that
        // delayed ad loading is possible.
        AdManager.loadContentAd(
            this, findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Sets the two colors and tints the controls with them. -1 selects the toolbar theme's primary
     * color; if the theme attribute does not resolve, primaryColor keeps its previous value.
     * Secondary starts as a copy of primary and is replaced by the themed secondary when the
     * attribute resolves. SRC_IN keeps each icon's shape and replaces its color.
     */
    private void applyThemeColors(int swatchSecondaryColor) {
        if (swatchSecondaryColor == -1) {
            int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            primaryColor = swatchSecondaryColor;
        }

        // Secondary falls back to primary, so without a toolbar theme all controls get one color.
        secondaryColor = primaryColor;

        int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }

        ImageView playButtonView = findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonView = findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView previousView = findViewById(R.id.prev);
        if (previousView != null) {
            previousView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat take the secondary color here. updateShuffleIcon and updateRepeatIcon
        // later switch them to primary while their mode is on.
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }
    
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchSecondaryColor) {
        // -1 means the swatch has no color. The background is then left as it was, but the tints
        // are still reapplied below.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout mediaControls = findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(this.swatchColor);
            }
        }

        // A swatchSecondaryColor of -1 falls back to the theme colors inside applyThemeColors.
        applyThemeColors(swatchSecondaryColor);
    }

    // Analytics event name for this activity type.
     private static String getEventName() {
        // Example: "Audio" becomes "audio_event".
        String eventName = "Audio";
        eventName = eventName.toLowerCase() + "_event";
        return eventName;
    }

    @Override
    public void onStart() {
        // Runs on every return to the foreground. It rebinds what onStop released and then syncs
        // the controls with the service.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed. serviceConnection finishes the setup
        // asynchronously once the binder arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent svcIntent =
                new Intent("com.obrevik.nussadanraramp3.audio.action.START",
                    null, this, AudioService.class);
            svcIntent.putExtra("com.obrevik.nussadanraramp3.extra.PLAYER_TYPE", 0);
            bindService(svcIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Rebinds on each start because onStop always unbinds. cacheServiceConnection then chooses
        // the cache file and starts the status scan.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers exist only between onStart and onStop, so broadcasts sent while the activity
        // is stopped are missed. The updateSeekBar call at the end resyncs the UI from the
        // service's state instead.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obrevik.nussadanraramp3.broadcast.STATE_CHANGED");

            filter.addAction("com.obrevik.nussadanraramp3.broadcast.NOW_PLAYING_TEXT_CHANGED");

            filter.addAction("com.obrevik.nussadanraramp3.broadcast.POSITION_CHANGED");

            filter.addAction("com.obrevik.nussadanraramp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.obrevik.nussadanraramp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Listens for the ringtone service's success and error broadcasts.
        if (ringtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.obrevik.nussadanraramp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obrevik.nussadanraramp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listens for every outcome of the playlist manager: load, failed load, save, expansion
        // and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.obrevik.nussadanraramp3.Audio616990.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obrevik.nussadanraramp3.Audio616990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obrevik.nussadanraramp3.Audio616990.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obrevik.nussadanraramp3.Audio616990.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obrevik.nussadanraramp3.Audio616990.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the first connection audioService is null, so this shows the idle, disabled
        // state.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are refreshed on restart only for manager-backed playlists.
        if (playlistExpandable) {
            AdManager.refreshAds();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the list scroll position and the playlist's state before the activity may be
        // stopped or killed.
        saveListState();

        retained = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, because that work ends with its own
        // save; expandPlaylist asks for a save after expanding.
        if (playlistExpandable && !Audio616990_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling with true may interrupt the background scan. A cancelled task skips its
        // adapter refresh in onPostExecute.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Resetting bindRequested together with serviceBound lets the next onStart bind again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next updateSeekBar and setTrackTitle look the views up again.
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshPending, so a spinner request still waiting for the menu is dropped.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels an info fetch that is still running, so its callback is less likely to post
        // dialog work for a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being recreated for a configuration change; onPause clears
        // the flag again.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // An item is stored only while the getting-info spinner is pending. Its presence on
        // restore restarts the fetch.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastFailedHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's scroll view only while the dialog is
        // showing; otherwise the last known value is written.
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. The builder below carries
     * only the identity and modes; the track data goes by resource id in the extras. The manager
     * is asked to save the result to the json file and answers with PLAYLIST_EXPANDED, which stops
     * the spinner.
     */
    private void expandPlaylist() {
        Intent intent = 
            new Intent("com.obrevik.nussadanraramp3.Audio616990.PlaylistManager.action.EXPAND", 
                null, getApplicationContext(), Audio616990_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = 
            new Playlist.PlaylistBuilder(this);

        builder.id = "Audio616990/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        // The playlist reaches the manager through a static setter rather than through the intent.
        Audio616990_PlaylistManager.setCurrentPlaylist(
            builder.build());

        intent.putExtra("com.obrevik.nussadanraramp3.PlaylistManager.extra.FILES_RES_ID", 
            R.array.Audio616990_track_files);
        intent.putExtra("com.obrevik.nussadanraramp3.PlaylistManager.extra.TITLES_RES_ID", 
            R.array.Audio616990_track_titles);
        intent.putExtra("com.obrevik.nussadanraramp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
            R.array.Audio616990_track_descriptions);
        intent.putExtra("com.obrevik.nussadanraramp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
            R.array.Audio616990_track_types);

        intent.putExtra("com.obrevik.nussadanraramp3.PlaylistManager.extra.FILENAME", 
            "Audio616990_playlist.json");
        // Because of this save, onStop does not save again while an expansion is still running.
        intent.putExtra("com.obrevik.nussadanraramp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // If the menu is not built yet, this records the request in refreshPending instead.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * restores the scroll position and may start auto-play. Auto-play needs both a playlist and a
     * service; if either is missing, the pending track is left for onServiceConnected.
     */
    private void updatePlaylistView() {
        RecyclerView recycler = recyclerView;
        if (recycler == null) {
            return;
        }
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter == null) {
            PlaylistAdapter playlistAdapter =
                new PlaylistAdapter(this, this, this, playlist);
            recycler.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(currentPlaylist);
                // Auto-play starts only when the service is stopped, or is paused on a different
                // playlist. Example: pendingAutoPlayTrack 3 with the service paused on this same
                // list plays nothing, but the pending value is still cleared.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(currentPlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio616990");
    }

    /**
     * Selects the index in the playlist, then checks through the adapter that an item exists
     * there. Only with an item and a service does it hand the playlist to the service and send the
     * play action with TRACK_INDEX. startPosition 0 makes playback start at the beginning.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            item = playlistAdapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent =
                new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
            intent.putExtra("com.obrevik.nussadanraramp3.extra.TRACK_INDEX", index);
            startService(intent);

            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;

            // If the service is not bound yet, binding with the same play intent lets
            // onServiceConnected finish the setup. Otherwise the bar is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file shared by the shuffle and repeat modes. It is separate from the
        // per-activity preferences that hold the list scroll position.
        return getSharedPreferences("com.obrevik.nussadanraramp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Example: with nothing stored, the default "OFF" is parsed and
     * OFF is returned. The playlist and service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = getPrefRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }
        return result;
    }

    /**
     * Pushes the mode to the service and the playlist, updates the icon, stores the enum name and
     * shows the optional toast. commit writes synchronously, so getRepeatMode reads the new value
     * at once.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Same order as getRepeatMode: the stored preference with its SEQUENTIAL default first, then
     * the playlist, then the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode result = getPrefShuffleMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return result;
    }

    /**
     * Choosing SHUFFLE reshuffles the activity's playlist every time, then updates the service's
     * playlist, the icon and the stored preference.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse this activity's shuffle order when it fits the service's playlist.
                boolean restoredOrder = false;
                if (playlist != null) {
                    if (playlist.shuffleOrder != null) {
                        // Example: an activity order of 10 entries is copied into a service
                        // playlist of 10 items, but a service playlist of 12 items shuffles
                        // itself. The copy is a new list, so the two playlists do not share one
                        // order object.
                        if ((servicePlaylist.items == null) ||
                                (servicePlaylist.items.size() == 0) ||
                                (playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                            servicePlaylist.shuffleOrder =
                                new ArrayList<>(playlist.shuffleOrder);
                            restoredOrder = true;
                        }
                    }
                }

                if (!restoredOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * valueOf throws for a stored string that is not an enum name. The only writer here,
     * setRepeatMode, stores mode.name(), so values written by this class always parse.
     */
    private Playlist.RepeatMode getPrefRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name())
            );
        }

        return result;
    }

    private Playlist.ShuffleMode getPrefShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name())
            );
        }

        return result;
    }

    /**
     * Uses this activity's own preferences, not getPrefs. With nothing stored it scrolls to
     * position 0.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        LinearLayoutManager layoutMgr = layoutManager;
        if (layoutMgr != null) {
            // NO_POSITION, for example with an empty or fully clipped list, is stored as 0.
            int firstCompletelyVisiblePosition =
                    layoutMgr.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisiblePosition == RecyclerView.NO_POSITION) {
                firstCompletelyVisiblePosition = 0;
            }

            SharedPreferences.Editor editor = null;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisiblePosition);

                    // The player state and current index are stored next to the scroll position
                    // only when a playlist exists.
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
     * The share item is promoted to an always-visible action. The refresh item is kept only when
     * needRefresh is set, and a spinner requested earlier through refreshPending is started as
     * soon as the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);

            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the inflater and menu on to the base activity's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the radio entry in each submenu that matches the current mode. Any shuffle mode other
     * than SEQUENTIAL checks "on". Repeat maps OFF to off, ONE_TRACK to single and ALL_TRACKS to
     * all.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenu;
        SubMenu sub;
        MenuItem subItem;
        int shuffleItemId;
        int repeatItemId;

        submenu = menu.findItem(R.id.shuffle_mode);
        if (submenu != null) {
            sub = submenu.getSubMenu();
            if (sub != null) {
                shuffleItemId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_on;
                }
                subItem = sub.findItem(shuffleItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        submenu = menu.findItem(R.id.repeat_mode);
        if (submenu != null) {
            sub = submenu.getSubMenu();
            if (sub != null) {
                repeatItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();

                if (mode == Playlist.RepeatMode.ONE_TRACK) {
                    repeatItemId = R.id.repeat_mode_single;
                } else if (mode == Playlist.RepeatMode.ALL_TRACKS) {
                    repeatItemId = R.id.repeat_mode_all;
                }
                subItem = sub.findItem(repeatItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set handled return true. Anything else, including the two shuffle entries, which
     * leave handled false after acting, is also passed to the base class, and its return value is
     * used.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat changes apply only when a playlist exists; without one the selection falls
            // through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The scroll position is saved first, so the list can return to the same place once
            // the expanded playlist is shown.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio616990");
                handled = true;
                break;
            // The text is built from the best source available: the service's now-playing text
            // plus the URI for a remote item; otherwise the activity playlist's current item;
            // otherwise the site name.
            case R.id.share:
                String shareText = "";
                // A title equal to the no_track string is not shared. Example: title "Song" on a
                // remote item gives the listening_to text for "Song", a space, then the item's
                // URI.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = getListeningText(currentItem);
                    }
                }

                // Used when neither source produced any text.
                if (shareText.length() == 0) {
                    String siteName = AppInfo.getTitle(this, titleIndex);
                    shareText = getString(R.string.listening_to, siteName);
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                handled = true;
                break;
        }


        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Tells whether the service is playing this activity's playlist. It is false whenever the
     * service or the playlist is missing, and the UI uses it to decide whether the service's
     * playback belongs to this screen.
     */
    private boolean isCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist other = audioService.getPlaylist();
            return playlist.isSamePlaylist(other);
        } else {
            return false;
        }
    }

    private ServiceConnection serviceConnection =
        new ServiceConnection() {
            // Runs on the main thread after bindService succeeds. It refreshes the bar, reconciles
            // the two playlists and then handles auto-play.
            public void onServiceConnected(ComponentName className,
                    IBinder rawBinder) {
                ServiceBinder binder = (ServiceBinder)rawBinder;
                audioService = (AudioService)binder.serviceRef.get();
                serviceBound = true;

                updateSeekBar();

                // A paused service playing this list makes the time label start blinking.
                if (audioService != null && isCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }

                // If the service has no tracks, it is given this playlist. If it already holds the
                // same playlist, the activity adopts the service's object, so the current index
                // and shuffle order are shared, and the adapter is pointed at it.
                if (playlist != null && audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        if (playlist.isSamePlaylist(serviceList)) {
                            playlist = serviceList;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = null;
                            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                            if (recyclerAdapter != null) {
                                adapter = (PlaylistAdapter)recyclerAdapter;
                            }

                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    }
                    // Unlike updatePlaylistView, this path starts the track without checking
                    // whether the service is already playing.
                    if (pendingAutoPlayTrack >= 0) {
                        playTrack(pendingAutoPlayTrack);
                        pendingAutoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }

                updateModeIndicators();
            }

            public void onServiceDisconnected(ComponentName className) {

                // Only the flag is cleared; the service reference stays until onDestroy.
                serviceBound = false;
            }
        };


    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
                // Opens or switches to the shared cache file, merges this activity's own cache
                // file into it, then starts a status scan of the playlist.
                public void onServiceConnected(ComponentName className,
                                               IBinder rawBinder) {
                    ServiceBinder binder = (ServiceBinder) rawBinder;
                    audioCacheService = (AudioCacheService) binder.serviceRef.get();
                    cacheBound = true;

                    // Switch the service to the shared cache file, saving and closing any other open one.
                    AudioCacheService cacheService = audioCacheService;
                    String cacheFileName = "audio_cache.dat";
                    if (cacheFileName.length() > 0) {
                        if (cacheService.cacheMap != null) {
                            if (!cacheFileName.equals(cacheService.currentFileName)) {
                                // The second argument of setCurrentFile is true only when no file was
                                // open yet.
                                if (cacheService.currentFileName == null
                                        || cacheService.currentFileName.length() <= 0) {
                                    cacheService.setCurrentFile(cacheFileName, true);
                                } else {
                                    cacheService.save(cacheService.currentFileName);
                                    cacheService.closeCache(cacheService.currentFileName);
                                    cacheService.setCurrentFile(cacheFileName, false);
                                }
                            }
                        } else {
                            // Without a cache map, the file is opened with false as the second
                            // argument.
                            cacheService.setCurrentFile(cacheFileName, false);
                        }
                    }

                    // Merge this activity's own cache file into the shared one.
                    String filename = "Audio616990_cache.dat";
                    if (filename.length() > 0
                            && !AudioCacheService.isMarkedNotFound(cacheService, filename)
                            && !filename.equals(cacheService.currentFileName)) {
                        Intent svcIntent = new Intent(cacheService,
                                AudioCacheLoader.class);
                        svcIntent.putExtra("com.obrevik.nussadanraramp3.extra.FILENAME", filename);
                        svcIntent.putExtra("com.obrevik.nussadanraramp3.extra.MERGE_AND_DELETE", true);
                        cacheService.startService(svcIntent);
                    }

                    // The task is given the activity explicitly. doInBackground runs on a worker
                    // thread and onPostExecute back on the main thread.
                    cacheTask = new CacheStatusTask();
                    cacheTask.activity = Audio616990.this;
                    cacheTask.execute();

                }

                public void onServiceDisconnected(ComponentName className) {

                    // cacheHandle is cleared together with the bound flag.
                    cacheBound = false;
                    cacheHandle = null;
                }
            };

    /**
     * The item id of every entry is the track position, so onContextItemSelected reads the
     * position from getItemId and the action from the group id. An invalid position adds nothing.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);

                // Group ids: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);

                    menu.add(6, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Setting a ringtone is offered only on devices that report a phone type.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, position, 0,
                            R.string.audio_context_menu_share);
                }

                // Group ids 11 to 19: the cache entries only for tracks that can be cached.
                if (audioItem != null && audioItem.isCacheable()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
                }
                // The playback entries are added for every valid position, cacheable or not.
                menu.add(14, position, 0, R.string.audio_context_menu_stream);
                menu.add(15, position, 0, R.string.audio_context_menu_play);
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_seek_to_start);

            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String shareText;
        Intent sendIntent;
        boolean handled = false;
        // The position comes back as the item id set in onCreateContextMenu.
        int position = item.getItemId();
        if (position != -1) {
            // Every matching group ends with handled set to true, even when its checks skip the
            // action. Unknown groups go to the base class.
            switch (item.getGroupId()) {
                case 4: // share
                    if (shareEnabled) {
                        sendIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem =
                                    playlist.getItem(position);

                            if (audioItem != null) {
                                shareText = getListeningText(audioItem);

                                if (shareText.length() == 0) {
                                    String siteName = AppInfo.getTitle(this, titleIndex);
                                    shareText = getString(R.string.listening_to, siteName);
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).
                                        show();
                            }

                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);

                        }

                    }
                    break;
                // Changing a ringtone needs the write-settings permission first. When it is
                // missing, the settings screen is offered; on return, onActivityResult re-enters
                // requestRingtonePermission with the stored position.
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(
                                    2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Storing the item and showing the spinner dialog is enough, because
                // onPrepareDialog starts the fetch from trackInfoItem.
                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {

                            trackInfoItem = audioItem;

                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;
                // Downloads the track and plays it once the download completes. Live streams and
                // items that cannot be cached are ignored.
                case 11: // download to cache and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                // A fresh request code per PendingIntent keeps one download's play
                                // intent from being merged with another's. PendingIntents with the
                                // same request code and an equal intent are shared, and extras are
                                // not compared.
                                int requestCode = NotificationIds.nextId();

                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent svcIntent = new
                                        Intent("com.obrevik.nussadanraramp3.audio.action.PLAY",
                                        null, this, AudioService.class);
                                svcIntent.putExtra("com.obrevik.nussadanraramp3.extra.TRACK_INDEX", position);
                                svcIntent.putExtra("com.obrevik.nussadanraramp3.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    svcIntent.putExtra("com.obrevik.nussadanraramp3.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                svcIntent.putExtra("com.obrevik.nussadanraramp3.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio616990_PlaylistManager.getPrefsName());
                                if (title != null && ! title.isEmpty()) {
                                    svcIntent.putExtra("com.obrevik.nussadanraramp3.extra.TITLE", title);
                                }


                                // Carries a nested PendingIntent that starts the manager's load of
                                // the playlist file, next to the playlist id and manager prefix.
                                Intent loadPlaylistIntent =
                                    Audio616990_PlaylistManager.createLoadIntent(this,
                                        "Audio616990_playlist.json");
                                svcIntent.putExtra(
                                    "com.obrevik.nussadanraramp3.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                        this, NotificationIds.nextId(),
                                        loadPlaylistIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(this,
                                        requestCode, svcIntent, 0);
                                if (pendingIntent != null) {
                                    // A bound cache service is called directly. Otherwise the same
                                    // request goes out as a DOWNLOAD intent with AUTOPLAY true and
                                    // the play intent attached.
                                    if (audioCacheService != null) {
                                        audioCacheService.
                                                downloadFile(audioItem.uri,
                                                        false, true, pendingIntent);
                                    } else {
                                        Intent intent = new
                                                Intent("com.obrevik.nussadanraramp3.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.obrevik.nussadanraramp3.extra.FROM_URI",
                                                audioItem.uri);
                                        intent.putExtra("com.obrevik.nussadanraramp3.extra.AUTOPLAY", true);
                                        intent.putExtra("com.obrevik.nussadanraramp3.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(intent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Audio", "Play", "Audio616990");
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).
                                            show();
                                }
                            }
                        }
                    }

                    break;
                // Download only, with AUTOPLAY false, under the same cacheable and not-live rules
                // as group 11.
                case 12: // download to cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable()
                                && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new
                                        Intent("com.obrevik.nussadanraramp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obrevik.nussadanraramp3.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.obrevik.nussadanraramp3.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Needs a bound cache service with a cache map. A cancel is sent only while the
                // track is QUEUED or DOWNLOADING, addressed to the downloader with a timestamp and
                // the current cache file name.
                case 13: // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {

                            AudioCacheService cacheService = audioCacheService;
                            String uri = audioItem.uri;
                            if (cacheService.cacheMap != null &&
                                    uri != null && uri.length() > 0) {
                                CacheItem.Status status = cacheService.cacheMap.getStatus(uri);
                                if (status == CacheItem.Status.QUEUED ||
                                        status == CacheItem.Status.DOWNLOADING) {
                                    Intent intent =
                                            new
                                                Intent("com.obrevik.nussadanraramp3.FileDownloader.action.CANCEL",
                                                    null,
                                                    cacheService.getApplicationContext(),
                                                    FileDownloader.class);
                                    intent.putExtra("com.obrevik.nussadanraramp3.extra.FROM_URI", uri);
                                    intent.putExtra("com.obrevik.nussadanraramp3.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    intent.putExtra("com.obrevik.nussadanraramp3.extra.AUDIO_CACHE_FILENAME",
                                            cacheService.currentFileName);
                                    cacheService.startService(intent);
                                }
                            }

                        }
                    }
                    break;
                // Groups 14 and 15 both start the track through playTrack.
                case 14: // stream
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio616990");
                    break;
                case 15: // play
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio616990");
                    break;
                // Pauses only when the service plays this playlist and the position is its current
                // track; any other row does nothing.
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean playlistsEqual = playlist.isSamePlaylist(servicePlaylist);
                        if (playlistsEqual) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);

                                Intent intent = new
                                        Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean playlistsEqual = playlist.isSamePlaylist(servicePlaylist);
                        if (playlistsEqual) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);

                                Intent intent = new
                                        Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                // For the current track of the service's playlist, it seeks the service to 0 and
                // clears the stored cache progress. For any other track only the stored progress
                // is cleared, if the cache service is bound. The adapter is refreshed only when
                // something was reset.
                case 18: // seek to start
                    if (audioService != null && playlist != null) {
                        boolean progressReset = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean playlistsEqual = playlist.isSamePlaylist(servicePlaylist);
                        if (playlistsEqual && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.
                                        setProgress(playlist.getUri(position), 0);
                            }
                            progressReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.
                                    setProgress(playlist.getUri(position), 0);
                            progressReset = true;
                        }
                        if (progressReset) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes through the bound cache service, or through a DELETE intent to the cache
                // service when not bound.
                case 19: { // delete from cache
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new
                                        Intent("com.obrevik.nussadanraramp3.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.obrevik.nussadanraramp3.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            return super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Asks for storage access before setting a ringtone, notification or alarm sound. The type
     * doubles as the permission request code, so onRequestPermissionsResult can map the answer
     * back to the same action. With access already granted, the sound is set at once and the
     * pending values are cleared.
     */
    private void requestRingtonePermission(final int type, int position) {
        boolean permitted = false;
        pendingRequestCode = type;
        pendingRequestArg = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                !=
                PackageManager.PERMISSION_GRANTED) {


            // When the system advises a rationale, the explanation dialog comes first and OK then
            // sends the request. Cancel, back or an outside touch clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio616990.
                                                        this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        }, 
                    new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        }
                );
            } else {
                // The result arrives in onRequestPermissionsResult under request code 1, 2 or 3.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            permitted = true;

            switch (type) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
        }

        if (permitted) {
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by which. The cancel listener
     * covers dismissal by back or by touching outside.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Codes 1 to 3 set the matching sound for pendingRequestArg when the first result is granted.
     * grantResults can be empty when the request was interrupted, hence the length check. The
     * pending values are cleared after any result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Opens the system screen that lets the user allow this package to change settings, under
     * request code 50. OK keeps the pending values for onActivityResult; cancelling in any way
     * clears them.
     */
    private void requestWriteSettingsPermission(final int type, int position) {
        pendingRequestCode = type;
        pendingRequestArg = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {


                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.obrevik.nussadanraramp3"));
                                startActivityForResult(intent, 50);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                        }
                    }
        );
    }

    /**
     * Before Android M the permission was granted at install, so true is returned. From M on, the
     * current grant is checked.
     */
    private boolean canWriteSettings() {
        boolean permitted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permitted = Settings.System.canWrite(this);
        }

        return permitted;
    }

    /**
     * The values shown in the track-info dialog. They are saved and restored so the dialog can be
     * rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask infoTask;
    /**
     * Compared with track URIs by isDifferentHtml. Here it is assigned only from saved state.
     */
    volatile String lastFailedHtml;
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Called by the fetch listeners and by error paths. infoTask and trackInfoItem are cleared
     * first, so a later preparation of the spinner dialog finds no item. The dialog work is posted
     * to the main thread, because the callback's thread is not known here.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);

                    if (info != null && info != ShoutcastInfo.getUnknown()) {
                        String separator = System.getProperty("line.separator");

                        // Example: item "Morning" with song title "Live Set" gives "Morning", a
                        // blank line, then "Live Set".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator +
                                    info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // One line each for online or offline (any non-zero serverStatus means
                        // online), current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast =
                                getString(info.serverStatus != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) +

                                separator + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) +

                                separator + getString(R.string.metadata_peak_listeners,
                                info.peakListeners) +

                                separator + getString(R.string.metadata_max_listeners,
                                info.maxListeners) +

                                separator + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    if (!isDifferentHtml(item.uri)) {
                        return;
                    }
                }
            });
        }
    }

    /**
     * True only for a non-null value that differs from lastFailedHtml. Example: with
     * lastFailedHtml null, any non-null URI gives true; a null URI gives false.
     */
    private boolean isDifferentHtml(String html) {
        boolean result = false;

        if (html != null && !html.equals(lastFailedHtml)) {
            result = true;
        }

        return result;
    }


    /**
     * Builds each managed dialog once. Later showDialog calls reuse it until removeDialog discards
     * it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater =
                        LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);

                // OK and cancel both clear showingTrackInfo, so the dialog is not restored after
                // recreation.
                dialog = builder.
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case DIALOG_GETTING_INFO:
                ProgressDialog progrDialog = new ProgressDialog(this);
                dialog = progrDialog;
                progrDialog.setMessage(getString(R.string.getting_track_info));
                progrDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next request creates a
                // fresh spinner. With no task running, the cancel leaves the state as it is.
                progrDialog.setOnCancelListener(new
                                                        DialogInterface.OnCancelListener() {
                                                            public void onCancel(DialogInterface dialog) {
                                                                if (infoTask != null) {
                                                                    infoTask.cancel(true);
                                                                    infoTask = null;
                                                                    trackInfoItem = null;
                                                                    removeDialog(DIALOG_GETTING_INFO);

                                                                }
                                                            }
                                                        });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each optional section (artist, album, year, shoutcast, description) shows its heading,
        // divider and text only when its text is non-empty; otherwise all three are GONE.
        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            TextView titleText;
            titleText = trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText =
                    trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView =
                    trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView =
                    trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView =
                    trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView =
                    trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // Scrolling is posted so it runs after layout. A ScrollView limits scrollTo to
                    // its content height, which is not known before layout, so the saved offset
                    // could not be applied earlier.
                    final ScrollView scrollView =
                            trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }

        } else if (id == DIALOG_GETTING_INFO) {
            // Starts the fetch that matches the track's source. Every path ends in showTrackInfo
            // or in removal of the spinner.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // A live stream whose URI equals lastFailedHtml skips the network fetch and
                    // shows the basic info straight away.
                    if (!isDifferentHtml(item.uri)) {
                        showTrackInfo(item, ShoutcastInfo.getUnknown());
                    } else {
                        trackInfoItem = item;
                        OnInfoFetchCompletedListener listener =
                                new OnInfoFetchCompletedListener() {
                                    public void onInfoFetchCompleted(ShoutcastInfo info) {
                                        showTrackInfo(item, info);
                                    }
                                };

                        InfoFetchTask task = new InfoFetchTask(listener);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                } else {
                    trackInfoItem = item;
                    OnInfoFetchCompletedListener listener = 
                            new OnInfoFetchCompletedListener() {
                            public void onInfoFetchCompleted(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        };

                    // Asset tracks are opened by path. Example: folder "audio" and uri "a.mp3"
                    // open "audio/a.mp3"; an empty folder opens "a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = 
                            new AssetInfoTask(listener);

                        infoTask = task;

                        try {

                            String assetFileName = item.uri;
                            AssetFileDescriptor fileDescr = null;
                            String assetFolder = playlist.folder;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetFileName = assetFolder + "/" + assetFileName;
                            }

                            fileDescr = 
                                getAssets().openFd(assetFileName);
                            task.execute(fileDescr);

                        } catch (IOException e) {
                            // If the asset cannot be opened, the basic info is shown without
                            // metadata, and the task is not started.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                        public void run() {
                                        removeDialog(DIALOG_GETTING_INFO);
                                    showTrackInfo(item, ShoutcastInfo.getUnknown());
                                }
                            }
                            );
                            }
                        }

                    } else {
                        // Any other non-live track is read from its URI by a separate task type.
                        UrlInfoTask task = 
                            new UrlInfoTask(listener);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // Without an item there is nothing to fetch, so the spinner is removed on the next
                // pass of the message loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                            public void run() {
                        removeDialog(DIALOG_GETTING_INFO);
                    }
                }
                );
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Request 50 is the write-settings screen. The result code is not used; canWrite is
        // checked again, and with the grant present the stored request continues to the
        // storage-permission step.
        if (requestCode == 50) {
            boolean permitted = canWriteSettings();
            if (permitted) {
                if (pendingRequestCode != -1
                        && pendingRequestArg != -1) {
                    requestRingtonePermission(pendingRequestCode,
                            pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }

        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * True when no TelephonyManager is returned. False only when the device reports
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Hands the track to SetRingtoneService after checking storage, the index and the track type,
     * and shows a toast for each refusal. Success and failure come back as local broadcasts to
     * SetRingtoneReceiver.
     */
    @SuppressWarnings("deprecation")
    private void setAsRingtone(int index, int type) {
        // Only fully mounted storage counts here. Read-only storage is refused, unlike in
        // CacheStatusTask.
        if (isStorageMounted()) {
            if (playlist != null) {

                AudioItem item = null;
                // An invalid index leaves item null and shows the could-not-get-item toast.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                boolean canSet = true;
                if (item != null) {
                    // Live streams cannot become a sound; the refusal toast names the requested
                    // type.
                    if (item.source.isLiveStream()) {
                        canSet = false;
                    } else {
                        // A ringtone is refused on devices without telephony, while notification
                        // and alarm sounds are still allowed.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.obrevik.nussadanraramp3.SetRingtoneService.AUDIO_ITEM", item);

                            intent.putExtra("com.obrevik.nussadanraramp3.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.obrevik.nussadanraramp3.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                if (!canSet) {
                    String typeString = getRingtoneTypeName(type);
                    String errorMessage =
                        getString(R.string.unable_to_set_live_stream, typeString);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeString = getRingtoneTypeName(type);
            String errorMessage = 
                getString(R.string.unable_to_set_no_external_storage, typeString);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for error toasts. Any other value
     * throws; the callers here pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        String result = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return result;
    }

    private static boolean isStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        boolean storageMounted = Environment.MEDIA_MOUNTED.equals(externalStorageState);
        return storageMounted;
    }

    /**
     * Always wraps the result in the listening_to string. Example: title "Song", album "A", no
     * artist, year "1999" gives "Song (A, 1999)". A remote item then gets a space and its URI
     * appended. An empty title uses the URI alone, and a null item gives an empty argument.
     */
    private String getListeningText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            trackText = item.title;
            if (trackText != null && trackText.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis appears only when at least one of album, artist or year is
                // present; they are joined with ", " in that order.
                if (hasAlbum || hasArtist || hasYear) {
                    trackText += " (";
                    if (hasAlbum) {
                        trackText += album;
                        if (hasArtist) {
                            trackText += ", " + artist;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackText += artist;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                }
                if (item.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            } else {
                trackText = "";
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = item.uri;
                }
            }
        } else {
            trackText = "";
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Routes each transport control. Play, pause and stop go to the service as start commands.
     * Previous and next do so only when the service plays this list; otherwise they move the local
     * index. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            int id = v.getId();
            Intent intent;
            RecyclerView.Adapter adapter;
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist
                            (playlist);

                    audioService.startPosition = 0;
                    intent =
                        new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Starts at the playlist's current index, or at 0 when there is no playlist.
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.obrevik.nussadanraramp3.extra.TRACK_INDEX", index);
                    intent.putExtra("com.obrevik.nussadanraramp3.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio616990");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is busy with another list, only this list's selection moves,
                // and the adapter redraws it.
                if (isCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));

                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Without a menu item yet, the request is kept in refreshPending and onCreateOptionsMenu
     * starts the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Also clears any request still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshPending = false;
    }

    /**
     * Brings the cache service's view of every playlist track in line with storage and playback.
     * It unpins pinned files that are gone, pins or resets downloaded files, starts queued
     * downloads on Wi-Fi, stops stale playing states and marks the current track. It returns
     * whether any status changed.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio616990 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this unboxing is safe. A cancelled task
            // skips the refresh.
            boolean needsUpdate = (Boolean)result;
            if (!isCancelled()) {
                if (needsUpdate) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter =
                                activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean statusChanged = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // Storage counts as available when mounted read-only too, because existing cached
                // files can still be read.
                boolean storageMounted = false;
                String externalStorageState = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
                    storageMounted = true;
                }

                boolean isWifiConnected =
                        ConnectivityUtil.isWifiConnected();

                // With a service, the playback-related statuses are also reconciled; without one,
                // only pinning is checked.
                if (activity.audioService != null) {

                    Playlist servicePlaylist =
                            activity.audioService.getPlaylist();

                    // When the service plays another list, an empty item stands in for its current
                    // track, so no track here counts as current.
                    boolean playlistsEqual =
                            activity.playlist.isSamePlaylist(servicePlaylist);
                    AudioItem serviceItem;
                    if (playlistsEqual) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }


                    int numTracks = activity.playlist.size();
                    String uri;
                    AudioItem item;
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean isCurrentTrack = false;
                            // The current track is found by URI after normalizeUri, ignoring case,
                            // rather than by object identity.
                            if (serviceItem != null) {
                                if (item.uri != null && serviceItem.uri != null) {
                                    String strippedUri =
                                            AudioItem.normalizeUri(item.uri);
                                    String strippedServiceUri =
                                            AudioItem.normalizeUri(serviceItem.uri);
                                    isCurrentTrack = strippedUri.equalsIgnoreCase(strippedServiceUri);
                                }
                            }


                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Pinned means the cached file is known to exist. It is unpinned
                                // when storage is missing or the file is gone.
                                if (cacheItem.pinned) {
                                    if (!storageMounted || 
                                            !activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        statusChanged = true;
                                    }
                                } else {

                                    // A downloaded but unpinned entry is pinned if its file
                                    // exists; otherwise its status falls back to NONE.
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        if (storageMounted && activity.cacheFileExists(cacheItem.filePath)) {
                                            activity.audioCacheService.setPinned(uri, true);
                                        } else {
                                            activity.audioCacheService.
                                                    setStatus(uri, CacheItem.Status.NONE);
                                        }
                                        statusChanged = true;
                                    }
                                }
                                // Example: a QUEUED track on Wi-Fi starts downloading. A PLAYING
                                // or STREAMING track that is not the service's current track
                                // becomes STOPPED.
                                CacheItem.Status status = cacheItem.status;
                                if (isWifiConnected && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.
                                                download(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) &&
                                        (!playlistsEqual || !isCurrentTrack)) {
                                    activity.audioCacheService.
                                            setStatus(uri, CacheItem.Status.STOPPED);
                                    statusChanged = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused. A stopped service leaves it unchanged.
                            if (isCurrentTrack && playlistsEqual) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.
                                                setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.
                                                setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    statusChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.
                                            setStatus(uri, CacheItem.Status.PAUSED);
                                    statusChanged = true;
                                }
                            }

                        }
                    }
                } else {
                    // Without a service only the pin reconciliation runs.
                    int numTracks = activity.playlist.size();
                    String uri;
                    AudioItem item;
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;

                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageMounted &&
                                            activity.cacheFileExists(cacheItem.filePath)) {
                                    } else {
                                        activity.audioCacheService.setPinned(uri, false);
                                        statusChanged = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        if (storageMounted &&
                                                activity.cacheFileExists(cacheItem.filePath)) {
                                            activity.audioCacheService.setPinned(uri, true);
                                        } else {
                                            activity.audioCacheService.
                                                    setStatus(uri, CacheItem.Status.NONE);
                                        }
                                        statusChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return statusChanged;
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Syncs the whole bar with the service. It is enabled only while the service plays this
     * playlist; otherwise the bar is reset to the idle no-track state.
     */
    private void updateSeekBar() {
        // The seek bar is looked up on every call, since onStop clears the cached reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view is not cached yet, nothing is
                    // shown, or it shows the no-track text.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    // -1 from the service means no position or duration, which shows as 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the one-second polling loop, which re-posts itself while the service
                    // is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the service only when it plays this list, but the time label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: disabled bar, play button shown, zeroed times, no-track title,
                // blinking stopped, and list redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTimeLabel();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves the current playlist to the json file through the manager. The list is handed over by
     * the static setter and the intent names only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obrevik.nussadanraramp3.Audio616990.PlaylistManager.action.SAVE", 
            null, this, Audio616990_PlaylistManager.class);

        intent.putExtra("com.obrevik.nussadanraramp3.PlaylistManager.extra.FILENAME", "Audio616990_playlist.json");
        Audio616990_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Exactly one of play or pause is visible. Pause shows only while the service is playing this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean trackPlaying = isPlaying && isCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (trackPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (trackPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable. SEQUENTIAL and the default
     * case also reset the drawable and use the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK has its own drawable. ALL_TRACKS shares OFF's drawable and differs only by the
     * primary color. The SRC_IN filter set last is the one that applies.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                default:
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Refreshes both indicators from the effective modes, with the stored preference first.
     */
    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }


    /**
     * One Toast is reused, so quick toggles replace its text instead of queueing several toasts.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stops the blinking and leaves the label visible. It acts only when currentTimeView has
     * already been cached.
     */
    private void showTimeLabel() {
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Starts blinking the current time label while playback is paused.
    private void startTimeBlink() {
        // The running flag keeps a second call from posting the task twice.
        if (blinkRunner != null) {
            DelayedRunner runner = blinkRunner;
            if (!runner.running) {
                runner.handler.postDelayed(runner.task, runner.delayMillis);
                runner.running = true;
            }
        }
    }

    /**
     * The path is the cached file's own path. A null service or an empty path counts as a missing
     * file.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    // Matches the service's playlist to the given one, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds no playlist, the new list is handed over directly. Otherwise the
        // activity's list is compared with the service's field by field, and only a differing list
        // triggers the index search below.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                Playlist current = playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.className, current.className)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.source, current.source)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.expandState, current.expandState)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // A service playing an unrelated playlist is left alone.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the item is searched in the new list, first by equals and
                    // then by URI ignoring case. Example: a track at index 4 of the old list found
                    // at index 2 of the new one selects 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // If no match was found, index stays -1 and the new list keeps its own
                    // selection.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied so the new list reports the same playback state as the
                // service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Each run flips the label between visible and invisible.
     */
    private DelayedRunner blinkRunner =
            new DelayedRunner(new Runnable() {
                public void run() {
                    if (currentTimeView != null) {
                        if (timeLabelVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        timeLabelVisible = !timeLabelVisible;
                    }
                }
            });


    /**
     * Polls the service once a second while it plays and stops re-posting itself when playback
     * stops. A -1 position is passed straight to the bar, which limits progress to its minimum.
     */
    private Runnable progressRunnable =
            new Runnable() {
                public void run() {
                    if (audioService != null && seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormat.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000);
                        }
                    }
                }
            };


    /**
     * Updates the transport bar from the service's local broadcasts. Every broadcast is ignored
     * unless the service plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylist()) {
                return;
            }
            if ("com.obrevik.nussadanraramp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.obrevik.nussadanraramp3.extra.STATE");
                intent.getIntExtra("com.obrevik.nussadanraramp3.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name and is parsed by valueOf. After any handled
                // state the list is redrawn.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTimeLabel();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        showTimeLabel();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        startTimeBlink();
                        break;
                    // On stop, the bar is zeroed and the title cleared, unless it already shows
                    // the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        showTimeLabel();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                }

                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obrevik.nussadanraramp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.obrevik.nussadanraramp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.obrevik.nussadanraramp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. While the service is stopped, a real title is
                // cleared to "" unless no_track is currently shown.
                String text = intent.getStringExtra("com.obrevik.nussadanraramp3.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state =
                                audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.obrevik.nussadanraramp3.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.obrevik.nussadanraramp3.broadcast.ERROR".equals(action)) {

                // An error message replaces the track title; a missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.obrevik.nussadanraramp3.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives the success and error broadcasts of SetRingtoneService, registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obrevik.nussadanraramp3.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.obrevik.nussadanraramp3.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Installs the playlists that the manager loads or expands, keeping the user's stored modes,
     * and handles the manager's error statuses.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obrevik.nussadanraramp3.Audio616990.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // listsEqual is computed before the playlist is replaced, because it compares the
                // service's list with the old one. A service with no playlist counts as equal; a
                // missing service does not.
                boolean listsEqual = true;
                if (audioService == null) {
                    listsEqual = false;
                } else if (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    listsEqual = false;
                }

                // The modes are read before the replacement, so the stored preferences override
                // those in the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedList = Audio616990_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Reconciles the service's selection before the list is shown, then saves, so
                    // the preferred modes reach the json file.
                    syncServicePlaylist(playlist);

                    updatePlaylistView();
                    updateModeIndicators();

                    savePlaylist();

                    if (listsEqual) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();

                    if (audioService != null && isCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.obrevik.nussadanraramp3.Audio616990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.obrevik.nussadanraramp3.Audio616990.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Same handling as a load, but without a save, because the manager saves after
                    // expanding, and without a bar refresh.
                    boolean listsEqual = true;
                    if (audioService == null) {
                        listsEqual = false;
                    } else if (audioService.getPlaylist() != null
                            && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                        listsEqual = false;
                    }

                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    Playlist loadedList = Audio616990_PlaylistManager.getCurrentPlaylist();
                    if (loadedList != null) {
                        playlist = loadedList;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncServicePlaylist(playlist);

                        updatePlaylistView();
                        updateModeIndicators();

                        if (listsEqual) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }
                // The spinner stops even when no expanded list is available.
                stopRefreshAnimation();
            } else if ("com.obrevik.nussadanraramp3.Audio616990.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obrevik.nussadanraramp3.Audio616990.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The manager's status arrives as an enum name. Only an expansion error stops the
                // spinner; load and save errors return without changing anything.
                String statusString =
                        intent.getStringExtra("com.obrevik.nussadanraramp3.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    ManagerStatus status =
                            ManagerStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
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

}
