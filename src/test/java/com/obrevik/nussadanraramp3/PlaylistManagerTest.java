/*
 * Checks how the playlist is saved and loaded, first through the launched screen and then through
 * Playlist, AudioItem and PlaylistFile directly. The screen tests watch the JSON file in the app's
 * files dir. Expanding the string resources writes that file in the background, so these tests
 * wait with settleUntil on its existence or content, not only with settle. Later launches read the
 * saved file and the modes kept in shared preferences, while a broken or outdated file is expanded
 * afresh. The remaining tests fix the rules for next and previous under each repeat and shuffle
 * mode, for URI matching, and for load failures.
 */
package com.obrevik.nussadanraramp3;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;

import com.obrevik.nussadanraramp3.Playlist.AdvanceReason;
import com.obrevik.nussadanraramp3.Playlist.PlaylistFile;
import com.obrevik.nussadanraramp3.Playlist.RepeatMode;
import com.obrevik.nussadanraramp3.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The playlist's load, expansion, save and refresh as the screen runs them, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String FILE = "Audio616990_playlist.json";

    private final Host host = new Host();
    private final File json = new File(host.app.getFilesDir(), FILE);
    /**
     * The expected titles, in the resource array's order, which every expansion must reproduce in
     * the list.
     */
    private final List<String> titles =
            Arrays.asList(host.app.getResources().getStringArray(R.array.Audio616990_track_titles));

    @Test
    public void firstLaunchExpandsTheResourcesAndSavesThem() throws Exception {
        assertFalse(json.exists());
        host.launch();
        // The file is written asynchronously, so this polls for up to five seconds until it
        // appears.
        assertTrue(host.settleUntil(json::exists, 5000));
        assertEquals(titles, shownTitles());
        assertTrue(read().contains("\"" + titles.get(3) + "\""));
    }

    @Test
    public void laterLaunchLoadsTheSavedFileWithTheStoredModes() throws Exception {
        host.launch();
        host.settleUntil(json::exists, 5000);
        // Destroying the first screen and settling lets pending work finish before the file is
        // edited.
        host.controller.pause().stop().destroy();
        host.settle();
        // Renaming the first title means the second launch can only show "Edited" if it reads the
        // file instead of expanding the resources again.
        write(read().replace("\"" + titles.get(0) + "\"", "\"Edited\""));
        // commit writes the preferences at once, so the next launch finds SHUFFLE and ALL_TRACKS
        // already stored.
        host.app.getSharedPreferences("com.obrevik.nussadanraramp3.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        host.launch();
        List<String> expected = new ArrayList<>(titles);
        expected.set(0, "Edited");
        assertEquals(expected, shownTitles());
        Playlist shown = Audio616990_PlaylistManager.getCurrentPlaylist();
        assertEquals(ShuffleMode.SHUFFLE, shown.shuffleMode);
        assertEquals(RepeatMode.ALL_TRACKS, shown.repeatMode);
    }

    @Test
    public void refreshExpandsAgainWithTheSpinner() throws Exception {
        Audio616990 a = host.launch();
        host.settleUntil(json::exists, 5000);
        // Kept from before the refresh; a non-null action view on it shows the spinner, and null
        // again means the refresh ended.
        MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
        // Deleting the file means its return proves the refresh wrote it.
        assertTrue(json.delete());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertNotNull(refresh.getActionView());
        assertTrue(host.settleUntil(() -> refresh.getActionView() == null && json.exists(), 5000));
        assertEquals(titles, shownTitles());

        // left before a refresh ends, the screen hears nothing: the playback service still takes
        // the list just expanded
        host.holdService = Audio616990_PlaylistManager.class;
        // The manager service's intents are held back, so the refresh runs only after the screen
        // has been paused and stopped; clearing the hold and settling then delivers them.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.controller.pause().stop();
        host.holdService = null;
        host.settle();
        // The playback service must hold the very playlist object the manager made current, not an
        // older copy.
        assertSame(Audio616990_PlaylistManager.getCurrentPlaylist(), host.service(AudioService.class).getPlaylist());
    }

    @Test
    public void brokenOrOldFileIsExpandedAfresh() throws Exception {
        // A readable file that holds only one track titled "Old", so waiting for the fourth
        // resource title proves it was replaced.
        String old = "{\"timestamp\":1,\"id\":\"Audio616990/playlist_0\",\"currentIndex\":-1,"
                + "\"items\":[{\"uri\":\"track1.ogg\",\"title\":\"Old\",\"source\":\"ASSET\"}]}";
        for (String content : new String[] {"{not json", old}) {
            write(content);
            host.launch();
            assertTrue(host.settleUntil(() -> read().contains(titles.get(3)), 5000));
            assertEquals(titles, shownTitles());
            host.controller.pause().stop().destroy();
            host.settle();
        }
    }

    @Test
    public void nextAndPreviousFollowTheModes() {
        Playlist p = new Playlist.PlaylistBuilder("id", "name")
                .addTracks(new String[] {"a", "b", "c"}, null, null, new String[] {"ASSET", "ASSET", "ASSET"}).build();
        p.setCurrentIndex(2);
        // With repeat off, finishing the last track returns -1 and leaves the index at 2.
        assertEquals(-1, p.next(AdvanceReason.TRACK_FINISHED));
        assertEquals(2, p.getCurrentIndex());
        // A manual next wraps from 2 to 0, and previous from 0 wraps back to 2.
        assertEquals(0, p.next(AdvanceReason.MANUAL));
        assertEquals(2, p.previous());
        p.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only on a finished track; a manual next still moves from 2 to 0.
        assertEquals(2, p.next(AdvanceReason.TRACK_FINISHED));
        assertEquals(0, p.next(AdvanceReason.MANUAL));
        p.repeatMode = RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, previous wraps 0 to 2, and a finished track wraps 2 to 0, then goes on
        // to 1.
        assertEquals(2, p.previous());
        assertEquals(0, p.next(AdvanceReason.TRACK_FINISHED));
        assertEquals(1, p.next(AdvanceReason.TRACK_FINISHED));

        p.shuffleMode = ShuffleMode.SHUFFLE;
        p.repeatMode = RepeatMode.OFF;
        p.shuffle();
        List<Integer> order = p.shuffleOrder;
        // The shuffle order must be a permutation of 0, 1 and 2.
        assertEquals(new HashSet<>(List.of(0, 1, 2)), new HashSet<>(order));
        p.setCurrentIndex(order.get(0));
        assertEquals((int) order.get(1), p.next(AdvanceReason.TRACK_FINISHED));
        assertEquals((int) order.get(2), p.next(AdvanceReason.TRACK_FINISHED));
        // At the end of the shuffle order with repeat off, next returns -1, the index stays on
        // order[2], and previous goes to order[1].
        assertEquals(-1, p.next(AdvanceReason.TRACK_FINISHED));
        assertEquals((int) order.get(1), p.previous());
    }

    @Test
    public void twoSpellingsOfOneAddressAreTheSameTrack() {
        // Scheme, a leading www, letter case and a trailing slash do not make two addresses
        // different tracks, and null never matches.
        assertEquals(AudioItem.normalizeUri("https://example.com/a"), AudioItem.normalizeUri("http://www.example.com/a/"));
        assertTrue(AudioItem.isSame(item("HTTP://WWW.Example.com/a/"), item("https://example.com/a")));
        assertFalse(AudioItem.isSame(item("http://example.com/a"), item("http://example.com/b")));
        assertFalse(AudioItem.isSame(item("http://example.com/a"), null));
    }

    @Test
    public void loadingAMissingOrBrokenFileFails() throws Exception {
        // A missing file throws FileNotFoundException; broken JSON and an unknown shuffle mode
        // throw some other IOException, so the two cases stay apart.
        assertThrows(FileNotFoundException.class, () -> new PlaylistFile().load(host.app, FILE));
        for (String content : new String[] {"{not json",
                "{\"timestamp\":1,\"currentIndex\":0,\"items\":[],\"shuffleMode\":\"SIDEWAYS\"}"}) {
            write(content);
            IOException e = assertThrows(IOException.class, () -> new PlaylistFile().load(host.app, FILE));
            assertFalse(content, e instanceof FileNotFoundException);
        }
    }

    private static AudioItem item(String uri) {
        return new AudioItem(uri, "t", "d", AudioItem.Source.REMOTE_FILE);
    }

    private List<String> shownTitles() {
        List<String> shown = new ArrayList<>();
        for (String row : host.rows()) {
            // Keeps the part of each row before its first ": ", which is the title.
            shown.add(row.substring(0, row.indexOf(": ")));
        }
        return shown;
    }

    private String read() {
        try {
            // Any read error gives an empty string, so a polling condition simply finds no match
            // instead of throwing.
            return new String(Files.readAllBytes(json.toPath()), UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    private void write(String content) throws IOException {
        Files.write(json.toPath(), content.getBytes(UTF_8));
    }
}
