/*
 * Robolectric tests of the admin home figures, the transaction list with its tabs, search and
 * counters, and accepting or rejecting a payment on the detail screen. Results are also checked
 * from the customer's order history. The tests expect three transactions from the stub, the newest
 * one awaiting verification. A validation goes through detailBarisPertama, which opens the detail
 * from row 0's check button, and then validasi, which confirms, waits for the detail to close and
 * restarts the main screen through its controller so the list reloads. riwayatPelanggan then
 * clears the admin session and signs in as the customer to confirm that the order status changed
 * as well.
 */
package com.example.koneksistudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.koneksistudio.ui.admin.DetailTransaksiAdminActivity;
import com.example.koneksistudio.ui.admin.MainActivityAdmin;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Admin: beranda, transaksi dan validasinya. */
public class AdminTransaksiTest extends AdminTestBase {

    @Test
    public void berandaAngkaHariIniDanTautannya() {
        MainActivityAdmin a = signInAdmin();
        // Data contoh: satu bukti menunggu; satu sesi lunas hari ini (Rp 150.000), fotonya belum dikirim.
        waitFor("figures", () -> teks(a, R.id.tv_beranda_pesanan).equals("1"));
        // The test expects one proof awaiting checking, one paid session today worth 150.000, and
        // one session whose photos are not yet sent.
        assertTrue(teks(a, R.id.tv_beranda_pendapatan).contains("150.000"));
        assertEquals("1", teks(a, R.id.tv_beranda_sesi));
        assertEquals("1", teks(a, R.id.tv_beranda_tertunda));
        waitFor("unread dot", () -> a.findViewById(R.id.dot_notif).getVisibility() == View.VISIBLE);

        // startNext opens the activity started most recently, so each started screen is opened
        // before the next button is clicked.
        click(a, R.id.btn_beranda_sesi_mendatang);
        daftar(startNext(a), R.id.rv_sesi_mendatang, 2);
        click(a, R.id.btn_beranda_aktivitas);
        Activity aktivitas = startNext(a);
        // Three activity entries are expected, one of them the awaiting-validation event.
        daftar(aktivitas, R.id.rv_aktivitas_studio, 3);
        waitForText(aktivitas, "menunggu validasi");
        click(a, R.id.btn_notifikasi);
        waitForText(startNext(a), "Bukti Pembayaran Baru");
    }

    /** Tab Transaksi (terbaru dulu: baris 0 menunggu verifikasi). */
    private RecyclerView bukaTransaksi(MainActivityAdmin a) {
        tab(a, R.id.bottom_nav_admin, R.id.nav_transaksi);
        // The wait for all three rows makes row 0 the newest transaction, the one awaiting
        // verification.
        return daftar(a, R.id.rv_admin_daftar_transaksi, 3);
    }

    /** Total, lunas, menunggu dan batal di atas daftar transaksi. */
    private static String hitungan(Activity a) {
        // The seed state reads "3 2 1 0": three in total, two paid, one waiting and none
        // cancelled.
        return hitungan(a, R.id.tv_stat_total_data, R.id.tv_stat_lunas, R.id.tv_stat_menunggu, R.id.tv_stat_batal);
    }

    private DetailTransaksiAdminActivity detailBarisPertama(Activity a, RecyclerView rv) {
        klikBaris(rv, 0, R.id.btn_item_admin_cek);
        // buka keeps the controller. The wait for the waiting status ensures the detail has loaded
        // before its buttons are used.
        DetailTransaksiAdminActivity d = this.<DetailTransaksiAdminActivity>buka(a).get();
        waitForText(d, "Menunggu Verifikasi");
        return d;
    }

    /** Terima atau tolak, konfirmasi, lalu kembali ke daftar yang dimuat ulang. */
    private void validasi(DetailTransaksiAdminActivity d, int tombol, ActivityController<MainActivityAdmin> main) {
        // The order matters: the confirm dialog must exist before konfirmasi taps it, and the
        // detail must finish before kembaliKe resumes the main screen, which is what reloads the
        // list.
        click(d, tombol);
        konfirmasi();
        tungguTutup(d, "Status diperbarui");
        kembaliKe(main);
    }

    /** Riwayat Budi pada tab itu: pesanan terbarunya (Art Box Couple) dengan lencana statusnya. */
    private void riwayatPelanggan(int tab, int jumlah, String status) {
        // The admin session is cleared so the next sign-in starts as the customer.
        keluar();
        Activity c = signInCustomer();
        tab(c, R.id.bottom_nav_customer, R.id.nav_riwayat);
        // All three orders are awaited before the tab click, so the count after the click reflects
        // the filter and not a list still loading.
        daftar(c, R.id.rv_riwayat_pesanan, 3);
        click(c, tab);
        RecyclerView rv = daftar(c, R.id.rv_riwayat_pesanan, jumlah);
        waitFor("customer's status", () -> teks(baris(rv, 0), R.id.tv_item_nama_paket).equals("Art Box Couple")
                && teks(baris(rv, 0), R.id.tv_item_status).equals(status));
    }

    @Test
    public void transaksiTabCariHitunganDetailDanTerima() {
        ActivityController<MainActivityAdmin> main = masukAdmin();
        MainActivityAdmin a = main.get();
        RecyclerView rv = bukaTransaksi(a);
        String invoice = teks(baris(rv, 0), R.id.tv_item_admin_invoice);
        assertEquals("3 2 1 0", hitungan(a));
        click(a, R.id.tab_admin_transaksi_lunas);
        daftar(a, R.id.rv_admin_daftar_transaksi, 2);
        click(a, R.id.tab_admin_transaksi_pending);
        daftar(a, R.id.rv_admin_daftar_transaksi, 1);
        click(a, R.id.tab_admin_transaksi_semua);
        // A lowercased invoice still matches exactly one row, so the search ignores case.
        type(a, R.id.et_admin_search_transaksi, invoice.toLowerCase());
        daftar(a, R.id.rv_admin_daftar_transaksi, 1);
        type(a, R.id.et_admin_search_transaksi, "BUDI"); // nama
        daftar(a, R.id.rv_admin_daftar_transaksi, 3);
        // The search is cleared so row 0 is again the newest transaction when the detail opens.
        type(a, R.id.et_admin_search_transaksi, "");

        DetailTransaksiAdminActivity d = detailBarisPertama(a, rv);
        assertEquals(invoice, teks(d, R.id.tv_admin_detail_invoice));
        ImageView bukti = d.findViewById(R.id.img_admin_detail_bukti_bayar);
        // Bukti dari BASE_URL + uploads/bukti/ (ikon placeholder/error hanya 32 px).
        waitFor("proof image", () -> bukti.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) bukti.getDrawable()).getBitmap().getWidth() > 100);
        // Tapping the proof opens a zoom dialog; tapping its image closes it.
        bukti.performClick();
        Dialog zoom = ShadowDialog.getLatestDialog();
        zoom.findViewById(R.id.img_full).performClick();
        assertFalse(zoom.isShowing());
        // The contact button starts a view intent whose link carries the phone number and a
        // greeting with the customer's name, with spaces encoded as +.
        click(d, R.id.btn_admin_hubungi_wa);
        Intent wa = shadowOf(d).getNextStartedActivity();
        assertTrue(wa.getDataString().startsWith("https://api.whatsapp.com/send?phone=6281311112222"
                + "&text=Halo+Budi+Santoso"));

        validasi(d, R.id.btn_admin_terima_bayar, main);
        // Accepting moves the waiting payment to paid, so "3 2 1 0" becomes "3 3 0 0".
        waitFor("counters after accept", () -> hitungan(a).equals("3 3 0 0"));
        // Pesanan pelanggan ikut lunas (reservasi_st), bukan hanya pembayarannya (validasi_st).
        riwayatPelanggan(R.id.tab_riwayat_verified, 3, "Sukses");
    }

    @Test
    public void tolakMengubahKeduaStatus() {
        ActivityController<MainActivityAdmin> main = masukAdmin();
        MainActivityAdmin a = main.get();
        RecyclerView rv = bukaTransaksi(a);
        validasi(detailBarisPertama(a, rv), R.id.btn_admin_tolak_bayar, main);
        // Rejecting moves the waiting payment to cancelled, so "3 2 1 0" becomes "3 2 0 1".
        waitFor("counters after reject", () -> hitungan(a).equals("3 2 0 1"));
        click(a, R.id.tab_admin_transaksi_batal);
        daftar(a, R.id.rv_admin_daftar_transaksi, 1);
        // The customer's rejected tab holds only that order, marked as cancelled.
        riwayatPelanggan(R.id.tab_riwayat_rejected, 1, "Dibatalkan");
    }
}
