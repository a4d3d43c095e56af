// Stand-in for Firebase's realtime database (not served here): the members this app calls.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {

    /**
     * Placeholder that the database turns into the time of the write, as the Firebase server does.
     */
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
