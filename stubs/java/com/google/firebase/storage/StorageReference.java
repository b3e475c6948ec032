// Stand-in for the unavailable Firebase Storage reference (written from the app's calls): uploads
// copy the bytes to a local file; the download URL is that file's file:// URI.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    static File root() {
        return new File(System.getProperty("standin.storage.dir", "target/storage")).getAbsoluteFile();
    }

    private File file() {
        return new File(root(), path);
    }

    public StorageReference child(String pathString) {
        String p = (path + "/" + pathString).replaceAll("/+", "/").replaceAll("^/|/$", "");
        return new StorageReference(p);
    }

    /**
     * The file is written before this returns, so the task is already complete. Firebase uploads
     * run in the background and report failures as StorageException, while this passes on the
     * IOException itself.
     */
    public UploadTask putBytes(byte[] bytes) {
        try {
            File f = file();
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), bytes);
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
        } catch (IOException e) {
            return new UploadTask(Tasks.forException(e));
        }
    }

    public UploadTask putFile(Uri uri) {
        try {
            if (!"file".equals(uri.getScheme())) throw new IOException("Only file:// URIs are supported: " + uri);
            return putBytes(Files.readAllBytes(new File(uri.getPath()).toPath()));
        } catch (IOException e) {
            return new UploadTask(Tasks.forException(e));
        }
    }

    public Task<Uri> getDownloadUrl() {
        File f = file();
        return f.isFile() ? Tasks.forResult(Uri.fromFile(f))
                : Tasks.forException(new FirebaseException("Object does not exist at location."));
    }

    public Task<Void> delete() {
        return file().delete() ? Tasks.forResult(null)
                : Tasks.forException(new FirebaseException("Object does not exist at location."));
    }
}
