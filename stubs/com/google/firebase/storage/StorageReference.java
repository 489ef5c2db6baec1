/*
 * Stand-in for Firebase Storage's StorageReference (Firebase is not served here): a file's path in
 * the bucket; uploads a local file's bytes to it, or writes its bytes to a local file.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.firebase.FirebaseException;

import java.io.File;
import java.nio.file.Files;

public class StorageReference {
    private final FirebaseStorage mStorage;
    private final String mPath;

    StorageReference(FirebaseStorage storage, String path) {
        mStorage = storage;
        mPath = path;
    }

    public StorageReference child(String path) {
        return new StorageReference(mStorage, mPath + "/" + path.replaceAll("^/+|/+$", ""));
    }

    /** Uploads the bytes of a file:// Uri; fails when the file can't be read. */
    public UploadTask putFile(final Uri file) {
        return new UploadTask(() -> {
            byte[] bytes = Files.readAllBytes(new File(file.getPath()).toPath());
            synchronized (mStorage) {
                mStorage.mFiles.put(mPath, bytes);
            }
            return new UploadTask.TaskSnapshot();
        });
    }

    /** Writes the stored bytes to the file; fails when nothing is stored here. */
    public FileDownloadTask getFile(final File destination) {
        return new FileDownloadTask(() -> {
            byte[] bytes;
            synchronized (mStorage) {
                bytes = mStorage.mFiles.get(mPath);
            }
            if (bytes == null) {
                throw new FirebaseException("Object does not exist at location.");
            }
            Files.write(destination.toPath(), bytes);
            return new FileDownloadTask.TaskSnapshot();
        });
    }
}
