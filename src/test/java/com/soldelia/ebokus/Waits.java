package com.soldelia.ebokus;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays Android's part while the app works: runs the main looper, its clock going on with the
 * wait, and starts the services that the app asked for, until a condition holds or twenty seconds pass.
 */
public final class Waits {
    private static int sStartId;
    private static Object sApplication;
    private static final Map<Class<?>, ServiceController<? extends Service>> sRunning = new HashMap<>();

    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            startRequestedServices();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Condition not met within 20 s");
    }

    /**
     * Hands each service intent the app started since the last call to its service: the running
     * instance, or a new one when none runs or it stopped itself.
     */
    @SuppressWarnings("unchecked")
    public static void startRequestedServices() throws ClassNotFoundException {
        if (sApplication != RuntimeEnvironment.getApplication()) {
            sApplication = RuntimeEnvironment.getApplication();
            sRunning.clear();
        }
        Intent intent;
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> running = sRunning.get(type);
            if (running == null || Shadows.shadowOf(running.get()).isStoppedBySelf()) {
                running = Robolectric.buildService(type, intent).create();
                sRunning.put(type, running);
            } else {
                running.withIntent(intent);
            }
            running.startCommand(0, ++sStartId);
        }
    }
}
