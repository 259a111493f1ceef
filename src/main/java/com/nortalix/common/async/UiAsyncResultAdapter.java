/*
 * Wraps an AsyncResult so that each outcome is posted to the main thread's looper. onSuccess and
 * onError return at once, and the delegate runs later on the main thread, in posting order.
 */
package com.nortalix.common.async;

import android.os.Handler;
import android.os.Looper;

public class UiAsyncResultAdapter<T> implements AsyncResult<T> {

    private AsyncResult<T> delegate;

    public UiAsyncResultAdapter(AsyncResult<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onSuccess(final T result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                delegate.onSuccess(result);
            }
        });
    }

    @Override
    public void onError(final Exception e) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                delegate.onError(e);
            }
        });
    }
}
