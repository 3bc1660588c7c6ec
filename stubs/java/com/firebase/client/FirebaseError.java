// Stand-in for the Firebase legacy client: the error type of onCancelled and onComplete (the in-memory tree raises none).
package com.firebase.client;

/**
 * Empty here, while the real FirebaseError carries a code and a message (getCode, getMessage).
 */
public class FirebaseError {
}
