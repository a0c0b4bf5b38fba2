package com.example.koneksistudio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.koneksistudio.config.ApiConfig;
import com.example.koneksistudio.ui.admin.MainActivityAdmin;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;

/** Langkah bersama tes admin. */
abstract class AdminTestBase extends AppTestBase {

    /** Seperti signInAdmin(), tetapi menyimpan controller layar utama. */
    protected ActivityController<MainActivityAdmin> masukAdmin() {
        return signInController("admin@koneksistudio.com", "Admin123");
    }

    /** Seperti startNext(), tetapi menyimpan controllernya. */
    protected <T extends Activity> ActivityController<T> buka(Activity from) {
        ActivityController<T> next = startNextController(from);
        assertNotNull("no activity started", next);
        return next;
    }

    /** Layar ini tertutup lalu tampil lagi (layar di atasnya selesai). */
    protected void kembaliKe(ActivityController<?> c) {
        c.pause().stop().restart().resume();
        idle();
    }

    protected static String teks(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    protected static String teks(Activity a, int id) {
        return teks(a.getWindow().getDecorView(), id);
    }

    protected void tab(Activity a, int nav, int item) {
        ((BottomNavigationView) a.findViewById(nav)).setSelectedItemId(item);
        idle();
    }

    /** Penghitung di atas daftar, dipisah spasi. */
    protected static String hitungan(Activity a, int... ids) {
        StringBuilder b = new StringBuilder();
        for (int id : ids) b.append(b.length() > 0 ? " " : "").append(teks(a, id));
        return b.toString();
    }

    protected void keluar() {
        context().getSharedPreferences("KoneksiSession", Context.MODE_PRIVATE).edit().clear().commit();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Memajukan jam looper utama (finish() tertunda, timer per detik). */
    protected void lewati(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Pesan sukses lalu layar menutup sendiri; Glide bisa memajukan jam, pesannya bisa sudah hilang. */
    protected void tungguTutup(Activity a, String pesan) {
        waitFor(pesan, () -> a.isFinishing() || hasText(a.getWindow().getDecorView(), pesan));
        lewati(1500);
        assertTrue(a.isFinishing());
    }

    protected RecyclerView daftar(Activity a, int id, int jumlah) {
        RecyclerView rv = a.findViewById(id);
        waitFor(jumlah + " rows", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == jumlah);
        return rv;
    }

    /** Baris ke-i (digulir dan ditata dulu). */
    protected View baris(RecyclerView rv, int i) {
        rv.scrollToPosition(i);
        idle();
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
        assertNotNull("row " + i, h);
        return h.itemView;
    }

    protected void klikBaris(RecyclerView rv, int i, int id) {
        baris(rv, i).findViewById(id).performClick();
        idle();
    }

    /** Memilih tanggal lewat DatePickerDialog yang dibuka oleh tampilan id. */
    protected void pilihTanggal(Activity f, int id, LocalDate t) {
        click(f, id);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(t.getYear(), t.getMonthValue() - 1, t.getDayOfMonth());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Menekan tombol konfirmasi DialogHelper yang terakhir tampil. */
    protected void konfirmasi() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_delete).performClick();
        idle();
    }

    /** Persiapan data langsung ke stub (bukan langkah yang diuji); parameter lewat query string. */
    protected String kirim(String path, String... kv) throws Exception {
        StringBuilder q = new StringBuilder("?");
        for (int i = 0; i < kv.length; i += 2) q.append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8")).append('&');
        return new String(new URL(ApiConfig.BASE_URL + path + q).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
