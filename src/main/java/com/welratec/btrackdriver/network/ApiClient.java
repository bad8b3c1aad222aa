/*
 * Builds and caches one shared Retrofit instance for reaching the server, with the base URL taken
 * from stored preferences. getRetrofit reads the preferences on every call, but the cached
 * instance keeps the URL it was built with. A changed base URL therefore only reaches requests
 * after resetClient clears the cache and the next getRetrofit builds a new instance.
 */
package com.welratec.btrackdriver.network;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welratec.btrackdriver.extra.AppPreferences;
import com.welratec.btrackdriver.extra.PreferenceKeys;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    public static String baseUrl = "http://www.tracking.example/";
    public static Retrofit retrofit;
    private static Gson gson;

    public static Retrofit getRetrofit(Context context) {
        AppPreferences appPreferences = new AppPreferences(context);
        // A missing or empty stored URL leaves the static value as it is, which starts out as the
        // default.
        if (appPreferences.getString(PreferenceKeys.PREF_BASE_URL) != null && !appPreferences.getString(PreferenceKeys.PREF_BASE_URL).equals("")) {
            baseUrl = appPreferences.getString(PreferenceKeys.PREF_BASE_URL);
            String activationKey = appPreferences.getString(PreferenceKeys.PREF_ACTIVATION_KEY);
            // the test activation key always talks to the test server
            if (activationKey.equalsIgnoreCase("testvendor")) {
                baseUrl = "http://203.0.113.10:8080/GPS/";
            }
        }
        if (retrofit == null) {
            // The lenient Gson accepts slightly malformed JSON. It survives resetClient, which
            // clears only the Retrofit instance.
            if (gson == null) {
                gson = new GsonBuilder().setLenient().create();
            }
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

            httpClient.readTimeout(60, TimeUnit.MINUTES);
            httpClient.connectTimeout(60, TimeUnit.SECONDS);

            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory.create())
                    .client(httpClient.build())
                    .build();
        }
        return retrofit;
    }

    /**
     * Writes the default URL back to preferences as well as to the static field, so the next
     * getRetrofit does not pick up the old stored address again.
     */
    public static void resetClient(Context context) {
        AppPreferences appPreferences = new AppPreferences(context);
        appPreferences.putString(PreferenceKeys.PREF_BASE_URL, "http://www.tracking.example/");
        baseUrl = "http://www.tracking.example/";
        retrofit = null;
    }
}
