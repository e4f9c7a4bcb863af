/*
 * Drives the app's services in place of Android under Robolectric. The constructor clears static
 * state, makes AsyncTasks run inline, makes every media source a one-second track while recording
 * it in played, and registers binders for the intents the app binds with. run then loops: it idles
 * the main looper, takes the next started-service intent, skips starts that only accompany
 * binding, and delivers the rest. pass advances the clock before doing the same. Services are
 * created once per class and kept in services until an IntentService finishes.
 */
package com.mivorio.dev711371.app906305;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Android system's part for the app under Robolectric: it creates the services the app
 * binds and starts, delivers their start commands, lets each IntentService finish its intent on
 * its worker thread, and runs the main looper until nothing is left to do. Every track the player
 * is given plays for a second.
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one created controller per service class. service reuses it, so binding and starting
     * reach the same instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The data sources the player was given, in order.
     */
    final List<DataSource> played = new ArrayList<>();
    /**
     * Start ids increase across all deliveries, as the system numbers them.
     */
    private int startId;

    Host() {
        // Statics outlive a test: each starts with an empty bus, no cache maps and no service.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.<List<?>>getStaticField(AudioService.class, "instances").clear();
        // AsyncTasks run at once on the calling thread, so their results are ready when run
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // A duration of 1000 ms and a preparation delay of 0 ms.
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        // Binds are registered up front, because binding needs the service's binder before any
        // test starts the screen.
        bindable(new Intent("com.mivorio.dev711371.app906305.audio.action.START", null, app,
                AudioService.class), AudioService.class);
        bindable(new Intent("com.mivorio.dev711371.app906305.audio.action.PLAY", null, app,
                AudioService.class), AudioService.class);
        bindable(new Intent(app, AudioCacheService.class), AudioCacheService.class);
    }

    private void bindable(Intent intent, Class<? extends Service> serviceClass) {
        Service service = service(serviceClass);
        // Robolectric's bindService hands this binder to the client that binds with this intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    /**
     * Delivers every started service's intents and runs the work they cause until all is quiet.
     */
    void run() {
        // The cap of 1000 rounds stops a loop in which services keep starting each other; reaching
        // it throws instead of hanging.
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            // Idling first lets queued main-thread work start services. Once no start is pending,
            // the app is idle.
            if (intent == null) return;
            if (isBindOnly(intent)) continue;
            deliver(intent);
        }
        throw new IllegalStateException("the app never became idle");
    }

    private boolean isBindOnly(Intent intent) {
        String className = intent.getComponent().getClassName();
        // Because && binds tighter than ||, this matches an actionless intent to AudioCacheService
        // or any START intent. These accompany binding and are not delivered as commands.
        return intent.getAction() == null && className.equals(AudioCacheService.class.getName())
                || "com.mivorio.dev711371.app906305.audio.action.START".equals(intent.getAction());
    }

    private void deliver(Intent intent) {
        Class<? extends Service> serviceClass;
        try {
            serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Service service = service(serviceClass);
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            // The intent runs on the service's worker thread; like Android, the host then ends the
            // service, which has nothing left to do.
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
            // Removing the controller means the next service call for that class creates a new
            // instance.
            services.remove(serviceClass).destroy();
        }
    }

    /**
     * Lets the given time pass on the main looper, delivering what it brings.
     */
    void pass(int millis) {
        // idleFor moves the clock forward and fires delayed messages, such as a track's end. run
        // then handles any starts they cause.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        run();
    }
}
