package com.welrovik.ultralabtools.tasks;

/**
 * Receives the result of a finished background job.
 */
public interface OnCompleteListener<T> {
    void success(T result);
}
