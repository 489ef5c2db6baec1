/*
 * Stand-in for Firebase Storage's FileDownloadTask (Firebase is not served here): a download to a
 * local file.
 */
package com.google.firebase.storage;

import java.util.concurrent.Callable;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    public static class TaskSnapshot {
    }

    FileDownloadTask(Callable<TaskSnapshot> download) {
        super(download);
    }
}
