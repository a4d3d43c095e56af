// Stand-in for Firebase's realtime database (not served here): the members this app calls.
// The in-memory database lives as long as the process, so a client never disconnects from it
// and the registered removal is never run.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

public class OnDisconnect {

    OnDisconnect() {
    }

    public Task<Void> removeValue() {
        return DatabaseReference.doneTask();
    }
}
