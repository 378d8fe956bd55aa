/*
 * Runs each test class under Robolectric with ShopServer started first and loaded outside
 * Robolectric's instrumenting class loader, so the app and the tests reach the same server
 * objects. Around every test, NewProcessLifecycle tracks the resumed activities through lifecycle
 * callbacks. After the test it pauses those still resumed, runs the main looper for half a second,
 * then clears a fixed list of static and enum-singleton fields by reflection. Tests can call
 * restartApp to clear the same fields mid-test and run the Application's onCreate again, as a cold
 * start would.
 */
package com.soldelia.ebokus;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import com.soldelia.ebokus.app.DitoApplication;

import stub.server.ShopServer;

/**
 * Robolectric, with the shop's stand-in server started where the setting "ebokus.server" points
 * before the app starts. The server's classes are shared with the tests, so a test sees the
 * server's state. After each test the app's process-wide singletons are dropped, as a new process
 * would start without them.
 */
public class AppTestRunner extends RobolectricTestRunner {

    /**
     * The server is started before any test of the class runs. An IOException from it becomes an
     * InitializationError, so JUnit reports the class as unable to start instead of running its
     * tests with no server.
     */
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        try {
            ShopServer.ensureStarted();
        } catch (IOException e) {
            throw new InitializationError(e);
        }
    }

    /**
     * Classes in stub.server are left to the parent class loader, so the statics they hold exist
     * once for the runner, the app code and the tests. The server started in the constructor is
     * then the one that tests reach through ShopServer.ensureStarted().
     */
    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stub.server")
                .build();
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return NewProcessLifecycle.class;
    }

    public static class NewProcessLifecycle extends DefaultTestLifecycle {
        /**
         * Each row pairs a class name with a static field name, and the field is set to null, or
         * false, after every test. The names are strings, so a renamed or removed field makes
         * newProcess throw IllegalStateException.
         */
        private static final String[][] STATICS = {
                {"com.soldelia.ebokus.app.SoldeliaApplication", "sessionHandler"},
                {"com.soldelia.ebokus.persistence.AbstractDao", "databaseHelper"},
                {"com.soldelia.ebokus.persistence.bookmarks.BaseBookmarkDao", "databaseHelper"},
                {"com.soldelia.ebokus.image.ImageHandler", "instance"},
                {"com.soldelia.ebokus.drm.DRMHandler", "instance"},
                {"com.soldelia.ebokus.app.BookShelfSyncService", "syncSemaphore"},
                {"com.soldelia.ebokus.app.AbstractWebActivity", "cookieSyncManager"},
        };
        /**
         * The first entry of each row names an enum, and its first constant is the singleton; the
         * other entries are instance fields of that constant. The constant itself can't be
         * replaced, so its fields are reset one by one. A class that is not an enum has no enum
         * constants, and indexing them fails with a NullPointerException.
         */
        private static final String[][] SINGLETON_FIELDS = {
                {"com.soldelia.ebokus.api.cookie.HttpCookieManager", "mCookieManager"},
                {"com.soldelia.ebokus.manager.UserManager", "mHasLoginStatus", "mIsLoggedIn", "mCustomerBooks"},
        };

        /**
         * Activities resumed and not yet paused in the current test. The field is static so the
         * callbacks and afterTest share it. It is cleared in beforeTest so that a test never sees
         * the activities of the test before it.
         */
        private static final List<Activity> sResumed = new ArrayList<Activity>();

        @Override
        public void beforeTest(Method method) {
            super.beforeTest(method);
            sResumed.clear();
            // The callbacks are registered on this test's Application object, and this is done
            // again for every test.
            RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ResumedActivities());
        }

        @Override
        public void afterTest(Method method) {
            // A process that ends leaves no screen running: the screens still in front are
            // paused, so their timers stop before the next test.
            for (Activity activity : new ArrayList<Activity>(sResumed)) {
                // The loop runs over a copy because each pause calls onActivityPaused, which
                // removes the activity from sResumed. Iterating the live list would throw
                // ConcurrentModificationException.
                InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
            }
            // The work those pauses start (saving progress) ends before the process does.
            try {
                // Half a second of wall-clock time, with the main looper drained every 20 ms.
                // idle() runs what is due now, and the sleeps give background threads time to post
                // more work.
                long end = System.currentTimeMillis() + 500;
                while (System.currentTimeMillis() < end) {
                    Shadows.shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(20);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and goes on, so the singletons are still dropped
                // when the wait is cut short.
                Thread.currentThread().interrupt();
            }
            // The reset comes after the pauses and the work they start, so that work still finds
            // the singletons it uses.
            newProcess();
            super.afterTest(method);
        }

        /**
         * Only resume and pause do anything here: together they keep sResumed equal to the
         * activities currently in front.
         */
        private static final class ResumedActivities implements Application.ActivityLifecycleCallbacks {
            @Override
            public void onActivityResumed(Activity activity) {
                sResumed.add(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                sResumed.remove(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        }

        /** Drops the app's process-wide singletons, as a process that ends leaves none. */
        public static void newProcess() {
            try {
                for (String[] field : STATICS) {
                    reset(Class.forName(field[0]), null, field[1]);
                }
                for (String[] fields : SINGLETON_FIELDS) {
                    Class<?> type = Class.forName(fields[0]);
                    Object instance = type.getEnumConstants()[0];
                    for (int i = 1; i < fields.length; i++) {
                        reset(type, instance, fields[i]);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Restarts the app: its process-wide singletons are gone and the Application is created
         * again, from what it stored.
         */
        public static DitoApplication restartApp() {
            // The same Application object is reused. After the fields are cleared, calling
            // onCreate on it again rebuilds the singletons from what the app stored.
            newProcess();
            DitoApplication app = (DitoApplication) RuntimeEnvironment.getApplication();
            app.onCreate();
            return app;
        }

        private static void reset(Class<?> type, Object instance, String name) throws ReflectiveOperationException {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // Static fields pass a null instance. A primitive field can't take null, so boolean
            // fields get false. A field of any other primitive type would make set throw
            // IllegalArgumentException, which the catch in newProcess does not handle.
            field.set(instance, field.getType() == boolean.class ? Boolean.FALSE : null);
        }
    }
}
