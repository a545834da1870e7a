// Stand-in for com.google.firebase.storage.UploadTask (firebase-storage is not served here): an upload to the
// backend stand-in, run on the Storage stand-in's thread.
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
