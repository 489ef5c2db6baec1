/*
 * Stand-in for Firebase Storage's UploadTask (Firebase is not served here): an upload of a file.
 */
package com.google.firebase.storage;

import java.util.concurrent.Callable;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    public static class TaskSnapshot {
    }

    UploadTask(Callable<TaskSnapshot> upload) {
        super(upload);
    }
}
