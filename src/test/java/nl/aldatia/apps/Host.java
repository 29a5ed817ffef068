/*
 * Sets up a Robolectric world for the app and drives it. The constructor clears statics left by
 * earlier tests, gives every media source a duration of TRACK_MS, and routes the screens' bind
 * calls to service instances that service() builds once per class and shares. Tests start screens
 * with launch, then call settle or settleUntil, which loop over deliverStartedServices and the
 * main looper until quiet() or a condition holds. The started set and lastStartIds, filled by
 * deliverStartedServices, decide which services endServicesOnlyBound keeps and whether an
 * IntentService worker is still busy.
 */
package nl.aldatia.apps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part around the app under Robolectric: it hosts one instance of each of the
 * app's services, binds the screens to them, hands them the intents started for them, and lets
 * the main thread run until what a test waits for has happened. Media plays as Robolectric's
 * player emulates it: every source lasts a minute.
 */
final class Host {

    /**
     * Duration in milliseconds of every media source, 60000, which the screens show as 1:00; tests
     * play TRACK_MS + 100 to run past a track's end.
     */
    static final int TRACK_MS = 60000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, made lazily by service(); binds, started intents and tests
     * all reach the same object through it.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /** The last start id handed to each IntentService; it stops itself with it when done. */
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    /** The services that an intent was handed to, as opposed to only bound. */
    private final Set<Service> started = new HashSet<>();
    /**
     * Counted across all services, so each id handed out is larger than any before it; busy()
     * depends on that when it compares ids.
     */
    private int startId;

    /**
     * Order matters: statics are cleared before bindToHostedServices builds the services, so those
     * services start from the reset values.
     */
    Host() {
        forgetStatics();
        // Robolectric's player asks this provider about each data source; every source gets a
        // duration of TRACK_MS and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        bindToHostedServices();
    }

    /**
     * Binds go to the hosted services, each made when first asked for: the cache service is
     * bound by its class alone, the audio service with its actions.
     */
    void bindToHostedServices() {
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        // Calling onBind here builds each service through service() if it does not exist yet.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                cacheIntent.getComponent(), service(AudioCacheService.class).onBind(cacheIntent));
        Intent audioIntent = new Intent(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(audioIntent.getComponent(),
                service(AudioService.class).onBind(audioIntent));
    }

    /**
     * Robolectric starts each test with a new application, but statics outside the framework
     * live on: the local broadcast manager would still hold the last test's receivers.
     */
    private static void forgetStatics() {
        // If a field is missing, the test fails at once with an AssertionError instead of running
        // with leftover state.
        try {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            java.lang.reflect.Field registry = AudioCacheService.class.getDeclaredField("cacheRegistry");
            registry.setAccessible(true);
            registry.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Both playlist managers' current lists and the two CachePreferences flags are put back to
        // the values each test expects at its start.
        Audio456250_PlaylistManager.setCurrentPlaylist(null);
        Audio456252_PlaylistManager.setCurrentPlaylist(null);
        CachePreferences.cachingEnabled = true;
        CachePreferences.autoDownloadEnabled = true;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // create() runs the service's onCreate only; the service is built here, not started.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /**
     * The screens have unbound: Android ends each service that was only bound, never started.
     * Until bindToHostedServices, no new one is made.
     */
    void endServicesOnlyBound() {
        // Settling first delivers any pending start intents, so a service that is about to be
        // started is already in started when the removal decides.
        settle();
        // Removing through the values view removes the map entries. A service that got an intent
        // stays with its state; the others get onDestroy and are forgotten, so service() would
        // build a fresh one.
        services.values().removeIf(service -> {
            if (started.contains(service)) {
                return false;
            }
            service.onDestroy();
            return true;
        });
    }

    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        return launch(screen, new Intent(app, screen));
    }

    <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible; the
        // host then waits, ten seconds at most, for the work that start set off.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        settleUntil("the start of " + screen.getSimpleName(), this::quiet);
        return controller;
    }

    /**
     * Hands each intent started for a service to that service, as Android would. Robolectric
     * lists the intents that bound a service among them: the cache service's, which has no
     * action, and the audio service's START; binding starts nothing, so they are passed over.
     */
    void deliverStartedServices() {
        Intent intent;
        // getNextStartedService consumes each intent, so every intent is handed on or skipped
        // exactly once.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // An intent without an action is skipped only if it names the cache service, and an
            // intent with an action only if that action is ACTION_START. Any other intent is
            // delivered, including an action-less one for another service.
            if (intent.getAction() == null ? intent.getComponent().getClassName().equals(
                    AudioCacheService.class.getName()) : intent.getAction().equals(AudioService.ACTION_START)) {
                continue;
            }
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                Service service = service(type.asSubclass(Service.class));
                service.onStartCommand(intent, 0, ++startId);
                started.add(service);
                if (service instanceof IntentService) {
                    // Only IntentServices record their last start id, because busy() compares it
                    // with the id their worker passes to stopSelf after each intent.
                    lastStartIds.put(service, startId);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Whether an IntentService's worker still has intents to handle. */
    private boolean busy() {
        for (Map.Entry<Service, Integer> entry : lastStartIds.entrySet()) {
            // An IntentService calls stopSelf with the start id of the intent it just handled, so
            // a lower id means intents are still queued. Example: ids 3 and 5 handed to it and
            // stopSelf last called with 3, so it is busy.
            if (shadowOf(entry.getKey()).getStopSelfId() < entry.getValue()) {
                return true;
            }
        }
        return false;
    }

    /** Nothing is left to run: no intent to hand on, no worker busy, the main thread idle. */
    boolean quiet() {
        return !busy() && shadowOf(app).peekNextStartedService() == null
                && shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** Runs services and the main thread until nothing more happens for a while. */
    void settle() {
        // quiet counts rounds in a row with nothing to do, and any work resets it to 0. The loop
        // ends only after 15 idle rounds of about 10 ms, roughly 150 ms with nothing new, which
        // gives work on other threads time to show up.
        for (int quiet = 0; quiet < 15; ) {
            quiet++;
            if (shadowOf(app).peekNextStartedService() != null) {
                quiet = 0;
                deliverStartedServices();
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet = 0;
                // idle() runs what is already due on the main looper without moving its clock, so
                // delayed messages wait for play-time advances.
                shadowOf(Looper.getMainLooper()).idle();
            }
            pause();
        }
    }

    /** Runs services and the main thread until done says so, for ten seconds at most. */
    void settleUntil(String what, BooleanSupplier done) {
        // The deadline is wall-clock time, not the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        // done is checked before each round, so a condition that already holds runs nothing but
        // the final settle.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            pause();
        }
        // Settling after the condition holds lets the work that follows it finish before the test
        // checks state.
        settle();
    }

    private static void pause() {
        try {
            // A short real sleep lets other threads progress between rounds; an interrupt ends the
            // sleep and stays set on the thread.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The context menu that a long press on a view opens, as Android fills it. */
    static ContextMenu contextMenu(View view) {
        // ContextMenuBuilder is the framework's internal menu class; createContextMenu lets the
        // view, its listener and its parents add their entries.
        ContextMenu menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        return menu;
    }

    /** The entry of a context menu in a group, or null. */
    static MenuItem entry(ContextMenu menu, int groupId) {
        // Returns the first item in that group; a group that was not added gives null, which the
        // tests check for.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == groupId) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** The texts of the shown text views below a view, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree, so texts
        // inside hidden rows do not count.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited depth first in index order, which fixes the order of the
            // returned list.
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
