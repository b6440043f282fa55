/*
 * Stand-in for Google Play services' PendingResult (play-services-base). Google Play services
 * can't run here; the stand-in's answers are known at once, and the callback gets them on the main
 * thread, as it would from Play services. Result and ResultCallback are the served
 * play-services-basement ones.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
