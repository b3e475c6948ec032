// Stand-in for the unavailable Firebase Storage upload task (written from the app's calls).
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    /**
     * Empty here; Firebase's snapshot carries metadata and byte counts.
     */
    public static class TaskSnapshot {
        TaskSnapshot() {}
    }

    UploadTask(Task<TaskSnapshot> task) {
        super(task);
    }
}
