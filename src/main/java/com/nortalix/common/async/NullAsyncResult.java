/*
 * A result sink that ignores both the value and the error.
 */
package com.nortalix.common.async;

public class NullAsyncResult<T> implements AsyncResult<T> {

    @Override
    public void onSuccess(T value) {

    }

    @Override
    public void onError(Exception exception) {

    }

}
