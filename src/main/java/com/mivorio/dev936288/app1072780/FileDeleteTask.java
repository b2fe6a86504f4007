/*
 * Deletes the given file paths on a background thread and gives one all-or-nothing result to a
 * callback on the main thread.
 */
package com.mivorio.dev936288.app1072780;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean succeeded);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean succeeded = true;
        for (String path : paths) {
            // &= is used rather than && so every path is still tried after a failure; one failed
            // delete makes the result false, and no paths at all gives true.
            succeeded &= new File(path).delete();
        }
        return succeeded;
    }

    @Override
    protected void onPostExecute(Boolean succeeded) {
        // Runs on the main thread, so the callback given to the constructor must not be null.
        callback.onComplete(succeeded);
    }
}
