// Stand-in for com.google.firebase.storage.UploadTask (firebase-storage is not served here): an upload to the local
// store, already finished when it is returned.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    UploadTask(Task<TaskSnapshot> done) {
        super(done);
    }

    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
