/*
 * OkhttpUtil drives these package-private steps: onSuccess copies the body, runs the subclass
 * parse on the calling network thread, then posts the parsed object to onResponse; onError and
 * body read failures both end in onFailure on the main thread.
 */
package com.zalrevik.inner.pelvicfloor.NetUtils;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Callback of OkhttpUtil. onParseResponse runs on the network thread; onResponse and onFailure are
 * posted to the main thread. The response body is read into memory on the network thread first,
 * so onResponse can call response.body().string() on the main thread.
 */
public abstract class CallBackUtil {
    private static final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public abstract Object onParseResponse(Call call, Response response);

    public abstract void onFailure(Call call, Exception e);

    public abstract void onResponse(Object response);

    void onSuccess(final Call call, Response response) {
        Response buffered;
        // The try closes the original body once its bytes are copied; the rebuilt response keeps
        // status and headers, and the whole body sits in memory.
        try (ResponseBody body = response.body()) {
            buffered = response.newBuilder()
                    .body(ResponseBody.create(body.bytes(), body.contentType()))
                    .build();
        } catch (IOException e) {
            // A read failure skips parsing entirely and reaches onFailure just like a network
            // error.
            onError(call, e);
            return;
        }
        // Whatever onParseResponse returns, including null, is passed to onResponse unchanged.
        final Object result = onParseResponse(call, buffered);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                onResponse(result);
            }
        });
    }

    void onError(final Call call, final Exception e) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                onFailure(call, e);
            }
        });
    }
}
