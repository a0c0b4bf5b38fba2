package com.example.koneksistudio;

import android.app.Application;

import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

/**
 * Aplikasi Koneksi Studio. Menjalankan WorkManagerInitializer lewat androidx.startup, sama seperti
 * InitializationProvider di manifest. Di perangkat provider itu sudah jalan lebih dulu, jadi di
 * sini tidak terjadi apa-apa lagi; tanpa penggabungan manifest (Robolectric tidak menjalankan
 * provider) inilah yang menyalakan WorkManager untuk pengingat link foto.
 */
public class KoneksiApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppInitializer.getInstance(this).initializeComponent(WorkManagerInitializer.class);
    }
}
