/*
 * A callback pair that receives either an operation's value or its exception.
 */
package com.nortalix.common.async;

public interface AsyncResult<T> {
    void onSuccess(T value);
    void onError(Exception exception);
}
