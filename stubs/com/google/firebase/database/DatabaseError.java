/* Stand-in for the Firebase Realtime Database's error; the in-memory stand-in reports none. */
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public Exception toException() {
        // Firebase returns a DatabaseException here.
        return new Exception(message);
    }
}
