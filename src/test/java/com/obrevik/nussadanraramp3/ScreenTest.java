/*
 * Robolectric tests that drive the launched Audio616990 screen the way a user would, through a
 * shared Host that launches it, runs pending work (settle) and renders the screen as text. The
 * helpers rebuild the options menu on each use, click views or pick menu items and then settle,
 * and read toasts, indicator icons and tints, and sent share intents. Setting host.holdService
 * before launch holds back that service's intents until it is cleared. The last test checks
 * TimeFormat on its own, without a screen.
 */
package com.obrevik.nussadanraramp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The screen's jobs, done as a user would on the launched screen, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * JUnit makes a new test-class instance for each test method, so each test gets its own Host.
     */
    private final Host host = new Host();
    /**
     * Reassigned after every launch or recreate, because every helper reads its views from the
     * current instance.
     */
    private Audio616990 a;

    /** Launches with the playback service's intents held back, so nothing plays. */
    private void launchIdle() {
        host.holdService = AudioService.class;
        a = host.launch();
    }

    /** The options menu as the framework builds and prepares it before showing it. */
    private Menu menu() {
        // The PopupMenu is never shown; it only supplies a real Menu, anchored on the list, for
        // the activity to fill.
        Menu menu = new PopupMenu(a, a.findViewById(R.id.recycler)).getMenu();
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void pick(int itemId) {
        // A fresh menu each time, so the item carries the state onPrepareOptionsMenu gives it now;
        // settling lets any work the pick posted run before asserting.
        a.onOptionsItemSelected(menu().findItem(itemId));
        host.settle();
    }

    private void click(int viewId) {
        a.findViewById(viewId).performClick();
        host.settle();
    }

    private boolean checked(int itemId) {
        // Checked state is read from a newly prepared menu, so it reflects what the activity
        // reports, not a click made on an older menu.
        return menu().findItem(itemId).isChecked();
    }

    private PorterDuffColorFilter tint(int colorId) {
        // Builds the filter the indicator is expected to carry; the assert compares it with the
        // view's filter by color and mode.
        return new PorterDuffColorFilter(a.getColor(colorId), PorterDuff.Mode.SRC_IN);
    }

    /** Asserts an indicator's icon and tint. */
    private void assertIcon(int viewId, int drawableId, int colorId) {
        ImageView view = a.findViewById(viewId);
        // Passing 0 checks only the tint, as for shuffle-on, where the icon is not asserted.
        if (drawableId != 0) {
            assertEquals(drawableId, shadowOf(view.getDrawable()).getCreatedFromResId());
        }
        assertEquals(tint(colorId), view.getColorFilter());
    }

    private View row(int position) {
        // The list view's first child holds the rows, so position counts the attached rows from
        // the top of what is laid out.
        return ((ViewGroup) ((ViewGroup) a.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
    }

    private String sharedText() {
        // The intent is taken off Robolectric's queue, so each call checks the next activity
        // started.
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    @Test
    public void showsTitleTrackListAndIdleControls() {
        launchIdle();
        // The service is held back, so nothing plays: the status line shows no_track and both
        // times are 0:00.
        assertEquals("Audio\n"
                + "  Track one: A short spoken clip\n"
                + "  Track two: Another short spoken clip\n"
                + "  Remote track: An audio file on the local audio server\n"
                + "  Live stream: The local audio server's stream\n"
                + "Now playing: " + a.getString(R.string.no_track) + "\n"
                + "0:00 / 0:00", host.screen());
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuSetModesThatSurviveARestart() {
        launchIdle();
        click(R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertIcon(R.id.indicator_shuffle, 0, R.color.primary);
        click(R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertIcon(R.id.indicator_shuffle, R.drawable.ic_shuffle_black_24dp, R.color.accent);

        // Each row is the toast, icon and tint after one more click. Repeat goes off, one, all,
        // off, so the loop ends with repeat off again.
        int[][] cycle = {
                {R.string.repeating_current_song, R.drawable.ic_repeat_one_black_24dp, R.color.primary},
                {R.string.repeating_all_songs, R.drawable.ic_repeat_black_24dp, R.color.primary},
                {R.string.repeat_is_off, R.drawable.ic_repeat_black_24dp, R.color.accent}};
        for (int[] step : cycle) {
            click(R.id.indicator_repeat);
            assertEquals(a.getString(step[0]), ShadowToast.getTextOfLatestToast());
            assertIcon(R.id.indicator_repeat, step[1], step[2]);
        }

        // From shuffle off and repeat off, one click each gives shuffle on and repeat-one, which
        // the relaunch below must restore.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        // Ends the old activity's lifecycle, so the new instance cannot read the modes from it.
        host.controller.pause().stop().destroy();
        a = host.launch();
        assertIcon(R.id.indicator_shuffle, 0, R.color.primary);
        assertIcon(R.id.indicator_repeat, R.drawable.ic_repeat_one_black_24dp, R.color.primary);
        assertTrue(checked(R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode_single));

        // The menu items set the same modes as the buttons and must update the indicators too.
        pick(R.id.shuffle_mode_off);
        pick(R.id.repeat_mode_all);
        assertTrue(checked(R.id.shuffle_mode_off));
        assertTrue(checked(R.id.repeat_mode_all));
        assertIcon(R.id.indicator_shuffle, R.drawable.ic_shuffle_black_24dp, R.color.accent);
        assertIcon(R.id.indicator_repeat, R.drawable.ic_repeat_black_24dp, R.color.primary);
    }

    @Test
    public void shareGoToCurrentTrackAndStop() {
        // Before the list has loaded, nothing is selected or playing: the app's title is shared.
        host.holdService = Audio616990_PlaylistManager.class;
        a = host.launch();
        pick(R.id.share);
        assertEquals(a.getString(R.string.listening_to, a.getString(R.string.app_name)), sharedText());
        pick(R.id.goto_current_track);
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        host.holdService = null;
        // Releases the held service intents and waits, up to the 5000 limit, for playback to
        // start.
        assertTrue(host.settleUntil(() -> service().isPlaying(), 5000));
        // Not settled yet, so the stop intent is still queued and can be read before the service
        // handles it.
        a.onOptionsItemSelected(menu().findItem(R.id.stop));
        // peek leaves the intent queued; the settle below delivers it, and the service then stops.
        assertEquals(service().getStopAction(), shadowOf(host.app).peekNextStartedService().getAction());
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
    }

    @Test
    public void longPressOnATrackOpensItsMenuWhoseShareSendsTheTrack() {
        launchIdle();
        // Row 1 is the second track, whose title becomes the dialog title.
        assertTrue(row(1).performLongClick());
        host.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Track two", shadowOf(dialog).getTitle().toString());
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < shadowOf(dialog).getAdapter().getCount(); i++) {
            entries.add(shadowOf(dialog).getAdapter().getItem(i).toString());
        }
        // Robolectric's TelephonyManager reports a GSM phone, so the ringtone entry is there.
        int[] expected = {R.string.audio_context_menu_track_info, R.string.audio_context_menu_ringtone,
                R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound,
                R.string.audio_context_menu_share};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(a.getString(expected[i]), entries.get(i));
        }
        // The share entry is found by its text rather than by a fixed position.
        shadowOf(dialog).clickOnItem(entries.indexOf(a.getString(R.string.audio_context_menu_share)));
        host.settle();
        assertEquals(a.getString(R.string.listening_to, "Track two"), sharedText());
    }

    @Test
    public void rotationKeepsStatusLineAndListPosition() {
        // Launched without holding the service, so playback starts.
        a = host.launch();
        assertTrue(host.settleUntil(() -> service().isPlaying(), 5000));
        ViewGroup recycler = a.findViewById(R.id.recycler);
        // Scrolling to row 2's top makes it the first completely visible item, which rotation must
        // keep.
        recycler.scrollTo(0, row(2).getTop());
        host.settle();
        assertEquals(2, a.layoutManager.findFirstCompletelyVisibleItemPosition());
        String status = host.text(R.id.track_title);
        assertEquals("Track one", status);

        // Adding the landscape qualifier makes recreate go through a configuration change;
        // host.activity is updated as well, so Host's helpers read the new instance.
        RuntimeEnvironment.setQualifiers("+land");
        a = host.activity = host.controller.recreate().get();
        host.settle();
        assertEquals(status, host.text(R.id.track_title));
        assertEquals(2, a.layoutManager.findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void timeFormatPadsSecondsAndShowsHours() {
        assertEquals("0:00", TimeFormat.format(0));
        // 5999 ms gives 0:05, so a partial second is dropped, not rounded up.
        assertEquals("0:05", TimeFormat.format(5999));
        assertEquals("1:05", TimeFormat.format(65000));
        // 3599999 ms is one millisecond short of an hour, so no hour field shows yet.
        assertEquals("59:59", TimeFormat.format(3599999));
        // 3661000 ms is 1 h 1 min 1 s; once hours show, minutes are padded to two digits.
        assertEquals("1:01:01", TimeFormat.format(3661000));
    }
}
