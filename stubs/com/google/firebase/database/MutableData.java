// Stand-in for Firebase Realtime Database's MutableData: the value a transaction handler reads and
// replaces, for running the app under Robolectric.
package com.google.firebase.database;

public class MutableData {
    Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public <T> T getValue(Class<T> valueType) {
        return DataSnapshot.convert(value, valueType);
    }

    public void setValue(Object value) {
        this.value = FirebaseDatabase.normalize(value, System.currentTimeMillis());
    }
}
