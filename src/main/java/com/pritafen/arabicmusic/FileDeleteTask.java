package com.pritafen.arabicmusic;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all of them are gone.
 * A file that is already missing counts as deleted.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface FileDeleteCallback {
        void onComplete(boolean isSuccessful);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean allGone = true;
        if (paths != null) {
            for (String path : paths) {
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists() && !file.delete()) {
                        allGone = false;
                    }
                }
            }
        }
        return allGone;
    }

    @Override
    protected void onPostExecute(Boolean isSuccessful) {
        if (callback != null) {
            callback.onComplete(isSuccessful);
        }
    }
}
