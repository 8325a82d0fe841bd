package com.welrovik.ultralabtools.tasks;

import android.os.AsyncTask;

/**
 * AsyncTask whose params, progress and result share one type. The result is handed to the
 * listener, if there is one, on the main thread.
 */
public abstract class BaseBackgroundTask<T> extends AsyncTask<T, T, T> {
    private final OnCompleteListener<T> listener;

    public BaseBackgroundTask(OnCompleteListener<T> listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(T result) {
        super.onPostExecute(result);
        if (listener != null)
            listener.success(result);
    }
}
