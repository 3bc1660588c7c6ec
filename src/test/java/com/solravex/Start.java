/*
 * Drives the app from launch to the home screen under Robolectric and prints each screen's visible
 * texts instead of asserting anything. It launches MainActivity with the launcher intent and
 * builds the LoginActivity that MainActivity starts. It answers login's account sign-in with a
 * fake device account, types the GAPN and presses connect. Finally it builds the home screen from
 * the intent that login starts. settle and the polling loops run the main looper with short
 * sleeps, so answers from other threads get delivered.
 */
package com.solravex;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solravex.activities.LoginActivity;
import com.solravex.activities.MainActivity;
import com.solravex.adminconsole.R;
import com.solravex.stubs.Backends;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): runs the app under Robolectric against the replacement backends,
 * seeded with stubs/data/demo.json (or -Dstubs.seed=file), launches MainActivity as the launcher
 * does and prints what each screen shows; then logs in to the GAPN given by -Dstart.gapn (default
 * DEMO) with the device account -Dstart.account (default demoadmin@gmail.com) and prints the home
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Backends.start();
        if (System.getProperty("stubs.seed") == null) {
            Backends.seedFile(Backends.DEMO);
        }
        Context context = RuntimeEnvironment.getApplication();
        // Registers a Google-type account with the shadow AccountManager, so the sign-in step has
        // a device account to return.
        shadowOf(AccountManager.get(context)).addAccount(
                new Account(System.getProperty("start.account", "demoadmin@gmail.com"), "com.google"));

        // The launcher intent makes MainActivity start as it would when opened from the device's
        // home screen.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        show(main);

        // The first screen MainActivity starts is built as LoginActivity, using the intent
        // MainActivity recorded.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // the sign-in screen answers with the device's account
        ShadowActivity.IntentForResult signIn = null;
        // Polls for up to 20 seconds, running the looper for 50 ms each round, because login may
        // ask for sign-in only after work delivered through the looper.
        for (long end = System.currentTimeMillis() + 20000; signIn == null && System.currentTimeMillis() < end; settle(50)) {
            signIn = shadowOf(login).getNextStartedActivityForResult();
        }
        // If no sign-in was asked for in time, login is shown as it stands.
        if (signIn != null) {
            shadowOf(login).getNextStartedActivity(); // the same start, as the plain list has it
            // The screen named in the request is built with that intent, and its result code and
            // intent are handed back to login, as Android does when a screen started for a result
            // finishes.
            Activity account = Robolectric.buildActivity(signInClass(signIn.intent), signIn.intent).setup().get();
            shadowOf(login).receiveResult(signIn.intent, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
        }
        show(login);

        ((EditText) login.findViewById(R.id.edtGAPN)).setText(System.getProperty("start.gapn", "DEMO"));
        // Connecting calls the backends, and the loop that follows waits up to 20 seconds for
        // login to start the next screen.
        login.findViewById(R.id.btnConnect).performClick();
        Intent home = null;
        for (long end = System.currentTimeMillis() + 20000; home == null && System.currentTimeMillis() < end; settle(50)) {
            home = shadowOf(login).getNextStartedActivity();
        }
        // Without a started screen, login is printed again so that any error it shows appears in
        // the output.
        if (home == null) {
            System.out.println("Login did not reach the home screen.");
            show(login);
            return;
        }
        main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        // Three seconds of looper time let the home screen load its data before it is printed.
        settle(3000);
        show(main);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> signInClass(Intent intent) {
        try {
            // Loads the class named in the intent's component, so the sign-in screen can be built;
            // a missing class stops the run with IllegalStateException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void settle(long millis) {
        // Unlike await, settle always runs for the full time and checks no condition; an interrupt
        // ends it early.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void show(Activity activity) {
        // Prints a header such as "== LoginActivity: " followed by the title, and then one
        // indented line per visible text.
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "  ");
        // Only the latest dialog is printed, and only while it is still showing.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  [dialog]");
            print(dialog.getWindow().getDecorView(), "    ");
        }
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is tested before Button, and both are TextViews, so a disabled button "Connect"
        // prints as "button: Connect (disabled)".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String kind = view instanceof EditText ? "field" : view instanceof Button ? "button" : "text";
            System.out.println(indent + kind + ": " + ((TextView) view).getText()
                    + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children keep the same indent, so the output is a flat list rather than a nested
                // one.
                print(group.getChildAt(i), indent);
            }
        }
    }
}
