/*
 * Robolectric tests of the track list's context menu: the track info dialog, and setting a track
 * as ringtone, notification or alarm sound. Info for the live stream is fetched over HTTP from
 * port 8765, either from LocalAudioServer or from a bare ServerSocket the test drives step by
 * step. Setting a sound needs mounted storage, the storage permission and, where asked for,
 * write-settings access; each success is counted through a local RINGTONE_SET broadcast. Tests
 * long-press a row, pick an entry by its title, and then settle the Host until the expected dialog
 * or broadcast appears.
 */
package com.obrevik.nussadanraramp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import localaudio.LocalAudioServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Track info and "set as ringtone" from the track list's context menu. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The dialog joins lines with the platform separator, so the expected strings are built with
     * it too.
     */
    private static final String N = System.lineSeparator();
    /**
     * TYPES, ENTRIES and FOLDERS are parallel: index 1, for example, pairs TYPE_NOTIFICATION with
     * the notification-sound entry and the Notifications folder.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM};
    private static final int[] ENTRIES = {R.string.audio_context_menu_ringtone,
            R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
    private static final String[] FOLDERS = {"Ringtones", "Notifications", "Alarms"};

    private final Host host = new Host();
    private Audio616990 a;
    private LocalAudioServer server;

    @After
    public void stopServer() {
        // Only the live-stream test starts a server. Stopping it after every test, even a failing
        // one, frees port 8765 for tests that bind it themselves.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void assetTrackInfoShowsTitleAndDescriptionOnly() {
        a = host.launch();
        // Row 0 is an asset track. The entry shows a progress dialog first, then the info dialog.
        pick(0, R.string.audio_context_menu_track_info);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.getting_track_info), shadowOf(progress).getMessage());
        Dialog info = infoAfter(progress);
        assertEquals("Track one", text(info, R.id.title_text));
        assertEquals("A short spoken clip", text(info, R.id.description_text));
        // None of these fields applies to an asset track, so all of them must be hidden.
        for (int id : new int[] {R.id.artist_heading, R.id.artist_text, R.id.album_heading, R.id.album_text,
                R.id.year_heading, R.id.year_text, R.id.shoutcast_heading, R.id.shoutcast_text}) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
    }

    @Test
    public void liveStreamInfoShowsServerFiguresWhileServerIsUp() throws Exception {
        // Port 8765 is where the live-stream row's status fetch connects.
        server = LocalAudioServer.start(8765);
        a = host.launch();
        HttpURLConnection listener = (HttpURLConnection) new URL("http://localhost:8765/stream").openConnection();
        Dialog info;
        try (InputStream in = listener.getInputStream()) {
            // One byte arrives only after the server has counted this listener, so the status page
            // then reports one current, peak and unique listener.
            in.read();
            pick(3, R.string.audio_context_menu_track_info);
            info = infoAfter(ShadowDialog.getLatestDialog());
        } finally {
            listener.disconnect();
        }
        assertEquals("Live stream" + N + N + LocalAudioServer.SONG_TITLE, text(info, R.id.title_text));
        // These figures follow the status page's fields in order: current 1, status 1 shown as
        // Online, peak 1, unique 1, max and bitrate.
        assertEquals("Online" + N + "Listeners: 1 (1 unique)" + N + "Peak listeners: 1" + N + "Max listeners: "
                + LocalAudioServer.MAX_LISTENERS + N + "Bitrate: " + LocalAudioServer.BITRATE_KBPS + " kbps",
                text(info, R.id.shoutcast_text));
    }

    @Test
    public void liveStreamInfoWithServerDownShowsBasicInfo() {
        a = host.launch();
        // Nothing listens on 8765, so the fetch fails and only the track's own title and
        // description show.
        pick(3, R.string.audio_context_menu_track_info);
        Dialog info = infoAfter(ShadowDialog.getLatestDialog());
        assertEquals("Live stream", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("The local audio server's stream", text(info, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() throws Exception {
        // The socket accepts the app's connection but answers only when the test writes; the 10000
        // timeout makes accept fail instead of hanging if no fetch comes.
        try (ServerSocket stalled = new ServerSocket(8765, 1, InetAddress.getLoopbackAddress())) {
            stalled.setSoTimeout(10000);
            a = host.launch();
            pick(3, R.string.audio_context_menu_track_info);
            Dialog progress = ShadowDialog.getLatestDialog();
            try (Socket fetch = stalled.accept()) {
                // The first 12 bytes show that the live-stream row fetches the /7.html status
                // page.
                assertEquals("GET /7.html ",
                        new String(fetch.getInputStream().readNBytes(12), StandardCharsets.US_ASCII));
                // Cancelled while the request is still waiting for an answer.
                progress.cancel();
                host.settle();
                // The server answers only now; a fetch left running would show these figures.
                fetch.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n1,1,1,32,1,24,Late"
                        .getBytes(StandardCharsets.US_ASCII));
                fetch.shutdownOutput();
                // Blocks until the client closes its side of the connection.
                fetch.getInputStream().readAllBytes(); // until the task lets the connection go
            }
            host.settle();
            // No info dialog followed the late answer: the cancelled progress dialog is still the
            // latest and is no longer showing.
            assertSame(progress, ShadowDialog.getLatestDialog());
            assertFalse(progress.isShowing());
        }
    }

    @Test
    public void brokenStatusPagesGiveUnknown() throws Exception {
        // A page without figures and one with a non-numeric field both yield the very same unknown
        // instance.
        assertSame(ShoutcastInfo.getUnknown(), fetchStatus("<html><body>Server error</body></html>"));
        assertSame(ShoutcastInfo.getUnknown(), fetchStatus("1,1,x,32,1,24,Title"));
    }

    @Test
    public void setsEachDefaultSoundToACopyOfTheTrack() throws Exception {
        List<Intent> sets = grantStorageAndListen();
        a = host.launch();
        byte[] track;
        try (InputStream in = a.getAssets().open("track1.ogg")) {
            track = in.readAllBytes();
        }
        // Sets ringtone, notification and alarm in turn. done is a final copy of i + 1 for the
        // lambda, and the wait ends when that many broadcasts have arrived.
        for (int i = 0; i < 3; i++) {
            pick(0, ENTRIES[i]);
            int done = i + 1;
            assertTrue(host.settleUntil(() -> sets.size() == done, 10000));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(a, TYPES[i]);
            try (InputStream in = a.getContentResolver().openInputStream(sound);
                 Cursor row = a.getContentResolver().query(sound,
                         new String[] {MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
                // The default sound must be a byte-for-byte copy of the asset, stored under the
                // folder for its type.
                assertArrayEquals(track, in.readAllBytes());
                assertTrue(row.moveToFirst());
                assertTrue(row.getString(0), row.getString(0).startsWith(FOLDERS[i]));
            }
        }
    }

    @Test
    public void asksForWriteSettingsFirst() {
        List<Intent> sets = grantStorageAndListen();
        a = host.launch();
        // With write settings denied, the app asks before setting anything.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        pick(0, R.string.audio_context_menu_alarm_sound);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage());
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.settle();
        // The request opens the system write-settings screen for this package.
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + a.getPackageName(), settings.intent.getDataString());
        assertTrue(sets.isEmpty());

        setWriteSettings(AppOpsManager.MODE_ALLOWED); // the user allows it and comes back
        // Result code 0 is the value of RESULT_CANCELED; the set still goes ahead because the mode
        // is now allowed.
        shadowOf(a).receiveResult(settings.intent, 0, null);
        assertTrue(host.settleUntil(() -> sets.size() == 1, 10000));
        // Only the alarm was set; the ringtone default stays empty.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusesLiveStreamsAndRingtonesWithoutTelephony() {
        List<Intent> sets = grantStorageAndListen();
        a = host.launch();
        // Row 3 is the live stream, which cannot be set; the toast names the sound type asked for.
        pick(3, R.string.audio_context_menu_notification_sound);
        assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // The menu is built while Robolectric reports a GSM phone, so it still offers the ringtone
        // entry.
        AlertDialog menu = menu(0);
        // The phone radio goes away while the menu is open.
        shadowOf(a.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertTrue(choose(menu, R.string.audio_context_menu_ringtone));
        assertEquals(a.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // A menu built after the radio is gone lacks the entry, so choose returns false.
        assertFalse("a menu opened now offers no ringtone", choose(menu(0), R.string.audio_context_menu_ringtone));
        host.settle();
        // None of the refused requests produced a broadcast.
        assertTrue(sets.isEmpty());
    }

    /** What InfoFetchTask makes of the status page a one-shot local server sends. */
    private static ShoutcastInfo fetchStatus(String page) throws Exception {
        // Backlog 1 on loopback: the server takes one connection, answers it once, then waits for
        // the client to close.
        try (ServerSocket status = new ServerSocket(8765, 1, InetAddress.getLoopbackAddress())) {
            Thread answer = new Thread(() -> {
                try (Socket fetch = status.accept()) {
                    fetch.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + page)
                            .getBytes(StandardCharsets.US_ASCII));
                    fetch.shutdownOutput();
                    fetch.getInputStream().readAllBytes();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            answer.start();
            // doInBackground runs here, on the test thread, so the task finishes before the server
            // thread is joined. The task is given a /stream address and requests the status page
            // itself.
            ShoutcastInfo info = new InfoFetchTask(null).doInBackground("http://localhost:8765/stream");
            answer.join();
            return info;
        }
    }

    /** Long-presses a row of the track list; returns its context menu. */
    private AlertDialog menu(int row) {
        // Same nesting as the screen: the list view's first child holds the rows.
        ViewGroup rows = (ViewGroup) ((ViewGroup) a.findViewById(R.id.recycler)).getChildAt(0);
        assertTrue(rows.getChildAt(row).performLongClick());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks the entry with that title from the menu; false when it has none. */
    private boolean choose(AlertDialog menu, int entry) {
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are menu items, matched by their title text against the resource string.
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(a.getString(entry))) {
                shadowOf(menu).clickOnItem(i);
                return true;
            }
        }
        // The unmatched menu is dismissed so it does not stay open over later steps.
        menu.dismiss();
        return false;
    }

    private void pick(int row, int entry) {
        assertTrue(choose(menu(row), entry));
    }

    /**
     * Runs the host until the progress dialog has given way to the info dialog; returns that.
     * (Robolectric's removeDialog forgets the progress dialog without dismissing it.)
     */
    private Dialog infoAfter(Dialog progress) {
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Done once a different dialog is the latest and is showing, within the 10000 limit.
        assertTrue(host.settleUntil(() -> ShadowDialog.getLatestDialog() != progress
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field fails here, so each expected text must also be visible.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private void setWriteSettings(int mode) {
        // Sets the write-settings app-op for this app's uid and package, which is what the app's
        // permission check reads.
        shadowOf(a.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), a.getPackageName(), mode);
    }

    /** Mounts storage, grants writing to it and collects the RINGTONE_SET broadcasts. */
    private List<Intent> grantStorageAndListen() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<Intent> sets = new ArrayList<>();
        // The receiver matches only this action. Adding DEFAULT does not shut out broadcasts that
        // carry no category.
        IntentFilter filter = new IntentFilter("com.obrevik.nussadanraramp3.SetRingtoneService.RINGTONE_SET");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Collected on the main looper, which settleUntil runs, so the list can be polled
                // from a condition.
                sets.add(intent);
            }
        }, filter);
        return sets;
    }
}
