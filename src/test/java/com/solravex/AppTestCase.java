/*
 * Base class for screen tests. Before each test it restarts and reseeds the stub backends and
 * clears process-wide static state and the image caches. After each test it waits for pending
 * network requests to finish. Subclasses drive screens with home and next, and then poll with
 * await or awaitAlert: backend answers arrive on other threads and reach their listeners only
 * while the main looper runs. signIn writes the preferences a login would leave, so MainActivity
 * sees a signed-in admin without going through the login screen.
 */
package com.solravex;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.solravex.activities.MainActivity;
import com.solravex.adminconsole.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solravex.app.TheApp;
import com.solravex.connector2.SolraVexConnector;
import com.solravex.stubs.Backends;
import com.solravex.vtlib.VtlibHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the replacement backends (stubs/server), seeded with
 * stubs/data/demo.json: GAPN DEMO, admin demoadmin.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static final String GAPN = "DEMO";
    protected static final String ADMIN = "demoadmin";

    @Before
    public void startBackends() {
        Backends.start();
        // reset drops what the previous test stored, and the seed then restores the demo data, so
        // every test starts from the same data.
        Backends.reset();
        Backends.seedFile(Backends.DEMO);
        // process-wide singletons outlive Robolectric's application of each test: start as a new process would
        for (String field : new String[] {"appContext", "cacheManager", "serverClient", "preferenceHelper", "serviceHelper"}) {
            ReflectionHelpers.setStaticField(VtlibHelper.class, field, null);
        }
        // The connector's cached admin server URL is cleared as well, so it is looked up again
        // instead of being carried over from the previous test.
        ReflectionHelpers.setStaticField(SolraVexConnector.class, "adminServerUrl", null);
        // init has to come after the resets, because it fills the fields that were just cleared.
        VtlibHelper.init(TheApp.appContext);
        // Otherwise images loaded by an earlier test would come from the cache without any
        // request.
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();
    }

    /**
     * Lets the answers still on their way land within the test: one that lands while the next test sets up
     * would run its listener before that test has an application.
     */
    @After
    public void awaitLastAnswers() {
        // Both queues are read by reflection from the app and from the cache manager; either one
        // is null when the test never created it.
        for (Object queue : new Object[] {ReflectionHelpers.getField(TheApp.getRequests(), "queue"),
                ReflectionHelpers.getField(VtlibHelper.getCacheManager(), "requestQueue")}) {
            if (queue != null) {
                awaitAnswers((RequestQueue) queue);
            }
        }
    }

    /** Runs the main looper until the condition holds: network answers arrive on other threads. */
    protected static void await(String what, BooleanSupplier condition) {
        // After 20 seconds the test fails with the awaited name, for example "timed out waiting
        // for answers".
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling the main looper first delivers the responses that other threads have posted,
            // so the condition sees their effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                // A 10 ms pause between rounds gives the network threads time to post.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until the screen shows an alert with this message. */
    protected static void awaitAlert(String message) {
        // The latest alert may be an older one with different text, so the message itself has to
        // match.
        await(message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    /** Runs the main looper until every request sent to the queue is answered. */
    protected static void awaitAnswers(RequestQueue queue) {
        // The queue keeps each request in this live set until the request finishes, so an empty
        // set means every answer has been delivered.
        Set<?> sent = ReflectionHelpers.getField(queue, "mCurrentRequests");
        await("answers", () -> {
            // The queue adds and removes entries under this set's own lock, so the set is read
            // under the same lock.
            synchronized (sent) {
                return sent.isEmpty();
            }
        });
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text of the screen's snackbar, "" while it has none. */
    protected static String snackbar(Activity screen) {
        TextView shown = screen.findViewById(R.id.snackbar_text);
        // The view is absent while no snackbar is shown.
        return shown == null ? "" : shown.getText().toString();
    }

    /** Today at hour:minute, in milliseconds. */
    protected static long today(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // today(7, 30) gives today at 07:30:00.000 in the default time zone. Seconds and millis
        // are zeroed so that two calls give equal values.
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Stores what LoginActivity stores after a login to the GAPN. */
    protected static void signIn(String gapn, String user) {
        // The user and token keys end with the GAPN, for example pref_user_idDEMO, so each GAPN
        // keeps its own login. The token is the one the stub backend issues for that GAPN.
        TheApp.getPrefs().save("pref_gapn", gapn);
        TheApp.getPrefs().save("pref_user_id" + gapn, user);
        TheApp.getPrefs().save("pref_connection_token" + gapn, Backends.token(gapn));
    }

    /** The home screen of the signed-in admin, once it has authenticated. */
    protected static MainActivity home() {
        signIn(GAPN, ADMIN);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Reads the private authState field by reflection, so renaming that field or changing the
        // value it holds breaks every test that starts here.
        await("authentication", () -> (int) ReflectionHelpers.getField(main, "authState") == 1);
        return main;
    }

    /** Starts the screen that {@code from} asked for, as Android would. */
    protected static <T extends Activity> T next(Activity from, Class<T> screen) {
        // getNextStartedActivity removes the recorded intent, so each started screen can be taken
        // only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building the screen from the captured intent gives it the extras that the previous
        // screen put in.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
