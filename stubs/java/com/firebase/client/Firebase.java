// Stand-in for the Firebase legacy client: a reference to one location of a database tree kept by Database.
package com.firebase.client;

import android.content.Context;

import java.util.Collections;

public class Firebase {
    final String host;
    final String path;

    /** url: "https://<fbid>.firebaseio.com/<path>" */
    public Firebase(String url) {
        String[] at = Database.parse(url);
        this.host = at[0];
        this.path = at[1];
    }

    Firebase(String host, String path) {
        this.host = host;
        this.path = path;
    }

    /** The tree lives in memory, so the client needs nothing from the context. */
    public static void setAndroidContext(Context context) {
    }

    /** Sends the writes made while offline and catches the listeners up with the data. */
    public static void goOnline() {
        Database.setOnline(true);
    }

    /** From now on writes stay local and outside changes are not seen until goOnline. */
    public static void goOffline() {
        Database.setOnline(false);
    }

    /** pathString may hold several keys separated by '/'. */
    public Firebase child(String pathString) {
        return new Firebase(host, Database.join(path, pathString));
    }

    /** null at the root */
    public Firebase getParent() {
        if (path.isEmpty()) return null;
        int slash = path.lastIndexOf('/');
        return new Firebase(host, slash < 0 ? "" : path.substring(0, slash));
    }

    /** null at the root */
    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** Map, List, Long, Integer, Double, Boolean or String; null deletes. */
    public void setValue(Object value) {
        Database.write(host, Collections.singletonMap(path, Database.normalize(value)), true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Database.listen(this, listener, false);
        return listener;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Database.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Database.listen(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        Database.unlisten(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        Database.unlisten(this, listener);
    }

    public void runTransaction(Transaction.Handler handler) {
        Database.transact(this, handler);
    }

    @Override
    public String toString() {
        return "https://" + host + "/" + path;
    }
}
