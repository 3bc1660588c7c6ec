/*
 * Exercises the students list screen end to end. The open helper signs in, saves the import URL,
 * opens the screen from the home menu and waits until three routes load; the other helpers read
 * the route grid, the thumbnail list, the counter, the snackbar and Database nodes under the
 * GAPN's Data path. Tests cover route and student search, NFC tag assignment, import with
 * title-casing and publishing to Parents, lists cached per route, missing setup data and adding a
 * student. Prefs, Database and the posts recorded by Backends are the shared state every assertion
 * reads.
 */
package com.solravex.activities;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.firebase.client.Database;
import com.solravex.AppTestCase;
import com.solravex.adminconsole.R;
import com.solravex.app.TheApp;
import com.solravex.stubs.Backends;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

public class StudentsListActivityTest extends AppTestCase {
    /**
     * Base URL of the GAPN's Data node; node() appends a relative path, and the publish data_url
     * is derived by swapping the /Data/ suffix for /Data/Parents.json.
     */
    private static final String FB = "https://" + Backends.FBID + ".firebaseio.com/" + GAPN + "/Data/";

    /** The intent Android sends when a tag is held to the phone. */
    private static Intent tagIntent(byte... id) {
        // Tag has no public constructor, so the hidden createMockTag is called by reflection with
        // the id bytes and no technologies or extras; the same bytes also go in EXTRA_ID.
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag", from(byte[].class, id),
                from(int[].class, new int[0]), from(Bundle[].class, new Bundle[0]), from(long.class, 0L));
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, id);
    }

    /** Signs in, sets the students URL, and opens the screen from the home screen's menu. */
    private static StudentsListActivity open() {
        MainActivity main = home();
        // The URL key ends with the GAPN and is saved before the menu click so the screen finds it
        // when it starts.
        TheApp.getPrefs().save("pref_api_students_list_import_url" + GAPN, "https://exchange.example/students");
        shadowOf(main).clickMenuItem(R.id.action_students);
        final StudentsListActivity screen = next(main, StudentsListActivity.class);
        // Waiting for three routes means every caller starts with the route grid filled.
        await("routes", () -> routes(screen).getAdapter().getCount() == 3);
        return screen;
    }

    private static GridView routes(StudentsListActivity screen) {
        return screen.findViewById(R.id.gridBusList);
    }

    private static RecyclerView thumbnails(StudentsListActivity screen) {
        return screen.findViewById(R.id.pickUpRecyclerView);
    }

    private static String counter(StudentsListActivity screen) {
        return ((TextView) screen.findViewById(R.id.txtCounter)).getText().toString();
    }

    /** The thumbnail whose name contains the text, laid out as on screen. */
    private static View thumbnail(StudentsListActivity screen, String name) {
        RecyclerView rv = thumbnails(screen);
        // A RecyclerView creates no child views until measured and laid out, so a 1080 by 1920
        // layout is forced; only visible children are searched, so a name off screen ends in the
        // AssertionError below.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View item = rv.getChildAt(i);
            if (((TextView) item.findViewById(R.id.itemName)).getText().toString().contains(name)) {
                return item;
            }
        }
        throw new AssertionError("no thumbnail " + name);
    }

    private static String snackbar(StudentsListActivity screen) {
        // Pending main-looper work runs first so the snackbar is shown and its text set before it
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ((TextView) screen.findViewById(R.id.snackbar_text)).getText().toString();
    }

    private static Object node(String path) {
        // Returns what Database holds at that path, or null when nothing is there, which the
        // awaits use to wait for writes.
        return Database.get(FB + path);
    }

    @Test
    public void routesDrawerStudentsAndTagAssignment() {
        // a tag read with the app closed starts nothing: only the open screen receives tags
        assertNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(tagIntent((byte) 1), 0));
        final StudentsListActivity screen = open();
        SearchView routeSearch = screen.findViewById(R.id.widSearchBox);
        // The route filter follows the query: lake leaves one of the three routes, and clearing it
        // brings back the full grid before the first route is clicked.
        routeSearch.setQuery("lake", false);
        assertEquals(1, routes(screen).getAdapter().getCount());
        routeSearch.setQuery("", false);
        // Clicking position 0 with no view opens Route 1, which the title and a counter of two
        // confirm.
        routes(screen).performItemClick(null, 0, 0);
        await("students", () -> thumbnails(screen).getAdapter().getItemCount() == 2);
        assertEquals("Route 1", screen.getTitle().toString());
        assertEquals("2", counter(screen));
        // the tag already known for S001 shows as a gold icon
        await("known tag", () -> ((TextView) thumbnail(screen, "Meera K").findViewById(R.id.itemName)).getCompoundDrawables()[2] != null);
        // Index 2 of getCompoundDrawables is the right-hand drawable; Vikram S has none until a
        // tag is assigned.
        assertNull(((TextView) thumbnail(screen, "Vikram S").findViewById(R.id.itemName)).getCompoundDrawables()[2]);

        // Tapping the image picks this student and shows a snackbar with the route; the tag intent
        // delivered next to onNewIntent is then saved for that student.
        thumbnail(screen, "Vikram S").findViewById(R.id.itemImage).performClick();
        assertTrue(snackbar(screen).contains("Route : Route 1"));
        screen.onNewIntent(tagIntent((byte) 0x04, (byte) 0xA1, (byte) 0x0F));
        // The bytes 04 A1 0F are stored under NFC as hex with no leading zero per byte, giving
        // 4a1f, and the record's d field holds the student id S002.
        await("tag saved", () -> node("NFC/4a1f") != null);
        assertEquals("S002", ((Map<?, ?>) node("NFC/4a1f")).get("d"));
        await("gold icon", () -> ((TextView) thumbnail(screen, "Vikram S").findViewById(R.id.itemName)).getCompoundDrawables()[2] != null);
        // The adapter's textToSpeech field is read by reflection so the shadow can report what was
        // last spoken.
        TextToSpeech tts = ReflectionHelpers.getField(thumbnails(screen).getAdapter(), "textToSpeech");
        assertEquals("Tag assigned to Vikram S", shadowOf(tts).getLastSpokenText());

        final Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // The toolbar menu is inflated after the screen starts, so the search item is awaited; its
        // query filters students and the counter follows, from 2 to 1 for vik and back.
        await("menu", () -> menu.findItem(R.id.action_search) != null);
        SearchView studentSearch = (SearchView) menu.findItem(R.id.action_search).getActionView();
        studentSearch.setQuery("vik", false);
        assertEquals("1", counter(screen));
        studentSearch.setQuery("", false);
        assertEquals("2", counter(screen));
    }

    @Test
    public void importTitleCasesCachesPostsAndPublishes() {
        // Seeds the exchange answer for bus2: one name with stray spaces and mixed case, a
        // URL-encoded photo path and a stop object, plus one blank name.
        Backends.seed("{\"exchange\": {\"students\": [{\"gapn\": \"DEMO\", \"route_id\": \"bus2\", \"students\": ["
                + "{\"n\": \"  aNNE marie \", \"d\": \"S010\", \"m\": \"15550100050\", \"p\": \"img%2Fs10.jpg\", \"s\": {\"stop\": \"Market\"}},"
                + "{\"n\": \"   \", \"d\": \"S011\", \"m\": \"15550100051\", \"p\": \"s11\"}]}]}}");
        final StudentsListActivity screen = open();
        shadowOf(screen).clickMenuItem(R.id.action_import);
        // The import starts from the menu tap and ends with a post to parents, whose data_url
        // points at the GAPN's Parents.json.
        await("import and publish", () -> !Backends.posts("parents").isEmpty());
        assertEquals(FB.replace("/Data/", "/Data/Parents.json"), Backends.posts("parents").get(0).optString("data_url"));
        // the students are posted one by one beside the publish, which does not wait for them
        await("students posted", () -> node("Parents/15550100050") != null && node("Parents/15550100051") != null
                && node("Parents/15550100032") != null);
        // Parent nodes are keyed by mobile number and then student id; n is trimmed and
        // title-cased, so '  aNNE marie ' gives Anne Marie and a blank name gives an empty string,
        // i and r carry the route id and name, p is URL-decoded and s is copied.
        Map<?, ?> anne = (Map<?, ?>) ((Map<?, ?>) node("Parents/15550100050")).get("S010");
        assertEquals("Anne Marie", anne.get("n"));
        assertEquals("bus2", anne.get("i"));
        assertEquals("Route 2", anne.get("r"));
        assertEquals("img/s10.jpg", anne.get("p"));
        assertEquals("Market", ((Map<?, ?>) anne.get("s")).get("stop"));
        assertEquals("", ((Map<?, ?>) ((Map<?, ?>) node("Parents/15550100051")).get("S011")).get("n"));
        // Students already shown on the screen, such as S002 of Route 1, are posted too.
        assertEquals("Vikram S", ((Map<?, ?>) ((Map<?, ?>) node("Parents/15550100032")).get("S002")).get("n"));
        // When publishing ends the PublishingDone dialog appears and the title returns to
        // StudentsList.
        await("published", () -> screen.getString(R.string.PublishingDone).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals(screen.getString(R.string.StudentsList), screen.getTitle().toString());
        // every route's list is cached with the title-cased names and shown together
        assertTrue(TheApp.getPrefs().load("pref_students_list" + GAPN + "bus2", "").contains("Anne Marie"));
        // The counter covers every cached route's list at once, four students here.
        assertEquals("4", counter(screen));
        // Publish on its own sets the Publishing title while it runs and records a second post to
        // parents.
        shadowOf(screen).clickMenuItem(R.id.action_publish);
        assertEquals(screen.getString(R.string.Publishing), screen.getTitle().toString());
        await("published again", () -> Backends.posts("parents").size() == 2);
    }

    @Test
    public void cachedListIsShownWithItsRoute() {
        // A list cached in prefs under the GAPN and bus1 is what the first route shows, so the
        // counter reads one and the snackbar still names Route 1.
        TheApp.getPrefs().save("pref_students_list" + GAPN + "bus1",
                "{\"students\": [{\"n\": \"Cached One\", \"d\": \"S100\", \"m\": \"1\", \"p\": \"x\"}]}");
        final StudentsListActivity screen = open();
        routes(screen).performItemClick(null, 0, 0);
        assertEquals("1", counter(screen));
        thumbnail(screen, "Cached One").findViewById(R.id.itemImage).performClick();
        assertTrue(snackbar(screen).contains("Route : Route 1"));
    }

    @Test
    public void withoutTheRouteListAndStudentsTheScreenStillWorks() {
        MainActivity main = home();
        // Removing the setup data and resetting Backends leaves no route list, so the screen shows
        // the FailedToRetreiveVehicleList dialog.
        TheApp.getStorage().removeValue("SolraVexPrefSetupData" + GAPN);
        Backends.reset();
        shadowOf(main).clickMenuItem(R.id.action_students);
        final StudentsListActivity screen = next(main, StudentsListActivity.class);
        await("error", () -> screen.getString(R.string.FailedToRetreiveVehicleList).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ((SearchView) screen.findViewById(R.id.widSearchBox)).setQuery("lake", false);
        assertEquals(0, routes(screen).getAdapter().getCount());
        final Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        await("menu", () -> menu.findItem(R.id.action_search) != null);
        SearchView studentSearch = (SearchView) menu.findItem(R.id.action_search).getActionView();
        studentSearch.setQuery("a", false);
        studentSearch.setQuery("", false);
        assertEquals("0", counter(screen));
        shadowOf(screen).clickMenuItem(R.id.action_import);
        shadowOf(screen).clickMenuItem(R.id.action_create_fake_student);
        AddStudentActivity add = next(screen, AddStudentActivity.class);
        ((Button) add.findViewById(R.id.btnSave)).performClick();
        assertFalse(add.isFinishing());
    }

    @Test
    public void addStudentPostsToTheChosenRoute() {
        StudentsListActivity screen = open();
        shadowOf(screen).clickMenuItem(R.id.action_create_fake_student);
        AddStudentActivity add = next(screen, AddStudentActivity.class);
        // The spinner offers the three routes; index 1 is bus2, Route 2, as the posted i and r
        // confirm.
        assertEquals(3, ((Spinner) add.findViewById(R.id.spnRoute)).getAdapter().getCount());
        ((Spinner) add.findViewById(R.id.spnRoute)).setSelection(1);
        ((EditText) add.findViewById(R.id.edtName)).setText("Nila R");
        ((Button) add.findViewById(R.id.btnSave)).performClick();
        // A save with only a name keeps the form open; once id and mobile are filled the student
        // is posted under Parents, mobile and then id, and the form finishes.
        assertFalse(add.isFinishing());
        ((EditText) add.findViewById(R.id.edtStudentId)).setText("S200");
        ((EditText) add.findViewById(R.id.edtMobile)).setText("15550100060");
        ((Button) add.findViewById(R.id.btnSave)).performClick();
        await("posted", add::isFinishing);
        Map<?, ?> nila = (Map<?, ?>) ((Map<?, ?>) node("Parents/15550100060")).get("S200");
        assertEquals("Nila R", nila.get("n"));
        assertEquals("bus2", nila.get("i"));
        assertEquals("Route 2", nila.get("r"));
    }
}
