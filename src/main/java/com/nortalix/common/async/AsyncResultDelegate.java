/*
 * Forwards errors to a delegate of another result type; subclasses must implement onSuccess.
 */
package com.nortalix.common.async;

public abstract class AsyncResultDelegate<T, C> implements AsyncResult<T> {

    protected AsyncResult<C> delegate;

    public AsyncResultDelegate(AsyncResult<C> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onError(Exception exception) {
        delegate.onError(exception);
    }
}
