/*
 * Plays Android's part in the Robolectric tests of the audio cache. It starts AudioCacheService
 * through a ServiceController, feeds it later commands, and runs the loader and saver services the
 * code asks Android to start. Each controller is kept so stop can destroy it. Most steps idle the
 * main looper so that local broadcasts reach the lists returned by listen.
 */
package com.cyritix.christianmusicringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part in the tests: creates the services that the code starts, delivers the local
 * broadcasts on the main looper, and stops the services at the end.
 */
class Host {
    /**
     * Ends in a dot so names can be appended, e.g. extra("FILENAME") gives
     * "com.cyritix.christianmusicringtones.extra.FILENAME".
     */
    static final String PACKAGE = "com.cyritix.christianmusicringtones.";

    final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();

    Host() {
        // a new sandbox keeps the statics of the last test: no map or receiver of it stays
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    static String extra(String name) {
        return PACKAGE + "extra." + name;
    }

    AudioCacheService startCache() {
        // Runs create and a first start command with start id 1.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class,
                new Intent(AudioCacheService.INTENT_ACTION_START)).create().startCommand(0, 1);
        services.add(controller);
        return controller.get();
    }

    AudioCache bind(AudioCacheService service) {
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    void send(AudioCacheService service, Intent intent) {
        // Calls onStartCommand straight on the running service, with start id 2. It then idles so
        // that any broadcast it posts is delivered before the test checks.
        service.onStartCommand(intent, 0, 2);
        idle();
    }

    void stop() {
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
        // Clearing lets stop run twice, once from a test and again from @After, without destroying
        // a controller twice.
        services.clear();
    }

    /** The next service that the code started, which must be of the given class. */
    Intent next(Class<? extends Service> type) {
        // Takes the next start request recorded on the application; null means nothing more was
        // started.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts the service as Android would and waits until it has done its work and stopped itself. */
    <T extends Service> T run(Class<T> type, Intent intent) {
        T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        // Polls instead of idling once, because the service may stop itself only after work off
        // the main looper; idleUntil fails after ten seconds.
        idleUntil(() -> shadowOf(service).isStoppedBySelf());
        // Delivers anything posted to the main looper as the service stopped.
        idle();
        return service;
    }

    <T extends Service> T runNext(Class<T> type) {
        return run(type, next(type));
    }

    List<Intent> listen(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(PACKAGE + action);
        }
        // By Android's filter matching, broadcasts that carry the default category match, as well
        // as those that carry no category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The list fills during later idles, as broadcasts are delivered.
        return received;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        // Idles before each check, so a condition already met costs no sleep. Between checks it
        // sleeps 5 ms so that other threads can progress.
        for (idle(); !done.getAsBoolean(); idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
