// Stand-in for Cloud Storage's FirebaseStorage: buckets are folders under java.io.tmpdir.
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    // url is "gs://BUCKET/PATH".
    public StorageReference getReferenceFromUrl(String url) {
        // Rejects https download URLs, which the real class also accepts.
        if (url == null || !url.startsWith("gs://") || url.length() == 5) {
            throw new IllegalArgumentException("Not a gs:// URL: " + url);
        }
        String rest = url.substring(5);
        int slash = rest.indexOf('/');
        return slash < 0 ? new StorageReference(rest, "")
                : new StorageReference(rest.substring(0, slash), "").child(rest.substring(slash + 1));
    }
}
