// Stand-in for Cloud Storage's StorageReference: an object path in a bucket, stored as a local file.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class StorageReference {
    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String childPath) {
        String joined = (path + "/" + childPath).replaceAll("/+", "/");
        return new StorageReference(bucket, joined.replaceAll("^/|/$", ""));
    }

    // Writes the bytes to TMPDIR/storage-stand-in/BUCKET/PATH; the snapshot's download URL is that file's Uri.
    public UploadTask putBytes(byte[] bytes) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        File file = new File(System.getProperty("java.io.tmpdir"), "storage-stand-in/" + bucket + "/" + path);
        try {
            if (path.isEmpty()) {
                throw new IOException("Cannot upload to the bucket root");
            }
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            source.setResult(new UploadTask.TaskSnapshot(Uri.fromFile(file)));
        } catch (IOException e) {
            source.setException(e);
        }
        return new UploadTask(source.getTask());
    }
}
