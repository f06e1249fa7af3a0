/*
 * Builds and caches one Retrofit instance for subclasses and hands out service proxies from it.
 * getService builds on its first call and rebuilds whenever serverURL, set by the subclass, no
 * longer matches the URL the cached instance was built from. The URL must therefore be set before
 * the first getService call.
 */
package com.ix.sdk.license;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ix.r2.ruby.keyclient.cloud.converter.SafeTypeAdapterFactory;
import com.ix.sdk.util.LogUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

abstract class ApiBase {
    private Retrofit mRetrofit = null;
    /**
     * The URL the cached Retrofit was built from, compared case-insensitively in getService to
     * detect a change.
     */
    private String mBuildUrl = null;
    protected String serverURL = null;

    private void buildRetrofit() {
        // Create a very simple REST adapter which points the API endpoint.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // Request bodies carry the license token, so they are not logged.
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS);
        // Connect, read and write each give up after 10 seconds, and a timeout reaches the
        // caller's Retrofit onFailure.
        OkHttpClient httpClient = builder
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(httpLoggingInterceptor)
                .build();

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapterFactory(new SafeTypeAdapterFactory());
        Gson gson = gsonBuilder.create();

        GsonConverterFactory factory = GsonConverterFactory.create(gson);
        // Retrofit rejects a null base URL or one whose path does not end in a slash, so serverURL
        // must meet that before a build.
        mRetrofit = new Retrofit.Builder().baseUrl(serverURL).addConverterFactory(factory).client(httpClient).build();
        mBuildUrl = serverURL;
    }

    <T> T getService(Class<T> type) {
        if (mRetrofit == null) {
            LogUtils.w("ApiBase", "getService: Retrofit is null, need build");
            buildRetrofit();
        } else if (!TextUtils.isEmpty(serverURL) && !serverURL.equalsIgnoreCase(mBuildUrl)) {
            LogUtils.w("ApiBase", "getService: serverURL is changed, need build");
            buildRetrofit();
        }

        // Each call returns a new proxy object for the interface.
        return mRetrofit.create(type);
    }
}
