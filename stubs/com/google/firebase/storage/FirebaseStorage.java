/*
 * Stand-in for Firebase Storage (Firebase is not served here): the bytes of each file uploaded, by
 * its gs:// path, kept in memory for this process.
 */
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {
    private static FirebaseStorage s_instance = null;

    /** gs://bucket/path -> the file's bytes. */
    final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();

    public static synchronized FirebaseStorage getInstance() {
        if (s_instance == null) {
            s_instance = new FirebaseStorage();
        }
        return s_instance;
    }

    public StorageReference getReferenceFromUrl(String url) {
        if (!url.matches("gs://[^/]+/*")) {
            throw new IllegalArgumentException("Not a gs:// bucket: " + url);
        }
        return new StorageReference(this, url.replaceAll("/+$", ""));
    }
}
