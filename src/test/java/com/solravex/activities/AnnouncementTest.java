/*
 * Tests the announcement screen opened from the home screen's menu. Sending first checks the
 * title, then posts the filled fields to the stub backend. Templates are saved to preferences,
 * listed on a second screen, searched, deleted through a row's menu and picked back into the form.
 * Each test starts from home(), so the admin is signed in on the DEMO GAPN.
 */
package com.solravex.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.solravex.AppTestCase;
import com.solravex.adminconsole.R;
import com.solravex.app.TheApp;
import com.solravex.stubs.Backends;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class AnnouncementTest extends AppTestCase {

    /**
     * An empty string leaves a field blank, which the template checks use to see that empty fields
     * are left out of the saved JSON.
     */
    private static void fill(AnnouncementActivity a, String title, String message, String url) {
        ((EditText) a.findViewById(R.id.edtTitle)).setText(title);
        ((EditText) a.findViewById(R.id.edtMessage)).setText(message);
        ((EditText) a.findViewById(R.id.edtUrl)).setText(url);
    }

    /**
     * Builds the row for a position afresh from the adapter, so it reflects the current filter
     * rather than what the grid has laid out.
     */
    private static String row(GridView grid, int position) {
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.txtTitle)).getText().toString();
    }

    @Test
    public void announcementIsSent() throws Exception {
        MainActivity main = home();
        shadowOf(main).clickMenuItem(R.id.action_announcement);
        AnnouncementActivity a = next(main, AnnouncementActivity.class);

        // Sending with every field empty fails the check and sets the InvalidInput error on the
        // title field.
        a.findViewById(R.id.btnSend).performClick();
        assertEquals(a.getString(R.string.InvalidInput), ((EditText) a.findViewById(R.id.edtTitle)).getError().toString());

        fill(a, "Holiday", "No buses tomorrow", "https://school.example/notice");
        a.findViewById(R.id.btnSend).performClick();
        // The screen finishes once the send succeeds, and await runs the looper until that
        // happens.
        await("sent", a::isFinishing);
        // Backends records the body of each post to send2vt; finding exactly one shows that the
        // rejected attempt sent nothing.
        List<JSONObject> sent = Backends.posts("send2vt");
        assertEquals(1, sent.size());
        assertEquals("Holiday", sent.get(0).getString("title"));
        assertEquals("No buses tomorrow", sent.get(0).getString("message"));
        assertEquals("https://school.example/notice", sent.get(0).getString("url"));
        assertEquals(GAPN, sent.get(0).getString("gapn"));
    }

    @Test
    public void templatesAreSavedSearchedDeletedAndPicked() throws Exception {
        MainActivity main = home();
        shadowOf(main).clickMenuItem(R.id.action_announcement);
        AnnouncementActivity a = next(main, AnnouncementActivity.class);
        // Three templates are saved: one without a URL, one with all fields, and one with only a
        // title.
        fill(a, "Late bus", "Route 1 is late", "");
        shadowOf(a).clickMenuItem(R.id.action_save_template);
        fill(a, "Holiday", "No buses tomorrow", "https://school.example/notice");
        shadowOf(a).clickMenuItem(R.id.action_save_template);
        fill(a, "Rain", "", "");
        shadowOf(a).clickMenuItem(R.id.action_save_template);
        // Templates are stored per GAPN as a JSON array under this key. An empty field is not
        // written, as the checks on entries 0 and 2 show.
        JSONArray saved = new JSONArray(TheApp.getPrefs().load("pref_annoucement_templates" + GAPN, ""));
        assertEquals(3, saved.length());
        assertFalse(saved.getJSONObject(0).has("url"));
        assertFalse(saved.getJSONObject(2).has("message"));

        // The form is cleared, so picking a template later can be seen to refill it.
        fill(a, "", "", "");
        shadowOf(a).clickMenuItem(R.id.action_templates);
        // The templates screen is opened for a result; its intent is kept so the result can be
        // delivered back to the same request.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        AnnouncementTemplatesActivity t = Robolectric.buildActivity(AnnouncementTemplatesActivity.class, asked).setup().get();
        GridView grid = t.findViewById(R.id.gridAnnouncements);
        assertEquals(3, grid.getAdapter().getCount());
        // The most recently saved template comes first, and "Rain" was saved last.
        assertEquals("Rain", row(grid, 0));

        // The screen's private search listener is read by reflection and called directly, as
        // typing in the search field would.
        SearchView.OnQueryTextListener search = ReflectionHelpers.getField(t, "queryTextListener");
        search.onQueryTextChange("Late");
        // "Late" matches only "Late bus".
        assertEquals(1, grid.getAdapter().getCount());
        // the typed word is marked whatever its case
        Spanned title = (Spanned) ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.txtTitle)).getText();
        assertEquals(1, title.getSpans(0, title.length(), BackgroundColorSpan.class).length);
        // Clearing the query brings back all three rows.
        search.onQueryTextChange("");

        // delete "Rain" through its row's menu
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.btnPopupMenu).performClick();
        // The row's menu is inflated here from the same menu resource, so its Delete item can be
        // handed to the screen's listener.
        PopupMenu popup = new PopupMenu(t, grid);
        popup.inflate(R.menu.context_menu_announcement_template);
        PopupMenu.OnMenuItemClickListener menu = ReflectionHelpers.getField(t, "menuItemClickListener");
        menu.onMenuItemClick(popup.getMenu().findItem(R.id.mnuVehicleRegister_Delete));
        // Deleting asks for confirmation; pressing the positive button and idling the looper apply
        // the deletion to both the preferences and the grid.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, new JSONArray(TheApp.getPrefs().load("pref_annoucement_templates" + GAPN, "")).length());
        assertEquals(2, grid.getAdapter().getCount());

        // With "Rain" gone, "Holiday" is at position 0 because it was saved after "Late bus".
        View holiday = grid.getAdapter().getView(0, null, grid);
        grid.performItemClick(holiday, 0, 0);
        // The result is handed back by hand, as Android would deliver it, and the form then holds
        // all three of Holiday's fields.
        shadowOf(a).receiveResult(asked, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
        assertEquals("Holiday", text(a, R.id.edtTitle));
        assertEquals("No buses tomorrow", text(a, R.id.edtMessage));
        assertEquals("https://school.example/notice", text(a, R.id.edtUrl));
    }
}
