package com.welrovik.ultralabtools.tasks;

import android.os.AsyncTask;

/**
 * Starts AsyncTasks on the shared thread pool, so they run in parallel instead of one after
 * another on the default serial executor.
 */
public final class Executor {
    private Executor() {
    }

    @SafeVarargs
    public static <P, Q, R> AsyncTask<P, Q, R> execute(AsyncTask<P, Q, R> task, P... params) {
        return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
