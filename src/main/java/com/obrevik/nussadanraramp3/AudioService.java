package com.obrevik.nussadanraramp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a {@link Playlist} with {@link MediaPlayer}, one new player per track. Clients
 * bind to it for direct calls and start it with the play, pause, stop, next and previous actions.
 * Every change is reported through local broadcasts. While a track plays or is paused the service
 * runs in the foreground with a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.obrevik.nussadanraramp3.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.obrevik.nussadanraramp3.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.obrevik.nussadanraramp3.audio.action.STOP";
    private static final String ACTION_NEXT = "com.obrevik.nussadanraramp3.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.obrevik.nussadanraramp3.audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = "com.obrevik.nussadanraramp3.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.obrevik.nussadanraramp3.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.obrevik.nussadanraramp3.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.obrevik.nussadanraramp3.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.obrevik.nussadanraramp3.extra.TITLE";
    private static final String BROADCAST_STATE_CHANGED = "com.obrevik.nussadanraramp3.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.obrevik.nussadanraramp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.obrevik.nussadanraramp3.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.obrevik.nussadanraramp3.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.obrevik.nussadanraramp3.broadcast.ERROR";
    private static final String EXTRA_STATE = "com.obrevik.nussadanraramp3.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.obrevik.nussadanraramp3.extra.PLAYER_TYPE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.obrevik.nussadanraramp3.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.obrevik.nussadanraramp3.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.obrevik.nussadanraramp3.extra.ERROR_MESSAGE";
    private static final String EXTRA_MANAGER_STATUS = "com.obrevik.nussadanraramp3.PlaylistManager.extra.STATUS";
    private static final String CHANNEL_ID = "audio_playback";

    /** The running instance, set in onCreate and cleared in onDestroy; used only on the main thread. */
    private static AudioService instance;

    /** Position in milliseconds the next prepared track starts from; 0 or less starts at the beginning. */
    public int startPosition;

    private Playlist playlist;
    private boolean autoPlay;
    private MediaPlayer player;
    /**
     * Guards the calls that MediaPlayer allows only after preparation; releasing the player clears
     * it.
     */
    private boolean prepared;
    /** The track the player was created for; null when stopped. */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcaster;
    private NotificationManager notificationManager;

    /** Id of the playlist a pending play request waits for (null when none), and its track. */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    /** Gives up a pending play request when the playlist manager reports that loading failed. */
    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (pendingPlaylistId == null) {
                return;
            }
            // PLAYLIST_NOT_LOADED always fails the request. ERROR fails it only when the status
            // concerns loading.
            if (intent.getAction().endsWith("broadcast.ERROR")) {
                // Save and expand errors of the manager do not concern the waiting request.
                String status = intent.getStringExtra(EXTRA_MANAGER_STATUS);
                if (!ManagerStatus.ERROR_LOADING.name().equals(status)
                        && !ManagerStatus.CANCELLED_LOADING.name().equals(status)) {
                    return;
                }
            }
            fail(getString(R.string.error_loading_playlist));
        }
    };

    public String getPlayAction() { return ACTION_PLAY; }
    public String getPauseAction() { return ACTION_PAUSE; }
    public String getStopAction() { return ACTION_STOP; }
    public String getNextAction() { return ACTION_NEXT; }
    public String getPreviousAction() { return ACTION_PREVIOUS; }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A different playlist id loads that list first. The same id, or no id, uses the held
            // list. With neither an id nor a held list, nothing happens.
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                waitForPlaylist(id, intent);
            } else if (playlist != null) {
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                if (index < 0) {
                    // A missing or negative index means the current track, or track 0 when there
                    // is no current track.
                    index = Math.max(playlist.getCurrentIndex(), 0);
                }
                // Only the paused track itself resumes; any other track restarts with a new
                // player.
                if (state == PlaybackState.Paused && player != null
                        && AudioItem.isSame(currentItem, playlist.getItem(index))) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    play(index);
                }
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause requests while Preparing or Stopped are ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                int index = playlist.next(Playlist.AdvanceReason.MANUAL);
                // -1 means the end of the list; playback then carries on unchanged.
                if (index >= 0) {
                    play(index);
                }
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous is asked only of a non-empty list.
            if (playlist != null && playlist.size() > 0) {
                play(playlist.previous());
            }
        }
        // The service is not restarted with a null intent after its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // LocalBroadcastManager ignores unregistering a receiver it does not hold, so no flag is
        // kept.
        broadcaster.unregisterReceiver(managerReceiver);
        // Only this instance's own reference is cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Called by the playlist manager on its worker thread after it loaded a playlist. A pending play
     * request for that playlist takes it and plays the requested track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // All service state is used on the main thread, so the work is posted there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AudioService service = instance;
                // A list loaded for another id, or loaded after the request ended, is dropped.
                if (service != null && loaded != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(loaded.id)) {
                    int index = service.pendingTrackIndex;
                    // Cleared first, so a later manager error cannot fail the track that now
                    // plays.
                    service.clearPending();
                    service.playlist = loaded;
                    service.play(index);
                }
            }
        });
    }

    /**
     * Called by the playlist manager on its worker thread after it expanded a playlist. When it is
     * the service's playlist, the new list replaces it, keeping the current track and player state.
     */
    public static void onPlaylistExpanded(final Playlist newList) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AudioService service = instance;
                if (service == null || service.playlist == null || !service.playlist.isSamePlaylist(newList)) {
                    return;
                }
                Playlist old = service.playlist;
                // The playing track takes precedence over the old index, which may point
                // elsewhere.
                AudioItem item = service.currentItem != null ? service.currentItem : old.getCurrentItem();
                if (item != null && item.uri != null) {
                    for (int n = 0; n < newList.size(); n++) {
                        // Matched by uri ignoring case, not by normalized uri. With no match, the
                        // new list keeps its own index.
                        if (item.uri.equalsIgnoreCase(newList.getUri(n))) {
                            newList.setCurrentIndex(n);
                            break;
                        }
                    }
                }
                // The player is untouched; only the recorded state moves to the new list.
                newList.playerState = old.playerState;
                service.playlist = newList;
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** With auto-play on, a list with a valid current index starts playing from startPosition. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoPlay && playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
            play(playlist.getCurrentIndex());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() { return state; }
    public boolean isPlaying() { return state == PlaybackState.Playing; }
    public boolean isPaused() { return state == PlaybackState.Paused; }
    public boolean isStopped() { return state == PlaybackState.Stopped; }

    /** True when the current track comes over the network. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Duration in milliseconds, or -1 when there is no prepared player. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Position in milliseconds, or -1 when there is no prepared player. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            // Without a prepared player the seek is dropped, not queued.
            player.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcaster.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from an earlier, released player are ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        // A startPosition of 0 or less plays from the beginning.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        int next = playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_FINISHED) : -1;
        // -1 from next ends playback and leaves the foreground.
        if (next == -1) {
            stop();
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Errors from an earlier player are ignored.
        if (mp == player) {
            failTrack(currentItem);
        }
        // Handled: no completion callback follows.
        return true;
    }

    /** Plays track index of the playlist with a new player, prepared asynchronously. */
    private void play(int index) {
        // Every track gets a new player; the old one is released first.
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        // An index outside the list stops playback.
        if (item == null) {
            stop();
            return;
        }
        // Set before the broadcasts, so receivers that read the playlist see the new track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        broadcaster.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(titleOf(item));
        // Preparing does not enter the foreground; Playing does, in onPrepared.
        setState(PlaybackState.Preparing);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // E.g. folder "audio" and uri "a.mp3" open "audio/a.mp3". With no folder, the uri
                // is the asset path.
                String path = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player holds its own reference once setDataSource returns, so the descriptor
                // can be closed here.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // onPrepared or onError follows. Until then, calls that need a prepared player return
            // -1 or are dropped.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failTrack(item);
        }
    }

    /** Stops and releases the player; the Stopped broadcast makes the screen blank its line. */
    private void stop() {
        releasePlayer();
        // Stopping also abandons a pending play request.
        clearPending();
        currentItem = null;
        nowPlayingText = "";
        setState(PlaybackState.Stopped);
    }

    private void failTrack(AudioItem item) {
        fail(getString(R.string.error_playing_track, titleOf(item)));
    }

    /** Goes to Stopped and reports the message; the service keeps running. */
    private void fail(String message) {
        releasePlayer();
        clearPending();
        currentItem = null;
        nowPlayingText = "";
        setState(PlaybackState.Stopped);
        // Sent after the state, so the message is not blanked by the Stopped broadcast.
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Keeps a play request for a playlist the service does not hold, and asks the playlist manager
     * to load it through the request's PendingIntent; onPlaylistLoaded completes it.
     */
    private void waitForPlaylist(String id, Intent intent) {
        // The current track stops at once; the requested one starts only when its playlist
        // arrives.
        releasePlayer();
        currentItem = null;
        pendingPlaylistId = id;
        // A missing or negative index means track 0.
        pendingTrackIndex = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, 0), 0);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Drops the receiver of an earlier request before registering it with this request's
        // actions.
        broadcaster.unregisterReceiver(managerReceiver);
        // Without a prefix no load failure is heard, and the request waits until the next play or
        // stop.
        if (prefix != null) {
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcaster.registerReceiver(managerReceiver, filter);
        }
        String title = intent.getStringExtra(EXTRA_TITLE);
        setNowPlayingText(title != null ? title : "");
        setState(PlaybackState.Preparing);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Without a load intent nothing asks for the list; the request only waits.
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                fail(getString(R.string.error_loading_playlist));
            }
        }
    }

    private void clearPending() {
        pendingPlaylistId = null;
        broadcaster.unregisterReceiver(managerReceiver);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there was no player.
        prepared = false;
    }

    private static String titleOf(AudioItem item) {
        if (item == null) {
            return "";
        }
        // A null or empty title falls back to the uri.
        return item.title != null && !item.title.isEmpty() ? item.title : item.uri;
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcaster.sendBroadcast(intent);
    }

    /** Records the state in the playlist, broadcasts it, and enters or leaves the foreground. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Kept in the playlist so onPlaylistExpanded can carry it over to a new list.
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcaster.sendBroadcast(intent);

        if (newState == PlaybackState.Playing || newState == PlaybackState.Paused) {
            // Called again on each Playing or Paused state. Each call replaces the notification
            // under the same id, using the current text.
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else if (newState == PlaybackState.Stopped) {
            // true also removes the notification.
            stopForeground(true);
        }
    }

    private Notification buildNotification() {
        // The channel is created in onCreate on Android O and newer.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true)
                .setShowWhen(false);
        // The notification opens the activity that shows the playlist, when that class exists.
        if (playlist != null && playlist.className != null) {
            try {
                Intent intent = new Intent(this, Class.forName(playlist.className));
                intent.putExtra("fromNotification", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
                // its extras.
                builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
            } catch (ClassNotFoundException e) {
                // No content intent.
            }
        }
        return builder.build();
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
