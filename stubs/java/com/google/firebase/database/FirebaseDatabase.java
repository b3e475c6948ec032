// Stand-in for the unavailable Firebase Realtime Database entry point (written from the app's
// calls): one in-memory database, seeded from stubs/data/firebase.json.
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {}

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new String[0]);
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(LocalTree.split(path));
    }
}
