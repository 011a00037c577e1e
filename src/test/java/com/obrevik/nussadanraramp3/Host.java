package com.obrevik.nussadanraramp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part under Robolectric, which starts no service by itself: it creates each
 * service once, registers the binders the screen binds before the screen starts, hands every
 * started-service intent to its service, lets the main looper and the worker threads run, and
 * gives every media data source a duration, as a device's decoder would.
 */
final class Host {

    /**
     * Every data source reports this length, so each track ends after 30 s of main-looper time and
     * its total time shows as "0:30".
     */
    static final int TRACK_MILLIS = 30000;

    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, Service> services = new HashMap<>();
    /** Intents of the services named in holdService, kept back until held is cleared. */
    final List<Intent> heldIntents = new ArrayList<>();
    /**
     * Class whose started intents are kept in heldIntents; null holds nothing. It is matched by
     * class name against the intent's component.
     */
    Class<?> holdService;
    /** The screen's bind intents, which Robolectric also records as started ones. */
    private final List<Intent> bindIntents = List.of(
            new Intent("com.obrevik.nussadanraramp3.audio.action.START", null, app, AudioService.class),
            new Intent(app, AudioCacheService.class));
    ActivityController<Audio616990> controller;
    Audio616990 activity;
    /**
     * Each start gets the next id, counting up from 1.
     */
    private int startId;

    Host() {
        // The app's static state outlives a test in Robolectric's sandbox, as it would a screen.
        Audio616990_PlaylistManager.setCurrentPlaylist(null);
        // Nulling both cache maps keeps one test's cache from reaching the next.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio616990_cache.dat", null);
        // Duration 30000 ms with no preparation delay, so every prepare completes on the next
        // looper pass.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // The binders must be registered before launch because the screen binds as it starts; each
        // one comes from the same instance that later receives started intents.
        for (Intent bind : bindIntents) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                    service(serviceClass(bind)).onBind(bind));
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        // Keyed by class name, so each service is created once per Host and keeps its state across
        // binds and starts.
        return (T) services.computeIfAbsent(serviceClass.getName(),
                name -> Robolectric.buildService(serviceClass).create().get());
    }

    Audio616990 launch() {
        controller = Robolectric.buildActivity(Audio616990.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Runs the host until nothing more happens for half a second (or five seconds pass). */
    void settle() {
        // The condition never holds, so only quiet or the timeout ends the run.
        run(() -> false, 5000, true);
    }

    /** Runs the host until the condition holds or the timeout ends it; returns the condition. */
    boolean settleUntil(BooleanSupplier condition, long timeoutMillis) {
        return run(condition, timeoutMillis, false);
    }

    private boolean run(BooleanSupplier condition, long timeoutMillis, boolean stopWhenQuiet) {
        long end = System.currentTimeMillis() + timeoutMillis;
        int quiet = 0;
        // 25 quiet rounds of 20 ms make the half second of quiet.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end && !(stopWhenQuiet && quiet >= 25)) {
            // Services go first because a start command may post work that the idle below then
            // runs.
            boolean busy = deliverStartedServices();
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            if (busy) {
                quiet = 0;
            } else {
                quiet++;
                // Sleeping only on idle rounds gives worker threads time to post their results.
                sleep(20);
            }
        }
        // Checked again so that a timeout reports the condition's last value.
        return condition.getAsBoolean();
    }

    /** Hands each recorded startService intent to its service; returns whether there was any. */
    boolean deliverStartedServices() {
        boolean any = false;
        // Held intents are released only once holdService is cleared, and before newer ones, so
        // their order is kept.
        if (holdService == null) {
            for (Intent intent : heldIntents) {
                start(intent);
                any = true;
            }
            heldIntents.clear();
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final Intent started = intent;
            // filterEquals ignores extras. Bind intents are skipped so a bind never turns into an
            // onStartCommand call.
            if (bindIntents.stream().anyMatch(started::filterEquals)) {
                continue;
            }
            // Started intents must be explicit, since a null component throws here.
            if (holdService != null && holdService.getName().equals(intent.getComponent().getClassName())) {
                heldIntents.add(intent);
            } else {
                start(intent);
                any = true;
            }
        }
        return any;
    }

    private void start(Intent intent) {
        service(serviceClass(intent)).onStartCommand(intent, 0, ++startId);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A component naming no class on the test classpath fails the test at once.
            throw new IllegalStateException(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the sleep is simply cut short.
            Thread.currentThread().interrupt();
        }
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The rows of the track list, as "title: description" lines. */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        ViewGroup recycler = activity.findViewById(R.id.recycler);
        // The rows sit one level down, in the recycler's first child. A list with no child there
        // throws.
        ViewGroup content = (ViewGroup) recycler.getChildAt(0);
        for (int i = 0; i < content.getChildCount(); i++) {
            View row = content.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.item_title)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.item_description)).getText());
        }
        return rows;
    }

    /** What the screen shows: its title, each list row, the now-playing line and the two times. */
    String screen() {
        StringBuilder text = new StringBuilder(activity.getTitle()).append('\n');
        for (String row : rows()) {
            text.append("  ").append(row).append('\n');
        }
        // For example, "Now playing: Track one" followed by "0:03 / 0:30".
        return text.append("Now playing: ").append(text(R.id.track_title)).append('\n')
                .append(text(R.id.time_current)).append(" / ").append(text(R.id.time_total)).toString();
    }
}
