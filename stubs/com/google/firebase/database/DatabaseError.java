// Stand-in for the Firebase Realtime Database's error (see FirebaseDatabase).
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    /**
     * Unlike Firebase, any code is accepted here and given a generic message.
     */
    public static DatabaseError fromCode(int code) {
        return new DatabaseError("Error code " + code);
    }

    public static DatabaseError fromException(Throwable e) {
        return new DatabaseError(e.getMessage());
    }

    public String getMessage() {
        return message;
    }
}
