/*
 * Tests call record first, then start or until. until repeatedly idles the main looper and drains
 * the services the app has asked to start, so a chain of services runs to completion. Each service
 * class keeps one cached ServiceController, so later starts reach the same instance. count and
 * last then read back what the registered receiver captured.
 */
package com.talrora;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Does for a test what the system does for the app: runs the main looper and each service the app
 * starts (one running instance a class), and records local broadcasts.
 */
final class Harness {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lists let a wait condition iterate these while a receiver or a start call
     * appends, without a ConcurrentModificationException.
     */
    final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    /**
     * Counts every startCommand for a class, including the one that followed its creation.
     */
    final Map<Class<?>, Integer> starts = new HashMap<>();
    final List<Intent> started = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Shared by all service classes, so start ids rise from 1 across the whole harness rather than
     * per service.
     */
    private int startId;

    Harness() {
        // The app's LocalBroadcastManager is a static singleton; each test starts a new app.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    Harness record(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A filter must list every category an intent carries; adding DEFAULT lets broadcasts
        // tagged with it still be recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return this;
    }

    int count(String action) {
        int n = 0;
        for (Intent intent : broadcasts) {
            // Calling equals on the argument means intents with a null action are simply skipped.
            if (action.equals(intent.getAction())) n++;
        }
        return n;
    }

    Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            // Keeps overwriting, so the newest match wins; returns null when nothing matched.
            if (action.equals(intent.getAction())) found = intent;
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Class<T> serviceClass, Intent intent) {
        ServiceController<T> controller = (ServiceController<T>) services.get(serviceClass);
        if (controller == null) {
            // The first intent only builds the controller; startCommand below still delivers it,
            // so onCreate runs once and onStartCommand runs for every call.
            controller = Robolectric.buildService(serviceClass, intent).create();
            services.put(serviceClass, controller);
        }
        starts.merge(serviceClass, 1, Integer::sum);
        started.add(intent);
        // withIntent swaps in this call's intent, so the service sees these extras rather than the
        // ones it was created with.
        controller.withIntent(intent).startCommand(0, ++startId);
        return controller.get();
    }

    /** Runs the app until done holds; fails after 15 s. */
    @SuppressWarnings("unchecked")
    void until(BooleanSupplier done) {
        // Wall-clock deadline, because background threads run in real time, outside the looper's
        // clock.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                try {
                    // Each intent the app passed to startService goes to the class named in its
                    // component. The looper is idled after each one, so work it posts runs before
                    // the next intent is taken.
                    start((Class<Service>) Class.forName(next.getComponent().getClassName()), next);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The short sleep gives worker threads time to post their results before the next
                // idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
