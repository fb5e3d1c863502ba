/*
 * Fills in host behaviour that Robolectric lacks. It gives every media source a 30,000 ms length,
 * registers one AudioService and one AudioCacheService so the app's bindService calls receive
 * their binders, and runs the service intents the app starts. The services map keeps one
 * ServiceController per class, and service() creates a controller on first use and reuses it
 * afterwards, so tests, bind registrations and delivered commands all reach the same instance.
 * deliver drains the started-service queue: IntentServices run synchronously on a new instance
 * each, and other services run through onStartCommand on their shared instance.
 */
package com.talvano.mp3couveryamaulanaoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part that Robolectric leaves out: media lengths for its MediaPlayer, a running AudioService
 * handed to bindService (and the AudioCacheService), and delivery of the intents the app starts services with.
 */
final class Host {
    /**
     * Robolectric's application for the current test; every service, bind and broadcast goes
     * through it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    /**
     * One controller per service class, filled by service() and read again by deliver to send
     * further commands to the same instance.
     */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    /**
     * Incremented for each command to a shared service, so every onStartCommand gets a new
     * startId, as on a device.
     */
    private int startId;

    Host() {
        // Every source reports a 30,000 ms duration and zero preparation delay, which is why
        // PlaybackTest expects a seek bar maximum of 30000 and "0:30".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30_000, 0));
        audio = service(AudioService.class);
        Intent bind = new Intent(app, AudioService.class);
        // Any bindService call for AudioService's component receives the binder of this one
        // instance, so screens and tests share host.audio.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(bind));
        Intent bindCache = new Intent("com.talvano.mp3couveryamaulanaoffline.AudioCache.action.START", null, app,
                AudioCacheService.class);
        // Registered only for this exact START intent, so a bind with that intent reaches the
        // single AudioCacheService that service() also hands to the tests.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(bindCache));
    }

    /**
     * The unchecked cast matches because each controller is stored under the class it was built
     * for.
     */
    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        ServiceController<?> c = services.get(type);
        if (c == null) {
            c = Robolectric.buildService(type).create();
            services.put(type, c);
        }
        return (S) c.get();
    }

    /** Runs every intent the app has started a service with, as Android would, then lets the main looper run. */
    void deliver() throws Exception {
        // Each getNextStartedService call removes one intent from the queue, and intents started
        // while one is handled join the same queue, so the loop runs until nothing is left.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // The target class is found from the intent's explicit component name.
            Class<?> type = Class.forName(i.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // A new IntentService is built for each intent, and handleIntent runs it on the
                // test thread before the loop moves on.
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), i).create().handleIntent();
            } else {
                // Creates the controller if needed so that the services.get call below finds it.
                service(type.asSubclass(Service.class));
                services.get(type).withIntent(i).startCommand(0, ++startId);
            }
        }
        // Runs main-looper work that is already due, such as broadcast receivers and results
        // posted by the handled services.
        idle(0);
    }

    static void idle(long millis) {
        // Moves the paused main looper's clock forward by millis and runs whatever falls due;
        // PlaybackTest uses this to let playback time pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Holds AsyncTask's serial executor (track-info lookups, file deletes) until the returned latch is released. */
    static CountDownLatch holdAsyncTasks() {
        CountDownLatch hold = new CountDownLatch(1);
        // The executor runs one task at a time, so every AsyncTask queued after this blocking
        // runnable waits until the latch opens.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                // The ten-second limit frees the executor even if a test never counts the latch
                // down.
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        });
        return hold;
    }
}
