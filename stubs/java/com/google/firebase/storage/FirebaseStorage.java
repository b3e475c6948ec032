// Stand-in for the unavailable Firebase Storage (written from the app's calls): objects are files
// under the folder of system property standin.storage.dir (default target/storage).
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {}

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    /** Takes the file:// URLs that getDownloadUrl() gives. */
    public StorageReference getReferenceFromUrl(String fullUrl) {
        Uri uri = Uri.parse(fullUrl);
        String root = StorageReference.root().getPath() + File.separator;
        String path = uri.getPath() == null ? null : new File(uri.getPath()).getAbsolutePath();
        if (!"file".equals(uri.getScheme()) || path == null || !path.startsWith(root))
            throw new IllegalArgumentException("The storage Uri could not be parsed.");
        return new StorageReference(path.substring(root.length()).replace(File.separatorChar, '/'));
    }
}
