package com.mivorio.dev137436.app214079;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Plays Android for the tests: starts services by intent, records local broadcasts, runs loopers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AndroidTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Each test gets its own LocalBroadcastManager, so services of earlier tests hear nothing. */
    @After
    public void forgetBroadcastReceivers() throws Exception {
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Records the local broadcasts with the given actions. */
    static List<Intent> listen(String... actions) {
        final List<Intent> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Starts a service with the intent, as Android does. */
    static <T extends Service> T start(Class<T> type, Intent intent) {
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    /** Starts the service that the code last asked Android to start, which must be of this type. */
    static <T extends Service> T startNext(Class<T> type) {
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** Runs the main looper until the condition holds; worker threads run on their own. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the code while the system's connectivity broadcast says that there is no network. */
    static void offline(Runnable code) {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        app().sendBroadcast(change.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        await(() -> !ConnectivityChecker.isAvailable());
        try {
            code.run();
        }
        finally {
            app().sendBroadcast(change.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
            await(ConnectivityChecker::isAvailable);
        }
    }

    /** Waits for a recorded broadcast with the action and returns it. */
    static Intent awaitAction(List<Intent> received, String action) {
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
