/* Stand-in for the Firebase Realtime Database: a path into the in-memory tree of FirebaseDatabase. */
package com.google.firebase.database;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /** The child at a relative path, which may hold '/'. */
    public DatabaseReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) {
                joined.append(joined.length() == 0 ? "" : "/").append(key);
            }
        }
        return new DatabaseReference(database, joined.toString());
    }

    /** A new child whose key sorts after every key pushed before it. */
    public DatabaseReference push() {
        // The key is '-' and a millisecond count, unlike Firebase's 20-character ids.
        return child(database.pushKey());
    }

    /** Writes a String, Number, Boolean, Map or an object's public fields here; null removes. */
    public void setValue(Object value) {
        database.write(path, value);
    }

    public void removeValue() {
        setValue(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        // Calls back at once, on this thread; Firebase answers later, on the main thread.
        listener.onDataChange(database.snapshot(path));
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(listener);
    }
}
