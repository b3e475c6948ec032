// Stand-in for the unavailable Firebase Realtime Database listener interface (written from the
// app's calls).
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
