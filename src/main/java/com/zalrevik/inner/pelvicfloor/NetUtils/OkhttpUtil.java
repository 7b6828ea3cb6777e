/*
 * Requests are built on the caller's thread and handed to one shared client, whose dispatcher runs
 * them in the background and reports each outcome through the package-private CallBackUtil hooks.
 */
package com.zalrevik.inner.pelvicfloor.NetUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Asynchronous GET and JSON POST through one OkHttpClient; results go to a CallBackUtil.
 */
public class OkhttpUtil {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * One static client shares its connection pool and threads across all requests; a connect over
     * 10 s or a read over 30 s fails through onError.
     */
    private static final OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    public static void okHttpGet(String url, CallBackUtil callBack) {
        enqueue(new Request.Builder().url(url).get().build(), callBack);
    }

    public static void okHttpPostJson(String url, String json, CallBackUtil callBack) {
        enqueue(new Request.Builder().url(url).post(RequestBody.create(json, JSON)).build(), callBack);
    }

    private static void enqueue(Request request, final CallBackUtil callBack) {
        // Only one of onFailure or onResponse runs for each call.
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.onError(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // OkHttp calls onResponse for any HTTP status, so a 404 or 500 still reaches
                // onParseResponse, which must check the code itself.
                callBack.onSuccess(call, response);
            }
        });
    }
}
