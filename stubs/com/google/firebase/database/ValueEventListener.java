package com.google.firebase.database;

/**
 * Stand-in for the Firebase Realtime Database client: receives a query's result or its failure.
 */
public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
