/*
 * Robolectric tests of the customer history tab and the order detail screen, built on the
 * navigation and booking helpers of CustomerTestBase. One test checks the seeded history rows and
 * status tabs, then the detail of a finished order: its external links and the expiry reminder
 * queued in WorkManager, which the test runs directly with TestWorkerBuilder. Another books a new
 * order, opens payment and cancels it. A third shows that a schedule change is accepted once and
 * refused from a second detail screen opened before it. Rows are compared as "package | status |
 * total" strings built by riwayat.
 */
package com.example.koneksistudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.TestWorkerBuilder;

import com.example.koneksistudio.worker.GdriveExpiryWorker;

import org.junit.Test;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.concurrent.Executors;

/** Customer order history with status tabs, and the detail's actions. */
public class CustomerHistoryTest extends CustomerTestBase {
    @Test
    public void riwayatPerStatusDanFotoSelesai() throws Exception {
        Activity main = signInCustomer();
        tab(main, R.id.nav_riwayat);
        // riwayat returns an empty list until the rows are laid out, so a size of three also means
        // the seeded orders are rendered.
        waitFor("riwayat", () -> riwayat(main).size() == 3);
        assertEquals(List.of("Art Box Couple | Pending | Rp269.000", "Thematic Classic | Sukses | Rp150.000",
                "Art Box Solo | Sukses | Rp155.000"), riwayat(main));
        click(main, R.id.tab_riwayat_pending);
        waitFor("tab pending", () -> riwayat(main).equals(List.of("Art Box Couple | Pending | Rp269.000")));
        click(main, R.id.tab_riwayat_rejected);
        // The rejected tab has no orders, so only the empty-state layout is checked.
        waitFor("tab dibatalkan kosong", () -> main.findViewById(R.id.layout_kosong_riwayat).isShown());
        click(main, R.id.tab_riwayat_verified);
        waitFor("tab sukses", () -> riwayat(main).size() == 2);

        // Pesanan selesai dengan link foto (diunggah H-2 pukul 15:00, berlaku 7 hari).
        Activity detail = bukaDetail(main, 1);
        String invoice = text(detail, R.id.tv_detail_no_invoice);
        assertEquals("Foto Selesai (Sudah di ACC)", text(detail, R.id.tv_detail_status_title));
        // Uploaded two days ago at 15:00 and valid for seven days, the link expires five days from
        // today at 15:00. At 10:00 that is 5 days 5 hours away, which reads "05". At 16:00 it is 4
        // days 23 hours away, which reads "04".
        assertTrue(text(detail, R.id.tv_timer_gdrive).matches("Kedaluwarsa dalam: 0[45] Hari .*"));
        click(detail, R.id.btn_buka_link_foto);
        assertEquals("https://drive.google.com/drive/folders/koneksi-studio-demo", shadowOf(detail).getNextStartedActivity().getDataString());
        click(detail, R.id.btn_hubungi_admin);
        String wa = shadowOf(detail).getNextStartedActivity().getDataString();
        // The WhatsApp link carries form-encoded text, so the name appears with "+" in place of
        // the space, next to the invoice number.
        assertTrue(wa, wa.startsWith("https://wa.me/6281234567890?text=") && wa.contains("Budi+Santoso") && wa.contains(invoice));

        // Pengingat sehari sebelum link kedaluwarsa, lewat WorkManager yang dinyalakan aplikasi.
        List<WorkInfo> kerja = WorkManager.getInstance(context()).getWorkInfosForUniqueWork("gdrive_expiry_" + invoice).get();
        // The unique work is named after the invoice, and its first entry is still waiting for its
        // delay.
        assertEquals(WorkInfo.State.ENQUEUED, kerja.get(0).getState());
        // The reminder is due one day before expiry, at today plus four days, 15:00 local time.
        // Now plus the initial delay must land within one minute of that, which allows for the
        // time that has passed since the work was queued.
        long pengingat = LocalDate.now().plusDays(4).atTime(15, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertTrue(Math.abs(System.currentTimeMillis() + kerja.get(0).getInitialDelayMillis() - pengingat) < 60_000);
        // The detail screen asked for notification permission. Granting it here lets the worker's
        // notification be recorded.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        var latar = Executors.newSingleThreadExecutor();
        // The stored input is read on a separate executor rather than the test thread. It is then
        // given to a worker built directly, so doWork runs at once instead of after the scheduled
        // delay.
        Data masukan = latar.submit(() -> WorkManagerImpl.getInstance(context()).getWorkDatabase().workSpecDao()
                .getWorkSpec(kerja.get(0).getId().toString()).input).get();
        assertEquals(ListenableWorker.Result.success(), TestWorkerBuilder.from(context(), GdriveExpiryWorker.class, latar)
                .setInputData(masukan).build().doWork());
        // The first posted notification must name the invoice in its text.
        Notification n = shadowOf(context().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).contains(invoice));
    }

    @Test
    public void bayarSekarangLaluBatalkan() throws Exception {
        Activity main = signInCustomer();
        // Books Grayscale Group for tomorrow at 09:00, paid through Bank BCA. Closing the payment
        // screen returns to main, so the history can show the new order.
        pesanSampaiBayar(main, "Grayscale Group", "09:00", "Bank BCA").finish();
        tab(main, R.id.nav_riwayat);
        // The three seeded orders plus the new one make four rows, and the new order is opened
        // from position 0.
        waitFor("riwayat", () -> riwayat(main).size() == 4);
        Activity detail = bukaDetail(main, 0);
        assertEquals("Menunggu Pembayaran", text(detail, R.id.tv_detail_status_title));
        // The countdown still reads 59 minutes, just after ordering.
        assertTrue(text(detail, R.id.tv_detail_status_desc).contains("dalam 59:"));
        click(detail, R.id.btn_aksi_pesanan);
        Activity bayar = startNext(detail);
        waitForText(bayar, "Rp 275.000");

        // On this unpaid order the button leads to a confirmation dialog, and confirming it
        // cancels the order.
        click(detail, R.id.btn_hubungi_admin);
        konfirmasi();
        waitForText(detail, "Pesanan berhasil dibatalkan!");
        waitForText(detail, "Jadwal telah dibatalkan.");
        // Three seconds of looper time pass, yet the description keeps the cancelled text instead
        // of being overwritten by a countdown tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // tidak ada hitung mundur lagi
        assertEquals("Waktu pembayaran telah habis. Jadwal telah dibatalkan.", text(detail, R.id.tv_detail_status_desc));
    }

    @Test
    public void rescheduleHanyaSekali() throws Exception {
        Activity main = signInCustomer();
        tab(main, R.id.nav_riwayat);
        waitFor("riwayat", () -> riwayat(main).size() == 3);
        Activity detail = bukaDetail(main, 0); // Art Box Couple, bukti sudah diunggah
        Activity basi = bukaDetail(main, 0);   // layar kedua yang masih memuat data lama
        click(detail, R.id.btn_aksi_pesanan);
        Activity ubah = startNext(detail);
        // Both reschedule forms are open before either one saves.
        click(basi, R.id.btn_aksi_pesanan);
        Activity ubahBasi = startNext(basi);

        assertEquals(BESOK.toString(), pilihTanggal(ubah, BESOK));
        pilihJam(ubah, "15:00");
        // A reschedule opens no further screen, so pesan returns null.
        assertNull(pesan(ubah));
        Activity baru = bukaDetail(main, 0);
        assertEquals(BESOK.toString(), text(baru, R.id.tv_detail_tanggal));
        assertEquals("15:00:00 WIB", text(baru, R.id.tv_detail_jam));
        // After one change, the action button shows this label and is disabled.
        assertEquals("Sudah Reschedule", text(baru, R.id.btn_aksi_pesanan));
        assertFalse(baru.findViewById(R.id.btn_aksi_pesanan).isEnabled());

        pilihTanggal(ubahBasi, BESOK.plusDays(1));
        pilihJam(ubahBasi, "10:00");
        click(ubahBasi, R.id.btn_lanjut_pembayaran);
        // The form opened before the first change still submits, and the save is refused, so the
        // one-change limit holds beyond the button state.
        waitForText(ubahBasi, "Jadwal hanya dapat diubah satu kali");
    }
}
