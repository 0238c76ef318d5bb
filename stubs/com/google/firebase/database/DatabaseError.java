package com.google.firebase.database;

/**
 * Stand-in for the Firebase Realtime Database client: why a query failed.
 */
public class DatabaseError {

    private final Exception cause;

    DatabaseError(Exception cause) {
        this.cause = cause;
    }

    public RuntimeException toException() {
        return new RuntimeException(cause.getMessage(), cause);
    }
}
