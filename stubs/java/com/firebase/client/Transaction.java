// Stand-in for the Firebase legacy client: transactions on one location.
package com.firebase.client;

/**
 * Only success() is offered here; the real Transaction also has abort() to end a transaction
 * without storing anything.
 */
public class Transaction {
    private Transaction() {
    }

    public interface Handler {
        /** Runs on the current value; return success(data) to store data's value. */
        Result doTransaction(MutableData data);

        /** Called on the main looper with the location's value after the transaction. */
        void onComplete(FirebaseError error, boolean committed, DataSnapshot snapshot);
    }

    public static class Result {
        final boolean success;
        final MutableData data;

        private Result(boolean success, MutableData data) {
            this.success = success;
            this.data = data;
        }
    }

    public static Result success(MutableData data) {
        return new Result(true, data);
    }
}
