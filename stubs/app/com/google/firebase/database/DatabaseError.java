// Stand-in for Firebase's realtime database (not served here): the members this app calls.
// The in-memory database never cancels a listener, so no error is ever made.
package com.google.firebase.database;

public class DatabaseError {
}
