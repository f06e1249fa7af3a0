/*
 * Builds one Retrofit instance from serverURL and hands out service proxies created from it.
 * getService rebuilds the instance when none exists yet, or when a non-empty serverURL differs,
 * ignoring case, from builtServerUrl, the URL used for the last build; subclasses set serverURL.
 */
package com.ix.r2.ruby.keyclient.cloud;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ix.r2.ruby.keyclient.cloud.converter.SafeTypeAdapterFactory;
import com.ix.r2.ruby.keyclient.util.LogUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

abstract
class KeyServerApiBase {
    private Retrofit retrofit = null;
    private String builtServerUrl = null;

    protected String serverURL = null;

    private void buildRetrofit() {

        // for logging (bodies carry key material, so only request/response lines are logged)
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        // Connect, read and write timeouts are each 10 seconds, so a request that stalls in any of
        // these phases ends in the caller's onFailure.
        OkHttpClient client = builder.connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).writeTimeout(10, TimeUnit.SECONDS).addInterceptor(interceptor).build();

        // use custom Converter Factory
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapterFactory(new SafeTypeAdapterFactory());
        Gson gson = gsonBuilder.create();
        GsonConverterFactory gsonConverterFactory = GsonConverterFactory.create(gson);

        // Retrofit rejects a null base URL and one whose path does not end with a slash, so
        // serverURL must have that form when this runs.
        retrofit = new Retrofit.Builder()
                .baseUrl(serverURL)
                .addConverterFactory(gsonConverterFactory)
                .client(client)
                .build();

        builtServerUrl = serverURL;
    }

    <T> T getService(Class<T> serviceClass) {
        if (retrofit == null) {
            LogUtils.w("KeyServerApiBase", "getService: Retrofit is null, need build");
            buildRetrofit();
        } else if (!TextUtils.isEmpty(serverURL) && !serverURL.equalsIgnoreCase(builtServerUrl)){
            LogUtils.w("KeyServerApiBase", "getService: serverURL is changed, need build");
            buildRetrofit();
        }
        return retrofit.create(serviceClass);
    }
}
