/*
 * Tests registration requests, the system setup screen with its tabbed lists, the vehicle form,
 * profile photo upload and vehicle selection. Setup helpers reach into SystemSetupActivity with
 * ReflectionHelpers to get the pager adapter's UsersListFragment tabs and each tab's grid. form()
 * and done() form a pair: form() peeks at the pending start-for-result intent and builds the form
 * from it, and done() then consumes that intent, presses Done and feeds the form's result back to
 * the caller. Edits stay on screen, with the revert/commit bar visible, until Commit writes them
 * to the stubbed Database and the export stub, or Revert restores the server's lists.
 */
package com.solravex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.firebase.client.Database;
import com.solravex.AppTestCase;
import com.solravex.adminconsole.AdminPagerAdapter;
import com.solravex.adminconsole.R;
import com.solravex.app.TheApp;
import com.solravex.fragments.UsersListFragment;
import com.solravex.stubs.Backends;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registration requests, system setup with the vehicle form, and selecting a vehicle. */
public class SetupTest extends AppTestCase {
    /**
     * Root under the GAPN group; the tests read DReg, Data, DCnf, DLin and UBct nodes below it.
     */
    private static final String FB = "https://solravex-demo.firebaseio.com/" + GAPN + "/";

    /** The setup screen as the home screen opens it, for an admin of the given type, once the lists are in. */
    private static SystemSetupActivity openSetup(String adminType) {
        MainActivity main = home();
        // The admin type is saved under a key built from GAPN and ADMIN before the screen opens;
        // "2" gives three tabs and "0" two, as the tests assert.
        TheApp.getPrefs().save("pref_admintype" + GAPN + "_" + ADMIN, adminType);
        main.findViewById(R.id.btnImportConfigurationData).performClick();
        SystemSetupActivity setup = next(main, SystemSetupActivity.class);
        // A tab's view exists only once the pager has attached its fragment, so both the view and
        // the first tab's three rows are awaited.
        await("setup data", () -> tab(setup, 0).getView() != null && count(setup, 0) == 3);
        return setup;
    }

    private static UsersListFragment tab(SystemSetupActivity setup, int position) {
        // The adapter is read from the private pagerAdapter field, and position picks the fragment
        // whose grid the other helpers inspect.
        return (UsersListFragment) ((AdminPagerAdapter) ReflectionHelpers.getField(setup, "pagerAdapter")).getItem(position);
    }

    private static GridView grid(SystemSetupActivity setup, int position) {
        return (GridView) tab(setup, position).getView().findViewById(R.id.gridviewUsersList);
    }

    private static int count(SystemSetupActivity setup, int position) {
        return grid(setup, position).getCount();
    }

    /** What row i of a tab shows in the given text view. */
    private static String shown(SystemSetupActivity setup, int position, int i, int id) {
        GridView grid = grid(setup, position);
        // Builds a fresh row view for position i through the adapter instead of reading an
        // attached child, so rows the grid never laid out can be checked too.
        return ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(id)).getText().toString();
    }

    /** Opens the row's popup and picks an item, as a tap on it would. */
    private static void popup(SystemSetupActivity setup, int position, int i, int item) {
        GridView grid = grid(setup, position);
        // Clicking the row's button opens its popup as a tap would; the chosen item is then
        // delivered directly to the listener the fragment holds in menuItemListener.
        grid.getAdapter().getView(i, null, grid).findViewById(R.id.btnPopupMenu).performClick();
        ((PopupMenu.OnMenuItemClickListener) ReflectionHelpers.getField(tab(setup, position), "menuItemListener"))
                .onMenuItemClick(new RoboMenuItem(item));
    }

    private static void confirm() {
        // Presses the positive button of the newest alert, then idles so any work it posted has
        // finished before the caller asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The vehicle form that {@code from} asked for with a result. */
    private static ConfigureVehicleActivity form(Activity from) {
        // Peeking leaves the intent queued so that done() can consume the same one later.
        Intent asked = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(ConfigureVehicleActivity.class.getName(), asked.getComponent().getClassName());
        // The form is built from that very intent, so extras such as ExtraPersonIndex reach it as
        // they would on a device.
        return Robolectric.buildActivity(ConfigureVehicleActivity.class, asked).setup().get();
    }

    /** Presses Done on the form and hands its result back to {@code from}. */
    private static void done(Activity from, ConfigureVehicleActivity form) {
        // Consumes the intent that form() peeked; receiveResult needs it to match the result to
        // the original request.
        Intent asked = shadowOf(from).getNextStartedActivityForResult().intent;
        form.findViewById(R.id.btnDone).performClick();
        // Done finishes the form only when its checks pass, so this assertion fails for a form
        // left open by a refused entry.
        assertTrue(form.isFinishing());
        shadowOf(from).receiveResult(asked, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    /** An item the action bar shows. */
    private static MenuItem menuItem(Activity screen, int id) {
        // Taken from the action bar's item view, so the result is the real item whose action view
        // can be expanded.
        return ((ActionMenuItemView) screen.findViewById(id)).getItemData();
    }

    @Test
    public void requestAcceptedIsConfiguredAndAddedToVehiclesRejectMarksIt() throws Exception {
        MainActivity main = home();
        shadowOf(main).clickMenuItem(R.id.action_drq);
        RegistrationRequestsActivity requests = next(main, RegistrationRequestsActivity.class);
        GridView list = requests.findViewById(R.id.gridRequestList);
        // The seeded stub holds a single pending request.
        await("requests", () -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        // The id is shown with a leading space.
        assertEquals(" reg1", ((TextView) row.findViewById(R.id.txtDriverId)).getText().toString());

        row.findViewById(R.id.btnAccept).performClick();
        // Accepting writes state 3 to the request's DReg node.
        await("accepted", () -> Long.valueOf(3).equals(Database.get(FB + "DReg/reg1/state")));
        // Row views are rebuilt after the change, and the accept button is expected to be
        // disabled.
        await("row greyed", () -> !list.getAdapter().getView(0, null, list).findViewById(R.id.btnAccept).isEnabled());
        ConfigureVehicleActivity form = form(requests);
        assertEquals("reg1", text(form, R.id.edtEmailId));
        assertEquals("Route 4", text(form, R.id.edtRouteName));
        // Accepting opens the form prefilled with the request's id, the next route name and
        // vehicle type position 3.
        assertEquals(3, ((Spinner) form.findViewById(R.id.spnVehicleType)).getSelectedItemPosition());
        type(form, R.id.edtRouteDesc, "New van, north");
        done(requests, form);

        // Finishing the accepted form leads on to the setup screen.
        SystemSetupActivity setup = next(requests, SystemSetupActivity.class);
        await("setup data", () -> tab(setup, 0).getView() != null && count(setup, 0) == 3);
        // The extra idle lets the accepted vehicle be appended after the three loaded rows, giving
        // four rows with the request's id at index 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(4, count(setup, 0));
        assertEquals("reg1", shown(setup, 0, 3, R.id.txtId));
        assertEquals("New van, north", shown(setup, 0, 3, R.id.txtRouteDetail));
        assertEquals(2, count(setup, 1));
        // The new vehicle is not committed yet, so the revert/commit bar shows.
        assertEquals(View.VISIBLE, setup.findViewById(R.id.layoutRevertCommit).getVisibility());

        // Rejecting the same request afterwards writes state 2, disables reject and enables accept
        // again.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnReject).performClick();
        await("rejected", () -> Long.valueOf(2).equals(Database.get(FB + "DReg/reg1/state")));
        await("row", () -> !list.getAdapter().getView(0, null, list).findViewById(R.id.btnReject).isEnabled());
        assertTrue(list.getAdapter().getView(0, null, list).findViewById(R.id.btnAccept).isEnabled());
    }

    @Test
    public void editDeleteAndAccessAreCommittedSyncedAndExported() throws Exception {
        SystemSetupActivity setup = openSetup("2");
        // With an export URL saved, Commit is expected to send the setup to the exchange stub as
        // well.
        TheApp.getPrefs().save("pref_api_int_setup_export_url" + GAPN, "https://exchange.example/setup");
        assertEquals(3, ((AdminPagerAdapter) ReflectionHelpers.getField(setup, "pagerAdapter")).getCount());
        assertEquals("Route 1", shown(setup, 0, 0, R.id.txtRoute));

        popup(setup, 0, 0, R.id.mnuVehicleRegister_Configure);
        ConfigureVehicleActivity form = form(setup);
        // Configure on row 0 opens the form with ExtraPersonIndex 0, so its result replaces that
        // row instead of adding one.
        assertEquals(0, shadowOf(setup).peekNextStartedActivityForResult().intent.getIntExtra("ExtraPersonIndex", -1));
        type(form, R.id.edtRouteName, "Route 1A");
        type(form, R.id.edtSMSGatewayNo, "+15550108888");
        done(setup, form);
        assertEquals("Route 1A", shown(setup, 0, 0, R.id.txtRoute));
        assertEquals(View.VISIBLE, setup.findViewById(R.id.layoutRevertCommit).getVisibility());

        // Deleting row 2 (bus3) after the confirmation leaves two vehicles; DLin/bus3 is later
        // expected to be gone.
        popup(setup, 0, 2, R.id.mnuVehicleRegister_Delete);
        confirm();
        assertEquals(2, count(setup, 0));

        // Calling from the second tab's row 0 starts an ACTION_CALL intent with that row's number
        // as a tel: URI.
        popup(setup, 1, 0, R.id.mnuVehicleRegister_CallDriver);
        Intent call = shadowOf(setup).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:+15550100011"), call.getData());

        // Toggling the public box changes the access text to the string resource AnyOneCanAccess.
        tab(setup, 1).getView().findViewById(R.id.chkPublic).performClick();
        assertEquals(setup.getString(R.string.AnyOneCanAccess),
                ((TextView) tab(setup, 1).getView().findViewById(R.id.txtAccessDescription)).getText().toString());

        setup.findViewById(R.id.btnCommit).performClick();
        confirm();
        // The setup stamp under UBct marks a finished commit, after which the bar hides.
        await("setup stamp", () -> Database.get(FB + "UBct/update/setup") != null);
        await("bar hidden", () -> setup.findViewById(R.id.layoutRevertCommit).getVisibility() == View.GONE);
        // Data/Vehicles keeps the vehicles in a "buses" list, now two entries with the renamed
        // route first.
        List<?> buses = (List<?>) ((Map<?, ?>) Database.get(FB + "Data/Vehicles")).get("buses");
        assertEquals(2, buses.size());
        assertEquals("Route 1A", ((Map<?, ?>) buses.get(0)).get("route"));
        assertEquals("+15550108888", Database.get(FB + "DCnf/bus1/sgn"));
        // Each vehicle's SMS gateway number goes to its own DCnf node: bus1 gets the edited one
        // and bus2 keeps its own.
        assertEquals("+15550109999", Database.get(FB + "DCnf/bus2/sgn"));
        assertNull(Database.get(FB + "DLin/bus3"));
        // A DLin flag stays for the kept bus1 while bus3's is removed.
        assertEquals(Boolean.TRUE, Database.get(FB + "DLin/bus1"));

        // The exchange stub stores exports keyed by "setup|" plus the group.
        await("export", () -> Backends.exchanged("setup|" + GAPN) != null);
        JSONObject exported = new JSONObject(Backends.exchanged("setup|" + GAPN));
        assertEquals(2, exported.getJSONArray("buses").length());
        assertTrue(exported.getBoolean("abct"));
        assertEquals("priyanair", exported.getJSONArray("admins").getJSONObject(0).getString("id"));
        // The export carries buses, the abct flag and admins, but no gapn or pwd fields.
        assertFalse(exported.has("gapn") || exported.has("pwd"));
        // the published setup is what the app reads back
        await("reloaded", () -> TheApp.getPrefs().load("pref_vehicle_list", "").contains("Route 1A"));
    }

    @Test
    public void importsReplaceTheListsAndRevertGoesBackToTheServersLists() throws Exception {
        // The Excel source holds one bus and empty user and admin lists; the URL source holds no
        // buses and one user, so each import is recognisable.
        Backends.seed("{\"excel\": {\"" + GAPN + "\": {\"buses\": [{\"id\": \"bus9\", \"name\": \"N\", \"mobile\": \"1\","
                + " \"route\": \"Route 9\", \"desc\": \"\", \"busno\": \"X\", \"sgn\": \"\", \"type\": 1}], \"users\": [], \"admins\": []}},"
                + " \"exchange\": {\"setup\": {\"" + GAPN + "\": {\"buses\": [], \"users\": [{\"id\": \"u1\", \"name\": \"U\", \"mobile\": \"2\"}]}}}}");
        SystemSetupActivity setup = openSetup("2");
        View bar = setup.findViewById(R.id.layoutRevertCommit);

        shadowOf(setup).clickMenuItem(R.id.action_load_excel);
        // The Excel import replaces every list: one vehicle, an empty third tab and the bar shown.
        await("excel", () -> count(setup, 0) == 1);
        assertEquals("Route 9", shown(setup, 0, 0, R.id.txtRoute));
        assertEquals(0, count(setup, 2));
        assertEquals(View.VISIBLE, bar.getVisibility());

        setup.findViewById(R.id.btnRevert).performClick();
        confirm();
        // Revert restores the server's 3, 2 and 1 rows, also resets the activity's buses array to
        // three, and hides the bar.
        assertEquals(3, count(setup, 0));
        assertEquals(2, count(setup, 1));
        assertEquals(1, count(setup, 2));
        assertEquals(3, ((JSONArray) ReflectionHelpers.getField(setup, "buses")).length());
        assertEquals(View.GONE, bar.getVisibility());

        shadowOf(setup).clickMenuItem(R.id.action_load_url);
        // The URL dialog's field starts empty while no import URL is saved.
        EditText url = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("", url.getText().toString());
        url.setText("https://exchange.example/nothing");
        confirm();
        // A URL the stub doesn't know fails with the FailedToLoad message and leaves the lists as
        // they were.
        await("error", () -> setup.getString(R.string.FailedToLoad).equals(dialogMessage()));
        assertEquals(3, count(setup, 0));

        TheApp.getPrefs().save("pref_api_int_setup_import_url" + GAPN, "https://exchange.example/setup");
        shadowOf(setup).clickMenuItem(R.id.action_load_url);
        url = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Once an import URL is saved, the dialog's field starts with it.
        assertEquals("https://exchange.example/setup", url.getText().toString());
        confirm();
        // The URL import replaces the vehicles with none and the users with u1, and the bar shows
        // again.
        await("url import", () -> count(setup, 0) == 0);
        assertEquals("u1", shown(setup, 1, 0, R.id.txtId));
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void addedEntryGoesToTheVisibleTabWithItsFormsMandatoryFields() throws Exception {
        SystemSetupActivity setup = openSetup("0");
        // Admin type "0" shows only two tabs.
        assertEquals(2, ((AdminPagerAdapter) ReflectionHelpers.getField(setup, "pagerAdapter")).getCount());

        shadowOf(setup).clickMenuItem(R.id.action_add_vehicle);
        ConfigureVehicleActivity form = form(setup);
        form.findViewById(R.id.btnDone).performClick();
        // Done with an empty id is refused first, with the IdIsMandatory message.
        assertEquals(setup.getString(R.string.IdIsMandatory), dialogMessage());
        type(form, R.id.edtEmailId, "Dev.Rao@gmail.com");
        form.findViewById(R.id.btnDone).performClick();
        // With an id typed, the route name is checked next, and the form stays open.
        assertEquals(setup.getString(R.string.RouteNameIsMandatory), dialogMessage());
        assertFalse(form.isFinishing());
        type(form, R.id.edtRouteName, "Route 5");
        ((Spinner) form.findViewById(R.id.spnVehicleType)).setSelection(3);
        // Idling lets the spinner's selection listener run, and position 3 shows the bus_blue_56
        // icon.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.bus_blue_56,
                shadowOf(((ImageView) form.findViewById(R.id.imgVehicleIcon)).getDrawable()).getCreatedFromResId());
        done(setup, form);
        JSONObject vehicle = new JSONObject(shadowOf(form).getResultIntent().getStringExtra("ExtraPersonDetail"));
        // The stored id is the typed email with its domain, dots and capitals dropped.
        assertEquals("devrao", vehicle.getString("id"));
        // Type is expected to be one more than the spinner position: position 3 gives type 4.
        assertEquals(4, vehicle.getInt("type"));
        // An added entry carries no ExtraPersonIndex, so it is appended as row 3, giving four
        // rows.
        assertFalse(shadowOf(form).getResultIntent().hasExtra("ExtraPersonIndex"));
        assertEquals(4, count(setup, 0));
        assertEquals("Route 5", shown(setup, 0, 3, R.id.txtRoute));

        ((android.support.v4.view.ViewPager) setup.findViewById(R.id.container)).setCurrentItem(1);
        // Idling lets the pager settle on the second tab, so the next add targets it.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(setup).clickMenuItem(R.id.action_add_vehicle);
        form = form(setup);
        for (int id : new int[] {R.id.edtRouteName, R.id.edtRouteDesc, R.id.edtVehicleNumber, R.id.edtSMSGatewayNo,
                R.id.spnVehicleType, R.id.imgVehicleIcon, R.id.txtVehicleType}) {
            // An entry added from the second tab gets a form with all vehicle fields hidden.
            assertEquals(View.GONE, form.findViewById(id).getVisibility());
        }
        type(form, R.id.edtEmailId, "meena");
        type(form, R.id.edtDriverName, "Meena");
        done(setup, form);
        JSONObject user = new JSONObject(shadowOf(form).getResultIntent().getStringExtra("ExtraPersonDetail"));
        // Only id, name and mobile are kept, and a mobile never typed is an empty string.
        assertEquals("{\"id\":\"meena\",\"name\":\"Meena\",\"mobile\":\"\"}", user.toString());
        assertEquals(3, count(setup, 1));
        assertEquals(4, count(setup, 0));
        // The entry lands only in the second tab and in the activity's users array: three users,
        // while the vehicles stay at four.
        assertEquals(3, ((JSONArray) ReflectionHelpers.getField(setup, "users")).length());
    }

    /** Picks a 200x100 image in the cropper that the form opened and hands the crop back to the form. */
    private static void cropPicture(ConfigureVehicleActivity form) throws Exception {
        form.findViewById(R.id.btnChangeProfilePicture).performClick();
        // The form starts the cropper for a result, and that intent is kept to return the crop to
        // the form.
        Intent asked = shadowOf(form).getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, asked).setup().get();
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 200x100 JPEG written to the cache directory is what the cropper receives as the
            // picked image.
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent pick = shadowOf(cropper).getNextStartedActivityForResult().intent;
        // The result travels back in two steps: the picker's result goes to the cropper, then the
        // cropper's result goes to the form.
        shadowOf(cropper).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        shadowOf(form).receiveResult(asked, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    private static int photoStatus(String id) throws Exception {
        // Asks the photo service for the stored photo of the given id and returns only the HTTP
        // status.
        HttpURLConnection c = (HttpURLConnection) new URL("https://solravex-admin.appspot.com/pps/?id=" + id).openConnection();
        try {
            return c.getResponseCode();
        } finally {
            // Disconnecting in finally releases the connection even when reading the status
            // throws.
            c.disconnect();
        }
    }

    @Test
    public void profilePhotoIsCroppedUploadedAndShownAgain() throws Exception {
        home();
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), ConfigureVehicleActivity.class)
                .putExtra("ExtraPersonDetail", "{\"id\":\"bus1\",\"name\":\"Kiran Rao\",\"mobile\":\"1\",\"route\":\"Route 1\"}")
                .putExtra("ExtraPersonIndex", 0);
        ConfigureVehicleActivity form = Robolectric.buildActivity(ConfigureVehicleActivity.class, edit).setup().get();
        // Editing bus1 before any photo exists, the picture button reads Upload.
        await("no photo yet", () -> form.getString(R.string.Upload).equals(text(form, R.id.btnChangeProfilePicture)));
        cropPicture(form);
        // The progress layout shows at once after the crop and hides when the upload ends, after
        // which the service answers 200 for bus1.
        assertEquals(View.VISIBLE, form.findViewById(R.id.layoutUploadProgress).getVisibility());
        await("uploaded", () -> form.findViewById(R.id.layoutUploadProgress).getVisibility() == View.GONE);
        assertEquals(200, photoStatus("bus1"));
        ImageView photo = form.findViewById(R.id.imgProfilePicture);
        // The uploaded photo is shown once it has been loaded back as a bitmap.
        await("shown", () -> photo.getDrawable() instanceof BitmapDrawable);

        // a new entry's picture goes under the id typed so far
        ConfigureVehicleActivity added = Robolectric.buildActivity(ConfigureVehicleActivity.class).setup().get();
        // A new entry has no id yet, so the picture is stored under the id derived from what has
        // been typed so far: "newdriver".
        type(added, R.id.edtEmailId, "New.Driver@gmail.com");
        cropPicture(added);
        await("uploaded", () -> added.findViewById(R.id.layoutUploadProgress).getVisibility() == View.GONE);
        assertEquals(200, photoStatus("newdriver"));
    }

    @Test
    public void selectVehicleSearchAfterTheListFailedToLoad() {
        home();
        // Resetting the stubs after the home screen makes the selection screen's vehicle list
        // request fail, which the alert confirms.
        Backends.reset();
        SelectVehiclesActivity select = Robolectric.buildActivity(SelectVehiclesActivity.class).setup().get();
        awaitAlert("Failed to retrieve the vehicle list.");
        MenuItem search = menuItem(select, R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("lake", false);
        // Searching with no list loaded is expected to leave the grid empty rather than throw.
        assertEquals(0, ((GridView) select.findViewById(R.id.gridBusList)).getCount());
    }

    @Test
    public void selectVehicleSearchesAndReturnsTheTappedOne() throws Exception {
        home();
        SelectVehiclesActivity select = Robolectric.buildActivity(SelectVehiclesActivity.class).setup().get();
        GridView grid = select.findViewById(R.id.gridBusList);
        await("vehicles", () -> grid.getCount() == 3);
        MenuItem search = menuItem(select, R.id.action_search);
        search.expandActionView();
        SearchView query = (SearchView) search.getActionView();
        query.setQuery("lake", false);
        // The grid filters as the query changes: "lake" keeps one vehicle and an unmatched query
        // keeps none.
        assertEquals(1, grid.getCount());
        query.setQuery("nowhere", false);
        assertEquals(0, grid.getCount());
        query.setQuery("ka 01 1003", false);
        // A vehicle number query is also expected to match, leaving Route 3 alone.
        assertEquals(1, grid.getCount());
        View row = grid.getAdapter().getView(0, null, grid);
        assertEquals(" Route 3", ((TextView) row.findViewById(R.id.txtRouteName)).getText().toString());
        grid.performItemClick(row, 0, 0);
        // Tapping the row finishes the screen with RESULT_OK and the tapped vehicle's JSON, id
        // bus3, in ExtraSelectedVehicle.
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertEquals("bus3", new JSONObject(shadowOf(select).getResultIntent().getStringExtra("ExtraSelectedVehicle")).getString("id"));
    }
}
