package com.google.firebase.database;

/**
 * Stand-in for the Firebase Realtime Database client (not served by any registry here). With Query,
 * it is client and server at once: each query reads the JSON database file named by the system
 * property firebase.database.file (default stubs/database.json).
 */
public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /** A path with slashes reaches a nested child. */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(path);
    }
}
