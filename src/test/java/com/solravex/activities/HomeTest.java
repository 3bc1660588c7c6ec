/*
 * Checks the home screen. Each button and menu item must start its screen, and features must stay
 * closed until authentication has answered yes. The stored token must be renewed, an EXIT extra
 * must close home, and pending registration requests must add up to one notification. opened and
 * alert each consume what they read, the started intent and the latest alert, so every check sees
 * only what the action before it produced. Most tests start from home in AppTestCase; the
 * authentication tests build MainActivity themselves after signIn, so they control the account and
 * token it finds.
 */
package com.solravex.activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.webkit.WebView;

import com.firebase.client.Database;
import com.solravex.AppTestCase;
import com.solravex.adminconsole.R;
import com.solravex.app.TheApp;
import com.solravex.stubs.Backends;
import com.solravex.vtlib.VehicleTrackerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestCase {

    private static String opened(MainActivity main) {
        // getNextStartedActivity removes the intent from Robolectric's queue. A null return means
        // nothing was started, which the tests use to prove a feature was refused.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static String alert() {
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // Resetting clears the dialog, so the next call cannot read this same alert again.
        ShadowAlertDialog.reset();
        return message;
    }

    @Test
    public void homeOpensEveryFeature() {
        // Admin type "2" is saved for this GAPN and admin before home opens. It comes back as the
        // AdminType extra on the setup screen.
        TheApp.getPrefs().save("pref_admintype" + GAPN + "_" + ADMIN, "2");
        MainActivity main = home();
        assertTrue(main.getTitle().toString().contains(main.getString(R.string.app_name) + "    V1.0"));

        // buttons and screens are parallel arrays: button i must open screen i. The loop depends
        // on both arrays having the same length.
        int[] buttons = {R.id.btnVehiclesOnMap, R.id.btnVehicleRegister, R.id.btnAlerts, R.id.btnAPIInterface};
        Class<?>[] screens = {VehicleTrackerActivity.class, VehicleHealthActivity.class, SetAlertsActivity.class,
                APIInterfaceActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // opened consumes each intent, so the next button starts from an empty queue.
            assertEquals(screens[i].getName(), opened(main));
        }
        main.findViewById(R.id.btnImportConfigurationData).performClick();
        Intent setup = shadowOf(main).getNextStartedActivity();
        assertEquals(SystemSetupActivity.class.getName(), setup.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the check instead of reading as a value.
        assertEquals(2, setup.getIntExtra("AdminType", -1));

        // the reports popup
        PopupMenu popup = new PopupMenu(main, main.findViewById(R.id.btnReports));
        popup.inflate(R.menu.context_menu_reports);
        PopupMenu.OnMenuItemClickListener reports = ReflectionHelpers.getField(main, "reportsMenuListener");
        reports.onMenuItemClick(popup.getMenu().findItem(R.id.mnuMain_ReportVehicleDailyTrip));
        assertEquals(DailyTripReportActivity.class.getName(), opened(main));
        reports.onMenuItemClick(popup.getMenu().findItem(R.id.mnuMain_ReportVehicleMovementTrace));
        assertEquals(MovementTraceActivity.class.getName(), opened(main));

        // the options menu
        shadowOf(main).clickMenuItem(R.id.action_about);
        // The about box text is the app name followed by the version.
        assertEquals(main.getString(R.string.app_name) + " Version:  1.0", alert());
        shadowOf(main).clickMenuItem(R.id.action_change_gapn);
        assertEquals(LoginActivity.class.getName(), opened(main));
        shadowOf(main).clickMenuItem(R.id.action_drq);
        assertEquals(RegistrationRequestsActivity.class.getName(), opened(main));
        shadowOf(main).clickMenuItem(R.id.action_announcement);
        assertEquals(AnnouncementActivity.class.getName(), opened(main));
        shadowOf(main).clickMenuItem(R.id.action_help);
        Intent help = shadowOf(main).getNextStartedActivity();
        // The help intent is fed into a real HelpActivity, and the page its WebView loaded last is
        // compared.
        HelpActivity helpScreen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        assertEquals("http://help.vendor.example/adminconsole/",
                shadowOf((WebView) helpScreen.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void featuresWaitForAuthentication() throws Exception {
        // a listed user who is not an admin
        signIn(GAPN, "ashaiyer");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // authState is a private int that the screen sets once the answer arrives. In this test 2
        // follows a listed user who is not an admin, and tokenIsRefreshed waits for 1 on success.
        await("answer", () -> (int) ReflectionHelpers.getField(main, "authState") == 2);
        assertEquals(main.getString(R.string.AuthenticationFailed), alert());
        // The taps come after a refusal, so neither the button nor the menu item starts a screen.
        main.findViewById(R.id.btnAlerts).performClick();
        shadowOf(main).clickMenuItem(R.id.action_announcement);
        assertNull(opened(main));
        shadowOf(main).clickMenuItem(R.id.action_students);
        assertNull(opened(main));
        // The refused tap on students shows the same failure alert again.
        assertEquals(main.getString(R.string.AuthenticationFailed), alert());

        // a token that does not decode, of a GAPN the token service no longer knows, once the first
        // screen's token refresh has answered (it reads the signed-in GAPN when its answer comes)
        awaitAnswers(TheApp.getRequests().getQueue());
        signIn("GONE", ADMIN);
        TheApp.getPrefs().save("pref_connection_tokenGONE", "bad");
        MainActivity broken = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With a token that cannot be decoded, authState is already 3 when setup returns, so there
        // is nothing to await.
        assertEquals(3, (int) ReflectionHelpers.getField(broken, "authState"));
        // Old dialogs are cleared, so the alert read below is the one the tap raised.
        ShadowAlertDialog.reset();
        broken.findViewById(R.id.btnVehicleRegister).performClick();
        assertNull(opened(broken));
        assertEquals(broken.getString(R.string.FailedToAuthenticate), alert());
    }

    @Test
    public void tokenIsRefreshed() throws Exception {
        signIn(GAPN, ADMIN);
        // The token saved by signIn is kept, to detect when the screen replaces it.
        String old = TheApp.getPrefs().load("pref_connection_token" + GAPN, "");
        Backends.addAccount(new JSONObject().put("gapn", GAPN).put("admin", ADMIN).put("aetr", "2"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wait holds until the saved token differs from the old one. The check after it
        // confirms the new value is the token Backends issues for the GAPN.
        await("new token", () -> !old.equals(TheApp.getPrefs().load("pref_connection_token" + GAPN, "")));
        assertEquals(Backends.token(GAPN), TheApp.getPrefs().load("pref_connection_token" + GAPN, ""));
        await("authentication", () -> (int) ReflectionHelpers.getField(main, "authState") == 1);
    }

    @Test
    public void exitExtraClosesHomeAndStartsNothing() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("EXIT", true)).setup().get();
        // The screen finishes during setup when EXIT is true, and opened shows that no other
        // screen was started.
        assertTrue(main.isFinishing());
        assertNull(opened(main));
    }

    @Test
    public void pendingRequestsAreCountedInOneNotification() {
        // The node under which the registration entries are written, one child per request.
        String reg = "https://" + Backends.FBID + ".firebaseio.com/" + GAPN + "/DReg/";
        Database.set(reg + "reg2", Collections.singletonMap("state", 1L));
        // Two entries are added, one with state 1 and one with state 3. The notification reports
        // two requests.
        Database.set(reg + "reg3", Collections.singletonMap("state", 3L));
        MainActivity main = home();
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted asynchronously, so the wait is for any notification at all.
        // The size check then proves there is exactly one.
        await("notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        // The notification is fetched by the id it is posted under. Its text carries the count,
        // and its tap intent leads to the requests screen.
        Notification n = shadowOf(nm).getNotification(11000);
        assertEquals("2 request(s) pending", shadowOf(n).getContentText().toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(RegistrationRequestsActivity.class.getName(), tap.getComponent().getClassName());
    }
}
