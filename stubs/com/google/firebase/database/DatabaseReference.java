package com.google.firebase.database;

/**
 * Stand-in for the Firebase Realtime Database client: a location of the database, queried as a whole.
 */
public class DatabaseReference extends Query {

    DatabaseReference(String path) {
        super(path, null, null, null, 0, false);
    }
}
