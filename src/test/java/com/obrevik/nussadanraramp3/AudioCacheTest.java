/*
 * Runs the screen under Robolectric against a local audio server, choosing track-menu entries on
 * row 2. Each test then polls until the cache service, the saved map files and the download
 * notification reach the expected state. Before each test, setUp clears the static registry of
 * maps and starts the server. Afterwards, tearDown ends the activity, destroys each started
 * service and stops the server. Some tests hold a service class so that its start intents wait in
 * the host until released, which lets a test act between steps.
 */
package com.obrevik.nussadanraramp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;

import localaudio.LocalAudioServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The audio cache as the screen's track menu drives it, against the local audio server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * setUp starts the server on this same port, so the two must change together.
     */
    private static final String REMOTE = "http://localhost:8765/audio/remote.ogg";
    private static final String SHARED = "audio_cache.dat";
    /**
     * The per-screen map file, which a launch merges into the shared one and then deletes.
     */
    private static final String OWN = "Audio616990_cache.dat";
    private static final String EXTRA = "com.obrevik.nussadanraramp3.extra.";
    /**
     * These are context-menu group ids, matched in choose against the ids the screen gives its
     * entries.
     */
    private static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, SEEK_TO_START = 18, DELETE = 19;

    private LocalAudioServer server;
    private Host host;
    private Audio616990 screen;
    private AudioCacheService cache;
    private BroadcastReceiver progressReceiver;

    @Before
    public void setUp() throws IOException {
        // the registry of cache maps is static: forget those of earlier tests
        AudioCacheService.registerCacheMap(SHARED, null);
        AudioCacheService.registerCacheMap(OWN, null);
        server = LocalAudioServer.start(8765);
        host = new Host();
    }

    @After
    public void tearDown() {
        if (progressReceiver != null) {
            // Only the progress test registers it; removing it keeps it from seeing broadcasts
            // sent in later tests.
            LocalBroadcastManager.getInstance(host.app).unregisterReceiver(progressReceiver);
        }
        if (host.activity != null) {
            host.controller.pause().stop().destroy();
        }
        // unregisters the services' receivers from the shared LocalBroadcastManager
        host.services.values().forEach(Service::onDestroy);
        server.stop();
    }

    private void launch() {
        screen = host.launch();
        cache = host.service(AudioCacheService.class);
    }

    /** Long-presses the row and picks the context menu entry of the group. */
    private void choose(int position, int group) {
        // The recycler's first child is taken as the container of the rows, so the position counts
        // rows in display order.
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Fills the menu as a real long press would, through the row's context-menu listener.
        rows.getChildAt(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // Takes the first entry of the group, and true means the screen handled it.
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                return;
            }
        }
        fail("no menu entry " + group + " for row " + position);
    }

    private AudioCacheMap saved(String name) {
        try {
            // Null when the file is missing or unreadable, which is why callers check saved(...)
            // != null before using it.
            return AudioCacheMap.load(host.app, name);
        } catch (IOException e) {
            return null;
        }
    }

    private Notification downloadNotification() {
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
    }

    private void assertDownloadNotificationGone() {
        // Both the service's foreground state and the posted notification must be gone.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(downloadNotification());
    }

    @Test
    public void downloadStoresFileInCacheFolderSavesCacheAndShowsProgress() {
        launch();
        List<String> progress = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.obrevik.nussadanraramp3.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // registered after the service's receiver, so it sees the notification that one posted
        progressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification n = downloadNotification();
                progress.add(n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        };
        LocalBroadcastManager.getInstance(screen).registerReceiver(progressReceiver, filter);
        // a device's clock is well past the downloader's first progress interval
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        choose(2, DOWNLOAD);
        // Waits up to 10 s until the file on disk, not just the service in memory, lists the track
        // as cached.
        assertTrue(host.settleUntil(() -> saved(SHARED) != null && saved(SHARED).isCached(REMOTE), 10000));
        File file = new File(cache.getFilePath(REMOTE));
        // The default cache folder is taken from a map built with no listener, and the downloaded
        // file must be in it.
        assertEquals(new File(new AudioCacheMap(1, null).getCacheDirectory()), file.getParentFile());
        // 5672 is the size of remote.ogg as the server serves it; the progress pattern below
        // expects the same total.
        assertEquals(5672, file.length());
        assertEquals(file.getPath(), saved(SHARED).getFilePath(REMOTE));
        assertFalse(progress.isEmpty());
        // "2048/5672" passes, while "0/5672" fails, because the first report must already count
        // some bytes.
        assertTrue(progress.get(0), progress.get(0).matches("[1-9]\\d*/5672"));
        assertDownloadNotificationGone();
    }

    @Test
    public void downloadAndPlayPlaysTrackOnceDownloaded() {
        launch();
        AudioService audio = host.service(AudioService.class);
        String playlistId = audio.getPlaylist().id;
        // With AudioService held, its start intents collect in heldIntents, so the PLAY intent can
        // be inspected before it acts.
        host.holdService = AudioService.class;
        choose(2, DOWNLOAD_AND_PLAY);
        assertTrue(host.settleUntil(() -> !host.heldIntents.isEmpty(), 10000));
        assertTrue(cache.isCached(REMOTE));
        Intent play = host.heldIntents.get(0);
        assertEquals("com.obrevik.nussadanraramp3.audio.action.PLAY", play.getAction());
        // Row 2's index and the playlist id read before the choice must both travel with the PLAY
        // intent.
        assertEquals(2, play.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertEquals(playlistId, play.getStringExtra(EXTRA + "PLAYLIST_ID"));
        host.holdService = null;
        // Once the hold is released, the service must end up playing the remote track.
        assertTrue(host.settleUntil(() -> audio.isPlaying() && REMOTE.equals(audio.getCurrentItem().uri), 5000));
    }

    @Test
    public void cancelStopsQueuedDownload() {
        launch();
        // Holding FileDownloader keeps the download QUEUED, so CANCEL reaches it before it starts.
        host.holdService = FileDownloader.class;
        choose(2, DOWNLOAD);
        assertEquals(CacheItem.Status.QUEUED, cache.getCacheItem(REMOTE).status);
        choose(2, CANCEL);
        host.holdService = null;
        assertTrue(host.settleUntil(() -> cache.getCacheItem(REMOTE).status == CacheItem.Status.CANCELLED, 10000));
        // A further settle lets the cancelled download's cleanup finish before the files are
        // checked.
        host.settle();
        assertFalse(cache.isCached(REMOTE));
        assertFalse(new File(cache.getFilePath(REMOTE)).exists());
        // Neither the finished file nor its ".part" temporary may remain.
        assertFalse(new File(cache.getFilePath(REMOTE) + ".part").exists());
        assertDownloadNotificationGone();
    }

    @Test
    public void statusChangeWhileSaveRunsIsSavedLater() {
        launch();
        // Holding the saver keeps its start intents waiting, so the cache can change while a save
        // is pending.
        host.holdService = AudioCacheSaver.class;
        choose(2, DOWNLOAD);
        assertTrue(host.settleUntil(() -> cache.isCached(REMOTE) && !host.heldIntents.isEmpty(), 10000));
        // the save starts a second before it has written the file, its result not yet received
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.holdService = null;
        host.deliverStartedServices();
        // Waits in real time, up to 500 × 10 ms = 5 s, for the saved file to list the track.
        for (int i = 0; i < 500 && (saved(SHARED) == null || !saved(SHARED).isCached(REMOTE)); i++) {
            Host.sleep(10);
        }
        assertEquals(CacheItem.Status.DOWNLOADED, saved(SHARED).getItem(REMOTE).status);
        // asked for again, the cached track turns READY while the save runs
        choose(2, DOWNLOAD);
        host.settle();
        // Destroying the service saves its pending changes, and that save must carry READY.
        cache.onDestroy();
        assertTrue(host.settleUntil(() -> saved(SHARED).getItem(REMOTE).status == CacheItem.Status.READY, 5000));
    }

    @Test
    public void deleteFromCacheRemovesFileAndSeekToStartResetsPosition() {
        launch();
        choose(2, DOWNLOAD);
        assertTrue(host.settleUntil(() -> cache.isCached(REMOTE), 10000));
        File file = new File(cache.getFilePath(REMOTE));
        assertTrue(file.exists());
        choose(2, DELETE);
        assertTrue(host.settleUntil(() -> !file.exists() && !cache.isCached(REMOTE), 5000));
        // After a delete, the entry stays in the map, reset to READY rather than removed.
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(REMOTE).status);

        // 12000 is simply a nonzero position, so the reset to 0 can be seen.
        cache.setProgress(REMOTE, 12000);
        choose(2, SEEK_TO_START);
        assertEquals(0, cache.getCacheItem(REMOTE).progress);
    }

    @Test
    public void downloadRefusedWithoutNetworkAndHtmlReplyEndsInError() {
        launch();
        ConnectivityManager connectivity = host.app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the request is refused before any downloader starts, so nothing
        // is held and the status stays NONE.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.holdService = FileDownloader.class;
        choose(2, DOWNLOAD);
        host.settle();
        assertTrue(host.heldIntents.isEmpty());
        assertEquals(CacheItem.Status.NONE, cache.getCacheItem(REMOTE).status);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        host.holdService = null;
        // The server answers this address with an HTML page rather than audio, and the download
        // must end in ERROR with no file or ".part" left.
        String page = "http://localhost:8765/7.html";
        // true means the download was accepted, not that it succeeded.
        assertTrue(cache.download(page));
        assertTrue(host.settleUntil(() -> cache.getCacheItem(page).status == CacheItem.Status.ERROR, 10000));
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertFalse(new File(cache.getFilePath(page) + ".part").exists());
    }

    @Test
    public void screenCacheFileIsMergedOnceAndDeleted() throws IOException {
        String key = "http://localhost:8765/audio/old.ogg";
        // The first argument limits the number of entries, as the last test shows with a limit of
        // 2.
        AudioCacheMap own = new AudioCacheMap(8, null);
        own.setFilePath(key, "/sdcard/old.ogg");
        own.setStatus(key, CacheItem.Status.STOPPED);
        // Written before launch, so the screen finds the file and merges it into the shared map.
        own.save(host.app, OWN);
        File ownFile = host.app.getFileStreamPath(OWN);
        launch();
        assertTrue(host.settleUntil(() -> !ownFile.exists() && cache.isDownloaded(key), 10000));
        assertEquals("/sdcard/old.ogg", AudioCacheService.getCacheMap(SHARED).getFilePath(key));

        // a later screen does not merge a new file of that name again
        String later = "http://localhost:8765/audio/later.ogg";
        own.setStatus(later, CacheItem.Status.STOPPED);
        // A new file under the same name after the merge; a later launch must leave it alone.
        own.save(host.app, OWN);
        host.controller.pause().stop().destroy();
        launch();
        host.settle();
        assertTrue(ownFile.exists());
        assertFalse(cache.isDownloaded(later));

        // the merged entry reaches audio_cache.dat when the service saves its changes
        cache.onDestroy();
        assertTrue(host.settleUntil(() -> saved(SHARED) != null && saved(SHARED).contains(key), 5000));
    }

    @Test
    public void mapDropsEntryUnusedLongestWithItsFileAndReportsStatusChanges() throws IOException {
        File a = new File(host.app.getFilesDir(), "a.ogg"), b = new File(host.app.getFilesDir(), "b.ogg");
        assertTrue(a.createNewFile() && b.createNewFile());
        List<String> events = new ArrayList<>();
        // With a limit of 2, the removal listener gets the key, the path and a flag that is true
        // here, since b's file is deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> events.add(key + " " + path + " " + ok));
        map.statusListener = (key, status) -> events.add(key + " " + status);
        map.setFilePath("a", a.getPath());
        map.setFilePath("b", b.getPath());
        // Reading "a" marks it as recently used, so adding "c" drops "b", the entry unused
        // longest, and keeps "a".
        map.isCached("a");
        map.setStatus("c", CacheItem.Status.QUEUED);
        // The removal is reported before the status change of the entry that caused it.
        assertEquals(List.of("b " + b.getPath() + " true", "c QUEUED"), events);
        assertTrue(map.contains("a") && map.contains("c") && !map.contains("b"));
        assertTrue(a.exists());
        assertFalse(b.exists());
    }
}
