package com.welrovik.billing;

/**
 * Receives the result of a billing step.
 */
public interface OnCompleteListener<T> {

    void success(T result);
}
