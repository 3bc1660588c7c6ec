// Stand-in for the Firebase legacy client: callbacks for the value of a location (on the main looper).
package com.firebase.client;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(FirebaseError error);
}
