// Stand-in for Cloud Firestore's FieldValue: serverTimestamp() is replaced by the write time (a Date) when written.
package com.google.firebase.firestore;

public final class FieldValue {
    private FieldValue() {
    }

    public static FieldValue serverTimestamp() {
        return new FieldValue();
    }
}
