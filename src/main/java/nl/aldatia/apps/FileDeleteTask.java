/*
 * Deletes the file at the first path given on a background thread, then passes the outcome to the
 * callback on the main thread.
 */
package nl.aldatia.apps;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and says on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // Succeeds when the delete worked or when no file is there afterwards. A path that was
        // never written therefore reports true.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
