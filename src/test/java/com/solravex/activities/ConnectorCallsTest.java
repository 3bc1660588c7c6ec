/*
 * Calls connector methods directly after signing in and checks each one against the stub backends.
 * The calls read and post the ARI config through its Firebase path, post an alert, and get a
 * Firebase reference for the GAPN. Each callback stores its result in a shared array, which the
 * test reads once await sees the slot set.
 */
package com.solravex.activities;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Database;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.solravex.AppTestCase;
import com.solravex.app.TheApp;
import com.solravex.connector.SolraVexConnector;
import com.solravex.stubs.Backends;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The connector's calls that no screen makes. */
public class ConnectorCallsTest extends AppTestCase {

    private static final String ARI = "https://" + Backends.FBID + ".firebaseio.com/" + GAPN + "/DBct/Config/ARI";

    @Test
    public void callsReachTheBackendAndAnswerTheirListener() throws Exception {
        home();
        SolraVexConnector c = TheApp.getServerApi();
        // Slots 0 to 3 hold the ARI read, the ARI post, the GAPN's Firebase reference and the DReg
        // value; each callback writes either its result or its error to its slot.
        final Object[] got = new Object[4];

        Database.set(ARI, Collections.singletonMap("interval", 30L));
        c.getAriConfig(r -> got[0] = r, e -> got[0] = e);
        await("ARI config", () -> got[0] != null);
        // The stub stores 30L, the listener receives it as JSON, and getInt reads it as 30.
        assertEquals(30, ((JSONObject) got[0]).getInt("interval"));

        c.postArConfig(new JSONObject().put("interval", 45), r -> got[1] = r, e -> got[1] = e);
        await("ARI config posted", () -> got[1] != null);
        assertEquals(45, ((JSONObject) got[1]).getInt("interval"));
        // The post is checked both in the listener's answer and in the stored value, which is kept
        // as the Long 45L.
        assertEquals(45L, ((Map<?, ?>) Database.get(ARI)).get("interval"));

        c.postAlert(GAPN, new JSONObject().put("id", "bus1").put("msg", "Over speed"));
        // postAlert takes no listener, so the test waits until the backend has recorded the post.
        await("alert", () -> !Backends.posts("alert").isEmpty());
        List<JSONObject> alerts = Backends.posts("alert");
        assertEquals("Over speed", alerts.get(0).getString("msg"));
        assertEquals(GAPN, alerts.get(0).getString("gapn"));

        c.getGapnFirebase(GAPN, f -> got[2] = f);
        await("GAPN's database", () -> got[2] != null);
        ((Firebase) got[2]).child("DReg").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                got[3] = snapshot.getValue();
            }

            @Override
            public void onCancelled(FirebaseError error) {
            }
        });
        await("requests", () -> got[3] != null);
        // reg1 is expected under DReg in the seeded data.
        assertTrue(((Map<?, ?>) got[3]).containsKey("reg1"));
        // A second call is expected to return the same reference; the assertion runs inside the
        // callback.
        c.getGapnFirebase(GAPN, f -> assertSame(got[2], f));
    }
}
