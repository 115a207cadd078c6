package com.ralbevex.webapi.core;

import io.reactivex.subscribers.DisposableSubscriber;

/**
 * Subscriber of one API request. Errors go to the listener the app sets once, unless onError is
 * overridden without calling super.
 */
public abstract class ApiSubscriber<T> extends DisposableSubscriber<T> {

    public interface OnErrorListener {
        void onError(Throwable e);
    }

    /**
     * One listener for every subscriber in the process; a later set replaces it for all requests.
     */
    private static OnErrorListener onErrorListener;

    public static void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    @Override
    public abstract void onNext(T t);

    @Override
    public void onError(Throwable e) {
        // With no listener set, the error is dropped here.
        if (onErrorListener != null) {
            onErrorListener.onError(e);
        }
    }

    @Override
    public void onComplete() {
    }
}
