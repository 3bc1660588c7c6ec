// Stand-in for the Firebase legacy client: the value a transaction reads and changes.
package com.firebase.client;

public class MutableData {
    private Object value;

    MutableData(Object value) {
        this.value = value;
    }

    /** As DataSnapshot.getValue(): whole numbers are Long. */
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = Database.export(Database.normalize(value));
    }
}
