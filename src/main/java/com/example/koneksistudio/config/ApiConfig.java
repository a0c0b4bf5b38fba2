package com.example.koneksistudio.config;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;

/**
 * The one server setting: BASE_URL is the backend's address (it ends in /api_koneksi/). Every
 * Volley URL, uploads/ URL and the Retrofit ApiService are built on it.
 */
public class ApiConfig {
    public static String BASE_URL = "http://localhost:8080/api_koneksi/";

    private static ApiService apiService;
    private static String apiServiceBaseUrl;

    public static synchronized ApiService getApiService() {
        if (apiService == null || !BASE_URL.equals(apiServiceBaseUrl)) {
            // Callbacks run on the main thread, as Retrofit does on a device.
            Handler mainThread = new Handler(Looper.getMainLooper());
            apiService = new Retrofit.Builder().baseUrl(BASE_URL).callbackExecutor(mainThread::post)
                    .build().create(ApiService.class);
            apiServiceBaseUrl = BASE_URL;
        }
        return apiService;
    }
}
