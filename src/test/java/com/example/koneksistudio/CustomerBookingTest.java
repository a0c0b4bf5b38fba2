/*
 * Robolectric tests of the customer's booking form and payment screen against the stub backend.
 * They cover picking a date and hour, extras, promo codes and the totals they produce, and the
 * promo requirement photo. They also cover transfer proof upload, saving the QRIS image, and
 * automatic cancellation when the payment deadline passes. CustomerTestBase helpers open the form,
 * pick values and place the order. Results are read back from the customer's history list and
 * order detail and, for promo photos, from the admin transaction detail opened directly with the
 * payment id from the payment screen's intent.
 */
package com.example.koneksistudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.example.koneksistudio.config.ApiConfig;
import com.example.koneksistudio.ui.admin.DetailTransaksiAdminActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;

import backend.StubServer;

/** Booking a package and paying for it, with the rules they rest on. */
public class CustomerBookingTest extends CustomerTestBase {
    @Test
    public void bookingDenganPromoBerfotoMasukRiwayat() throws Exception {
        Activity main = signInCustomer();
        Activity b = bukaBooking(main, "Thematic Classic");
        // pilihTanggal returns the date the form kept, so equality shows that tomorrow is
        // bookable.
        assertEquals(BESOK.toString(), pilihTanggal(b, BESOK));
        pilihJam(b, "10:30");
        pilihDropdown(b, R.id.dropdown_tambahan_orang, "2 Orang");
        click(b, R.id.rb_kostum_1);
        pilihDropdown(b, R.id.dropdown_metode_bayar, "Bank BCA");
        type(b, R.id.et_catatan_booking, "Bawa properti bunga");
        // An unknown code shows an error and leaves the total without a discount.
        type(b, R.id.et_kode_promo, "SALAH");
        click(b, R.id.btn_terapkan_promo);
        waitForText(b, "Kode promo tidak ditemukan");
        assertEquals("Rp 198.000", text(b, R.id.tv_total_tagihan)); // 150.000 + 2 x 19.000 + 10.000
        // PELAJAR takes 15% of the full 198.000, i.e. 29.700, leaving 168.300, and asks for a card
        // photo.
        type(b, R.id.et_kode_promo, "PELAJAR");
        click(b, R.id.btn_terapkan_promo);
        waitForText(b, "Unggah foto kartu pelajar");
        assertEquals("Rp 168.300", text(b, R.id.tv_total_tagihan)); // potongan 15%
        // The order is blocked until the requirement photo is uploaded.
        click(b, R.id.btn_lanjut_pembayaran);
        waitForText(b, "Anda diwajibkan mengupload foto syarat promo!");
        click(b, R.id.btn_upload_syarat);
        galeriMengembalikanFoto(b, "kartu_pelajar.png", true);

        Activity bayar = pesan(b);
        waitForText(bayar, "Rp 168.300");
        tab(main, R.id.nav_riwayat);
        // Four orders are expected: the three the test expects from the stub plus this one at the
        // top.
        waitFor("riwayat", () -> riwayat(main).size() == 4);
        // The history list writes amounts without a space after Rp, unlike the form.
        assertEquals("Thematic Classic | Pending | Rp168.300", riwayat(main).get(0));
        Activity detail = bukaDetail(main, 0);
        assertEquals(BESOK.toString(), text(detail, R.id.tv_detail_tanggal));
        assertEquals("10:30:00 WIB", text(detail, R.id.tv_detail_jam));
        assertEquals("Bawa properti bunga", text(detail, R.id.tv_detail_catatan));
        // A 29.700 discount shows the percentage applies to the total with extras, not just the
        // 150.000 package price.
        assertEquals("-Rp29.700", rp(text(detail, R.id.tv_detail_diskon)));

        // Foto syarat promo sampai di server: admin melihatnya.
        Activity admin = start(DetailTransaksiAdminActivity.class, new Intent()
                .putExtra("EXTRA_PEMBAYARAN_ID", bayar.getIntent().getStringExtra("EXTRA_PEMBAYARAN_ID")));
        // The promo section appearing on the admin detail shows that the photo reached the stub
        // with this order.
        waitFor("foto syarat promo", () -> admin.findViewById(R.id.layout_admin_detail_bukti_promo).isShown());
    }

    @Test
    public void fotoSyaratTanpaPathTetapTerkirim() throws Exception {
        Activity b = bukaBooking(signInCustomer(), "Thematic Classic");
        pilihTanggal(b, BESOK);
        pilihJam(b, "10:30");
        pilihDropdown(b, R.id.dropdown_metode_bayar, "Bank BCA");
        type(b, R.id.et_kode_promo, "PELAJAR");
        click(b, R.id.btn_terapkan_promo);
        waitForText(b, "Unggah foto kartu pelajar");
        click(b, R.id.btn_upload_syarat);
        // Same flow as above with the helper's last flag false; the promo photo must still reach
        // the admin detail.
        galeriMengembalikanFoto(b, "kartu_pelajar.png", false);
        Activity bayar = pesan(b);
        Activity admin = start(DetailTransaksiAdminActivity.class, new Intent()
                .putExtra("EXTRA_PEMBAYARAN_ID", bayar.getIntent().getStringExtra("EXTRA_PEMBAYARAN_ID")));
        waitFor("foto syarat promo", () -> admin.findViewById(R.id.layout_admin_detail_bukti_promo).isShown());
    }

    @Test
    public void promoPersenDariHargaDenganTambahanDibatasiMaksimum() throws Exception {
        Activity main = signInCustomer();
        Activity b = bukaBooking(main, "Thematic Classic");
        type(b, R.id.et_kode_promo, "DISKON10");
        click(b, R.id.btn_terapkan_promo);
        waitForText(b, "Promo berhasil dipakai");
        // 10% of 150.000 is 15.000.
        assertEquals("Rp 135.000", text(b, R.id.tv_total_tagihan)); // 150.000 - 10%
        pilihDropdown(b, R.id.dropdown_tambahan_orang, "10 Orang");
        click(b, R.id.rb_kostum_3);
        // 150.000 + 10 x 19.000 + 25.000 = 365.000; 10% = 36.500, dibatasi maksimum 30.000
        assertEquals("Rp 335.000", text(b, R.id.tv_total_tagihan));
        pilihTanggal(b, BESOK);
        pilihJam(b, "14:00");
        pilihDropdown(b, R.id.dropdown_metode_bayar, "QRIS");
        Activity bayar = pesan(b);
        waitForText(bayar, "Rp 335.000");
    }

    @Test
    public void tanggalTutupDanJamTerisiDitolak() throws Exception {
        Activity main = signInCustomer();
        Activity b = bukaBooking(main, "Grayscale Portrait");
        LocalDate tutup = LocalDate.now().plusDays(6); // jadwal tutup contoh
        // A closed date is refused, so the form keeps a date other than the one asked for.
        assertNotEquals(tutup.toString(), pilihTanggal(b, tutup));
        // Pesanan contoh Art Box Couple (45 menit) pada H+3 pukul 13:00 memakai 13:00 dan 13:30.
        LocalDate hari = LocalDate.now().plusDays(3);
        assertEquals(hari.toString(), pilihTanggal(b, hari));
        List<String> jam = pilihJam(b, "12:30");
        // The hours on either side of the booked slot stay free, while the two half hours it
        // covers are removed.
        assertTrue(jam.contains("12:30") && jam.contains("14:00"));
        assertFalse(jam.contains("13:00") || jam.contains("13:30"));
        pilihDropdown(b, R.id.dropdown_metode_bayar, "Bank BCA");

        // Form kedua memilih jam yang sama sebelum yang pertama dipesan.
        Activity kedua = bukaBooking(main, "Grayscale Portrait");
        pilihTanggal(kedua, hari);
        pilihJam(kedua, "12:30");
        pilihDropdown(kedua, R.id.dropdown_metode_bayar, "Bank BCA");
        // The first form takes 12:30 first, so the second form's order meets an hour already taken
        // on the server.
        pesan(b);
        click(kedua, R.id.btn_lanjut_pembayaran);
        waitForText(kedua, "Jam 12:30 sudah dipesan, silakan pilih jam lain");
        // After the refusal the second form's hour list no longer offers 12:30, so the list was
        // refreshed.
        assertFalse(pilihJam(kedua, null).contains("12:30"));
    }

    @Test
    public void bayarTransferDenganBuktiDanSimpanQris() throws Exception {
        Activity main = signInCustomer();
        Activity bayar = pesanSampaiBayar(main, "Art Box Solo", "09:30", "Bank BCA");
        assertEquals("Rp 175.000", text(bayar, R.id.tv_tagihan_akhir));
        assertEquals("Bank BCA a/n Koneksi Studio", text(bayar, R.id.tv_nama_bank));
        assertEquals("1234567890", text(bayar, R.id.tv_nomor_rekening));
        // The countdown starts at one hour; the pattern allows from 0 to 20 seconds to have
        // already passed.
        assertTrue(text(bayar, R.id.tv_countdown).matches("00:59:[45]\\d|01:00:00"));
        // Ten simulated minutes on the looper clock move the displayed countdown down by ten
        // minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertTrue(text(bayar, R.id.tv_countdown).matches("00:49:[45]\\d|00:50:00"));

        click(bayar, R.id.btn_konfirmasi_bayar);
        // A missing sender name is refused before anything is sent.
        waitForText(bayar, "Nama Pengirim wajib diisi!");
        type(bayar, R.id.et_nama_pengirim, "Budi Santoso");
        type(bayar, R.id.et_asal_bank, "BCA");
        click(bayar, R.id.card_upload_bukti);
        galeriMengembalikanFoto(bayar, "bukti_transfer.png", true);
        click(bayar, R.id.btn_konfirmasi_bayar);
        // The confirmation dialog must be accepted before the proof is sent and the screen closes.
        konfirmasi();
        waitFor("bukti terkirim", bayar::isFinishing);
        assertEquals("Bukti pembayaran berhasil dikirim, menunggu verifikasi admin", ShadowToast.getTextOfLatestToast());

        // QRIS: gambarnya diunduh dari uploads/ server dan disimpan ke galeri.
        Activity qris = pesanSampaiBayar(main, "Art Box Solo", "11:00", "QRIS");
        assertTrue(qris.findViewById(R.id.layout_qris).isShown());
        // The insert id counter is set so that the saved image lands at the URI registered next,
        // whose stream collects the written bytes.
        shadowOf(qris.getContentResolver()).setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream tersimpan = new ByteArrayOutputStream();
        shadowOf(qris.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), tersimpan);
        click(qris, R.id.btn_download_qris);
        waitForText(qris, "Berhasil disimpan ke Galeri!");
        // Non-empty bytes show that the image was downloaded and written, not only that the toast
        // appeared.
        assertTrue(tersimpan.size() > 0);
    }

    @Test
    public void hitungMundurHabisPesananBatalOtomatis() throws Exception {
        // The old value is kept so that finally can restore it for later tests.
        String lama = System.getProperty("koneksi.batasBayarDetik");
        System.setProperty("koneksi.batasBayarDetik", "5");
        try {
            // StubServer membaca batas bayar saat dibuat: server dibuat ulang dengan batas 5 detik.
            server.stop();
            // This replaces the stub from startServer; stopServer later stops the new one through
            // the same field.
            server = StubServer.start(0);
            ApiConfig.BASE_URL = "http://localhost:" + server.port() + "/api_koneksi/";
            Activity main = signInCustomer();
            Activity bayar = pesanSampaiBayar(main, "Grayscale Portrait", "15:00", "Bank BCA");
            // With a 5-second limit the countdown starts between 00:00:00 and 00:00:05.
            assertTrue(text(bayar, R.id.tv_countdown).matches("00:00:0[0-5]"));
            // The real sleep lets the server's wall-clock deadline pass. The looper advance that
            // follows lets the screen's own countdown reach zero.
            Thread.sleep(5500); // batas waktu di server lewat
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // hitung mundur di layar habis
            waitFor("batal otomatis", bayar::isFinishing);
            assertEquals("Waktu pembayaran habis. Pesanan dibatalkan otomatis.", ShadowToast.getTextOfLatestToast());
            assertEquals("00:00:00", text(bayar, R.id.tv_countdown));

            tab(main, R.id.nav_riwayat);
            click(main, R.id.tab_riwayat_rejected);
            waitFor("tab dibatalkan", () -> riwayat(main).size() == 1);
            // The cancelled order keeps its 125.000 price in the list.
            assertEquals("Grayscale Portrait | Dibatalkan | Rp125.000", riwayat(main).get(0));
            Activity detail = bukaDetail(main, 0);
            waitForText(detail, "Batas Waktu Pembayaran Habis");
            // Cancelling frees the hour the order held, so 15:00 is offered again.
            Activity lagi = bukaBooking(main, "Grayscale Portrait"); // jamnya bebas lagi
            pilihTanggal(lagi, BESOK);
            assertTrue(pilihJam(lagi, null).contains("15:00"));
        } finally {
            // A missing earlier value is cleared rather than set, because System.setProperty
            // rejects null.
            if (lama == null) System.clearProperty("koneksi.batasBayarDetik");
            else System.setProperty("koneksi.batasBayarDetik", lama);
        }
    }
}
