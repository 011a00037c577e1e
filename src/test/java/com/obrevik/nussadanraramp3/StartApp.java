package com.obrevik.nussadanraramp3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example, not part of the test run (`mvn -q test -Pstart`): launches the screen under
 * Robolectric with the host's part played by Host, and prints what it shows, first before the
 * playback service has taken the screen's auto-play request, then after it has.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Host host = new Host();
        // Holding the service keeps the screen's auto-play request undelivered, so the first print
        // shows the idle screen.
        host.holdService = AudioService.class;
        host.launch();
        System.out.println(host.screen());
        host.holdService = null;
        // Settling with the hold lifted delivers that request, so the second print shows playback.
        host.settle();
        System.out.println();
        System.out.println(host.screen());
    }
}
