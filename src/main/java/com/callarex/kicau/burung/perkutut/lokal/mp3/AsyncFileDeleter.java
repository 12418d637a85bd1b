package com.callarex.kicau.burung.perkutut.lokal.mp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the UI thread and tells its listener on the UI thread whether every one of
 * them was deleted.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface Listener {
        void onDeleted(boolean success);
    }

    private final Listener listener;

    public AsyncFileDeleter(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onDeleted(success);
        }
    }
}
