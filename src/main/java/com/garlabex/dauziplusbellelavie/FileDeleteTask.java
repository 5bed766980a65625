/*
 * Deletes the files named by its arguments on the AsyncTask background thread and folds the
 * outcomes into one all-or-nothing flag. That flag goes to an optional callback from onPostExecute
 * on the main thread.
 */
package com.garlabex.dauziplusbellelavie;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the outcome on the main thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Told on the main thread whether every file was deleted.
     */
    interface DeleteCallback {
        void onComplete(boolean bDeleted);
    }

    private final DeleteCallback callback;

    /**
     * @param cb Told the outcome. Can be null.
     */
    FileDeleteTask(DeleteCallback cb) {
        this.callback = cb;
    }

    /**
     * Deletes every path given. The result is true only if all of them were deleted; a null or
     * empty path, or a file that does not exist, counts as not deleted, since the callers check
     * that the file exists first.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean bAll = true;
        // With a null or empty argument array nothing fails, so the result stays true.
        if (paths != null) {
            // The loop goes on after a failure, so every remaining path is still tried.
            for (String path : paths) {
                if (path == null || path.length() == 0) {
                    bAll = false;
                    continue;
                }
                File file = new File(path);
                if (!file.exists() || !file.delete())
                    bAll = false;
            }
        }
        return bAll;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null Boolean result is reported as false.
        if (this.callback != null)
            this.callback.onComplete(result != null && result);
    }
}
