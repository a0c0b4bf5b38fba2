/*
 * End-to-end Robolectric tests of the admin screens for the daily session queue and for photo
 * distribution, run against the stub backend that AppTestBase starts for each test. Each test
 * signs in through tabAdmin and switches the bottom tab. It then waits on list sizes and on the
 * space-joined counter strings from antrean and distribusi, because replies arrive on other
 * threads. Setup that the screens do not cover goes straight to the stub through kirim. Timed
 * behaviour is driven by editing the stored end time in SharedPreferences and by advancing the
 * main looper clock with lewati.
 */
package com.example.koneksistudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.koneksistudio.ui.admin.MainActivityAdmin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

/** Admin: antrean per tanggal dan distribusi foto. */
public class AdminStudioTest extends AdminTestBase {

    /**
     * Joins the three queue counters into one string such as "2 0 0", so waitFor can compare the
     * whole state in one step.
     */
    private static String antrean(Activity a) { // menunggu, proses, selesai
        return hitungan(a, R.id.tv_stat_antrean_menunggu, R.id.tv_stat_antrean_proses, R.id.tv_stat_antrean_selesai);
    }

    /**
     * Here "2 1 1" reads as two in total, one not yet sent and one sent.
     */
    private static String distribusi(Activity a) { // total, belum, terkirim
        return hitungan(a, R.id.tv_stat_dist_total, R.id.tv_stat_dist_belum, R.id.tv_stat_dist_terkirim);
    }

    /**
     * Each call signs in again through LoginActivity, so the returned screen is always fresh. The
     * tab switch is idled before returning so the tab's first load has already begun.
     */
    private MainActivityAdmin tabAdmin(int nav) {
        MainActivityAdmin a = signInAdmin();
        tab(a, R.id.bottom_nav_admin, nav);
        return a;
    }

    @Test
    public void antreanTanggalMulaiDanSelesaiSesi() throws Exception {
        // Persiapan: sesi hari ini dan pesanan terbaru (lalu diterima) pindah ke besok 09:00 dan 10:00.
        JSONArray t = new JSONObject(kirim("admin/list_transaksi.php")).getJSONArray("data");
        // Row 0 is taken as the newest transaction and becomes the session that is accepted,
        // started and finished. Row 1 is only moved out of today.
        String id = t.getJSONObject(0).getString("reservasi_id"), besok = LocalDate.now().plusDays(1).toString();
        // Putting the other order at 09:00 and id at 10:00 tomorrow leaves today's queue empty and
        // places id at row 1 of tomorrow's list, which the invoice check below relies on.
        kirim("reservasi/reschedule_reservasi.php", "reservasi_id", t.getJSONObject(1).getString("reservasi_id"),
                "booking_tgl", besok, "booking_jam", "09:00:00");
        kirim("reservasi/reschedule_reservasi.php", "reservasi_id", id, "booking_tgl", besok, "booking_jam", "10:00:00");
        // The assertion stops the test here if the stub refuses the acceptance, instead of failing
        // later on the counters.
        assertTrue(kirim("admin/validasi_pembayaran.php", "reservasi_id", id, "action", "terima").contains("sukses"));

        MainActivityAdmin a = tabAdmin(R.id.nav_antrean);
        // Today's empty layout must appear before the date changes, which shows both sessions have
        // left today.
        waitFor("empty today", () -> a.findViewById(R.id.layout_kosong_antrean).getVisibility() == View.VISIBLE);
        pilihTanggal(a, R.id.btn_admin_pilih_tanggal_antrean, LocalDate.now().plusDays(1));
        RecyclerView rv = daftar(a, R.id.rv_admin_daftar_antrean, 2);
        // Both sessions tomorrow count as waiting before anything starts.
        waitFor("counters", () -> antrean(a).equals("2 0 0"));
        assertEquals(id, teks(baris(rv, 1), R.id.tv_item_antrean_invoice));

        // This button starts the session; afterwards it is disabled and shows the remaining time.
        klikBaris(rv, 1, R.id.btn_item_antrean_selesai);
        waitFor("started", () -> antrean(a).equals("1 1 0"));
        TextView tombol = baris(rv, 1).findViewById(R.id.btn_item_antrean_selesai);
        // Accepting 44 as well as 45 allows for a second passing between the start and the check.
        assertTrue(tombol.getText().toString().matches("4[45]:\\d\\d")); // 45 menit
        assertFalse(tombol.isEnabled());

        // 45 menit berlalu (waktu akhir tersimpan dimajukan): sesi selesai sendiri.
        android.content.SharedPreferences timer = context().getSharedPreferences("TimerSesi", Context.MODE_PRIVATE);
        // Subtracting 45 minutes plus one second (2,701,000 ms) from the stored end time puts it
        // in the past, so the next tick sees the session as over. commit() writes the value before
        // the looper advances.
        timer.edit().putLong("END_TIME_" + id, timer.getLong("END_TIME_" + id, 0) - 45 * 60 * 1000L - 1000).commit();
        // One simulated second lets the per-second timer read the edited end time.
        lewati(1000);
        waitFor("finished", () -> antrean(a).equals("1 0 1"));
        assertEquals("Selesai", teks(baris(rv, 1), R.id.tv_item_antrean_status));

        // Aturan: sesi selesai tercatat di aktivitas studio dan keluar dari sesi mendatang.
        Activity log = start(com.example.koneksistudio.ui.admin.AktivitasStudioActivity.class, null);
        waitForText(log, "Sesi foto " + id + " dimulai");
        waitForText(log, "Sesi foto " + id + " selesai");
        Activity mendatang = start(com.example.koneksistudio.ui.admin.SesiMendatangAdminActivity.class, null);
        daftar(mendatang, R.id.rv_sesi_mendatang, 1);
        // hasText counts only shown TextViews. So the finished session must be absent from the
        // visible list, while the other upcoming session still fills the single row.
        assertFalse(hasText(mendatang.getWindow().getDecorView(), id));
    }

    @Test
    public void distribusiTabCariDanKirimLink() {
        MainActivityAdmin a = tabAdmin(R.id.nav_distribusi);
        // Tab awal "Belum Dikirim"; satu lagi sudah terkirim.
        RecyclerView rv = daftar(a, R.id.rv_admin_daftar_distribusi, 1);
        // The test expects two sessions, one already sent; the opening tab lists only the unsent
        // one.
        assertEquals("2 1 1", distribusi(a));
        click(a, R.id.tab_dist_semua);
        daftar(a, R.id.rv_admin_daftar_distribusi, 2);
        // An uppercase query still keeps both rows on the all tab.
        type(a, R.id.et_admin_search_distribusi, "BUDI");
        daftar(a, R.id.rv_admin_daftar_distribusi, 2);
        // The search is cleared before switching back so the unsent tab is not filtered.
        type(a, R.id.et_admin_search_distribusi, "");
        click(a, R.id.tab_dist_belum);
        daftar(a, R.id.rv_admin_daftar_distribusi, 1);

        klikBaris(rv, 0, R.id.btn_item_dist_input_link);
        Dialog sheet = ShadowDialog.getLatestDialog();
        EditText link = sheet.findViewById(R.id.etLinkGdrive);
        link.setText("drive.google.com/drive/folders/sesi-hari-ini");
        sheet.findViewById(R.id.btnKirimLink).performClick();
        idle();
        assertEquals("Link tidak valid! Harus diawali dengan http:// atau https://", ShadowToast.getTextOfLatestToast());
        assertTrue(sheet.isShowing());

        link.setText("https://drive.google.com/drive/folders/sesi-hari-ini");
        sheet.findViewById(R.id.btnKirimLink).performClick();
        // With a valid link the sheet closes and the counters go from "2 1 1" to "2 0 2".
        waitFor("sent", () -> !sheet.isShowing() && distribusi(a).equals("2 0 2"));
        daftar(a, R.id.rv_admin_daftar_distribusi, 0);
        click(a, R.id.tab_dist_sudah);
        daftar(a, R.id.rv_admin_daftar_distribusi, 2);

        // Hitung mundur baris yang terkirim berhenti saat daftar ditutup.
        TextView hitung = baris(rv, 0).findViewById(R.id.tv_item_dist_countdown);
        lewati(1000);
        String terakhir = hitung.getText().toString();
        // Leaving the distribution tab must stop the timer: after two more simulated seconds the
        // text is unchanged.
        tab(a, R.id.bottom_nav_admin, R.id.nav_beranda);
        lewati(2000);
        assertEquals(terakhir, hitung.getText().toString());
    }
}
