package com.obrevik.nussadanraramp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background; the result arrives on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface ResultListener {
        void onResult(boolean success);
    }

    private final ResultListener listener;

    public FileDeleteTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is deleted. The result is false when the file is missing or cannot
        // be deleted, including a non-empty directory.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onResult(success);
        }
    }
}
