/*
 * Tests the API interface screen. Its URLs come from both the Firebase path under the GAPN's Admin
 * data and from local preferences, and the save button writes them back to both. The connector
 * then reads a saved URL to fetch a route's students list.
 */
package com.solravex.activities;

import android.widget.EditText;

import com.firebase.client.Database;
import com.solravex.AppTestCase;
import com.solravex.adminconsole.R;
import com.solravex.app.TheApp;
import com.solravex.stubs.Backends;

import org.junit.Test;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ApiInterfaceTest extends AppTestCase {

    /**
     * The stub database path that the screen reads and writes, built from the backend's id and the
     * GAPN.
     */
    private static final String API = "https://" + Backends.FBID + ".firebaseio.com/" + GAPN + "/Data/Admin/API";

    @Test
    public void urlsAreLoadedEditedAndKept() {
        // Server data and preferences are seeded before home(), so the screen finds them when it
        // opens.
        Database.set(API, Collections.singletonMap("api_int_setup_import_url", "https://exchange.example/setup"));
        TheApp.getPrefs().save("pref_api_int_route_import_url" + GAPN, "https://exchange.example/route");
        MainActivity main = home();
        main.findViewById(R.id.btnAPIInterface).performClick();
        APIInterfaceActivity api = next(main, APIInterfaceActivity.class);

        EditText setupImport = api.findViewById(R.id.edtSetupImportUrl);
        // The server's values arrive asynchronously, so the test waits for the setup import field
        // to fill; by then the value has also been copied to preferences.
        await("server's URLs", () -> setupImport.getText().length() > 0);
        assertEquals("https://exchange.example/setup", TheApp.getPrefs().load("pref_api_int_setup_import_url" + GAPN, ""));
        assertEquals("https://exchange.example/route", ((EditText) api.findViewById(R.id.edtRouteImportUrl)).getText().toString());

        ((EditText) api.findViewById(R.id.edtSetupExportUrl)).setText("https://exchange.example/setup");
        ((EditText) api.findViewById(R.id.edtStudentsListImportUrl)).setText(" https://exchange.example/students ");
        // The spaces around the students URL are expected to be trimmed when it is saved.
        api.findViewById(R.id.btnSave).performClick();
        await("saved", api::isFinishing);

        @SuppressWarnings("unchecked")
        Map<String, Object> kept = (Map<String, Object>) Database.get(API);
        assertEquals("https://exchange.example/setup", kept.get("api_int_setup_export_url"));
        assertEquals("https://exchange.example/route", kept.get("api_int_route_import_url"));
        // A field left empty is stored as an empty string rather than left out.
        assertEquals("", kept.get("api_int_route_export_url"));
        assertEquals("https://exchange.example/students", TheApp.getPrefs().load("pref_api_students_list_import_url" + GAPN, ""));

        // a reader of the saved URL: the students list of a route
        final String[] students = {null};
        // Either callback fills the slot, so the wait ends on success or on error, and "error"
        // then fails the contains check.
        TheApp.getServerApi().getStudentList("bus1", r -> students[0] = r, e -> students[0] = "error");
        await("students", () -> students[0] != null);
        assertTrue(students[0].contains("Meera K"));
    }
}
