/*
 * Drives playback as a user would, under Robolectric, from a freshly launched screen. Each test
 * builds its own Host and launches the screen before starting, and the first test shows that
 * launch auto-plays track one. It keeps the same AudioService instance whose binder the screen was
 * given. Every user step goes through tap, tapRow or idle, and each of these ends in host.settle,
 * so started-service intents reach the service and the main looper drains before anything is
 * asserted. Time moves by advancing the main looper's clock with idleFor, so the 30-second tracks
 * from the shadow media player end within the test.
 */
package com.obrevik.nussadanraramp3;

import static com.obrevik.nussadanraramp3.AudioService.PlaybackState.Paused;
import static com.obrevik.nussadanraramp3.AudioService.PlaybackState.Playing;
import static com.obrevik.nussadanraramp3.AudioService.PlaybackState.Preparing;
import static com.obrevik.nussadanraramp3.AudioService.PlaybackState.Stopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** Playback as a user drives it from the launched screen: list taps, controls, repeat, errors, notification. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * The data source that the unplayable-track test makes fail; tapping row 2 must hand the
     * player this same URI, or no error would follow and the "Remote track" message would not
     * show.
     */
    private static final String REMOTE = "http://localhost:8765/audio/remote.ogg";

    /**
     * Built as a field, so the Host constructor resets the app's static playlist and cache maps
     * and installs the 30-second media info before launch runs.
     */
    private final Host host = new Host();
    private Audio616990 a;
    /**
     * Taken from the host's map rather than built anew, so assertions read the service the screen
     * is bound to.
     */
    private AudioService svc;

    @Before
    public void launch() {
        // launch ends in settle, so by the first assertion the auto-play of track one has already
        // reached the service and been prepared.
        a = host.launch();
        svc = host.service(AudioService.class);
    }

    private View row(int index) {
        // The recycler's first child holds the rows, as in Host.rows, so index counts visible rows
        // in list order.
        return ((ViewGroup) ((ViewGroup) a.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index);
    }

    private void tapRow(int index) {
        row(index).performClick();
        host.settle();
    }

    private void tap(int id) {
        a.findViewById(id).performClick();
        host.settle();
    }

    private void idle(long millis) {
        // Moving the looper clock runs the posted progress updates and the shadow player's
        // completions or scheduled errors; settle then delivers any service intents they caused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    /**
     * Service and screen must agree: state, current index, the now-playing title, and play hidden
     * while pause shows.
     */
    private void assertPlaying(int index, String title) {
        assertEquals(Playing, svc.getState());
        assertEquals(index, svc.getPlaylist().getCurrentIndex());
        assertEquals(title, host.text(R.id.track_title));
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
    }

    private void assertStopped() {
        assertEquals(Stopped, svc.getState());
        assertEquals("0:00", host.text(R.id.time_current));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
        // Stopping must also take the service out of the foreground, not only change its state.
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    private void assertLineBlank() {
        assertEquals("", host.text(R.id.track_title));
    }

    /** Job 1: launch auto-plays the first track; a tapped row prepares, then plays, with its title and times. */
    @Test
    public void launchPlaysFirstTrackAndTappedRowPlays() {
        assertPlaying(0, "Track one");

        row(1).performClick();
        // Only the intents are delivered and the looper is not drained, so the asynchronous
        // prepare has not finished and the service is caught in Preparing.
        host.deliverStartedServices();
        assertEquals(Preparing, svc.getState());
        host.settle();
        assertPlaying(1, "Track two");
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        // The 30000 ms duration from the media info becomes the seek bar's maximum and is shown as
        // 0:30.
        assertEquals(Host.TRACK_MILLIS, seekBar.getMax());
        assertEquals("0:30", host.text(R.id.time_total));
        assertEquals("0:00", host.text(R.id.time_current));
        idle(3500);
        assertEquals("0:03", host.text(R.id.time_current));
        // The delta of 500 accepts any progress from 3000 to 4000 ms after 3.5 s of looper time.
        assertEquals(3500, seekBar.getProgress(), 500);
    }

    /** Job 2: pause blinks the time, play resumes, next/previous move, dragging seeks, menu Stop stops. */
    @Test
    public void controlsPauseResumeMoveSeekAndStop() {
        idle(3500);
        tap(R.id.pause);
        assertEquals(Paused, svc.getState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
        View time = a.findViewById(R.id.time_current);
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            idle(500);
            seen.add(time.getVisibility());
        }
        // Over four half-second steps while paused, the time must be seen both visible and
        // invisible, which is the blink, and never GONE.
        assertEquals(Set.of(View.VISIBLE, View.INVISIBLE), seen);
        assertEquals("0:03", host.text(R.id.time_current));

        int pausedAt = svc.getCurrentPosition();
        tap(R.id.play);
        assertPlaying(0, "Track one");
        // Resuming continues within 100 ms of the paused position instead of restarting.
        assertEquals(pausedAt, svc.getCurrentPosition(), 100);
        idle(2500);
        assertEquals("0:05", host.text(R.id.time_current));
        // Once playing again, every check sees the time visible, so the blink has stopped.
        for (int i = 0; i < 3; i++) {
            idle(500);
            assertEquals(View.VISIBLE, time.getVisibility());
        }

        tap(R.id.next);
        assertPlaying(1, "Track two");
        tap(R.id.prev);
        assertPlaying(0, "Track one");

        SeekBar seekBar = a.findViewById(R.id.seekbar);
        // The listener is called with fromUser true, as a drag would, and settle carries the seek
        // to the service.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 15000, true);
        host.settle();
        assertEquals("0:15", host.text(R.id.time_current));
        assertEquals(15000, svc.getCurrentPosition(), 100);
        idle(2100);
        // After 2.1 s the bar has moved past 16000, so playback went on from the seek point, and
        // the label matches TimeFormat of the bar's progress.
        assertTrue(seekBar.getProgress() > 16000);
        assertEquals(TimeFormat.format(seekBar.getProgress()), host.text(R.id.time_current));

        assertTrue(a.onOptionsItemSelected(new RoboMenuItem(R.id.stop)));
        host.settle();
        assertStopped();
        assertLineBlank();
    }

    /** Job 3: repeat one plays the same track again; repeat all follows the last track with the first. */
    @Test
    public void repeatModesFromTheRepeatButton() {
        // One tap sets ONE_TRACK; the second tap below sets ALL_TRACKS.
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, svc.getRepeatMode());
        // Idling 31000 ms passes the track's end; with ONE_TRACK, index 0 starts again from under
        // two seconds.
        idle(Host.TRACK_MILLIS + 1000);
        assertPlaying(0, "Track one");
        assertTrue(svc.getCurrentPosition() < 2000);

        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, svc.getRepeatMode());
        // Row 3 is the last track, so with ALL_TRACKS its end wraps to index 0.
        tapRow(3);
        assertPlaying(3, "Live stream");
        idle(Host.TRACK_MILLIS + 1000);
        assertPlaying(0, "Track one");
    }

    /** Job 4: a track that cannot be played shows the service's message; the app plays on. */
    @Test
    public void unplayableTrackShowsErrorAndAppKeepsRunning() {
        // setDataSource throws for this URI, so the service stops and shows the row's title in its
        // error message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("refused"));
        tapRow(2);
        assertEquals(Stopped, svc.getState());
        assertEquals("Unable to play Remote track", host.text(R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());

        // A later tap still plays, so the failure left the service usable.
        tapRow(1);
        assertPlaying(1, "Track two");
    }

    /**
     * Job 5: the playing service's notification names the track and opens the screen with fromNotification,
     * and such a screen does not auto-play, not even on a stopped service (a plain launch would play track one).
     */
    @Test
    public void notificationShowsTrackAndOpensScreenWithoutAutoPlay() {
        tapRow(1);
        // The foreground notification carries the title of the track that is playing and a
        // PendingIntent for the screen with fromNotification set.
        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertEquals("Track two", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Audio616990.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        idle(2000);
        tap(R.id.pause);
        // The first screen is destroyed before the notification's intent opens a new one, so only
        // the reopened screen is live.
        host.controller.pause().stop().destroy();
        ActivityController<Audio616990> opened = Robolectric.buildActivity(Audio616990.class, open).setup();
        host.settle();
        // The service stays paused on index 1 at about 2000 ms, so opening from the notification
        // did not start playback.
        assertEquals(Paused, svc.getState());
        assertEquals(1, svc.getPlaylist().getCurrentIndex());
        assertEquals(2000, svc.getCurrentPosition(), 100);
        assertEquals("Track two", ((TextView) opened.get().findViewById(R.id.track_title)).getText().toString());

        opened.get().onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle();
        opened.pause().stop().destroy();
        // Even with the service stopped, a screen opened with fromNotification leaves it Stopped.
        Robolectric.buildActivity(Audio616990.class, open).setup();
        host.settle();
        assertEquals(Stopped, svc.getState());
    }

    /** Rules of track ends: with repeat off the next track follows, and the last one stops playback. */
    @Test
    public void trackEndWithRepeatOff() {
        // With repeat off by default, the end of track one moves on to index 1.
        idle(Host.TRACK_MILLIS + 1000);
        assertPlaying(1, "Track two");

        tapRow(3);
        // The end of the last track, with repeat off, stops playback and clears the now-playing
        // line.
        idle(Host.TRACK_MILLIS + 1000);
        assertStopped();
        assertLineBlank();
    }

    /** Rules of manual moves: Previous on the first track goes to the last, Next on the last to the first. */
    @Test
    public void manualMovesWrapAround() {
        // Previous on index 0 wraps to the last row, 3, and Next on it wraps back to 0.
        tap(R.id.prev);
        assertPlaying(3, "Live stream");
        tap(R.id.next);
        assertPlaying(0, "Track one");
    }

    /** Error path: a player error during playback shows the message and stops, with no move to the next track. */
    @Test
    public void playerErrorDuringPlaybackStops() {
        // Replaces the provider after launch, so only data sources set from now on get an error
        // scheduled 5000 ms into playback.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
            info.scheduleErrorAtOffset(5000, 1, 0);
            return info;
        });
        tapRow(1);
        idle(6000);
        assertStopped();
        assertEquals("Unable to play Track two", host.text(R.id.track_title));
        // A further full track length passes with the service still stopped, so the error did not
        // move on to the next track.
        idle(Host.TRACK_MILLIS);
        assertEquals(Stopped, svc.getState());
    }
}
