/*
 * Single-method callback that hands a Firebase reference to its implementer.
 */
package com.solravex.callbacks;

import com.firebase.client.Firebase;

public interface FirebaseListener {
	void onFirebase(Firebase firebase);
}
