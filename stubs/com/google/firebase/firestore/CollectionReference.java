// Stand-in for Cloud Firestore's CollectionReference: an unfiltered query of one in-memory collection.
package com.google.firebase.firestore;

import java.util.ArrayList;

public class CollectionReference extends Query {
    CollectionReference(String name) {
        super(name, new ArrayList<Object[]>());
    }

    public DocumentReference document(String id) {
        return new DocumentReference(collection, id);
    }
}
