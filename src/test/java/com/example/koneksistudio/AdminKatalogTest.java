/*
 * Robolectric tests that drive the admin catalog screens end to end against the test server: the
 * package list and form, archiving a package as seen by a customer, and the promo list and form.
 * Each test signs in as admin and opens a Kelola menu entry. It then alternates between a list
 * activity and the form that list launches, saving through the form and returning to the list to
 * check the reloaded rows. Waiting, typing and clicking come from AdminTestBase; the private
 * helpers here only bundle the repeated open and save steps.
 */
package com.example.koneksistudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.example.koneksistudio.config.ApiConfig;
import com.example.koneksistudio.model.PaketModel;
import com.example.koneksistudio.ui.admin.FormPaketActivity;
import com.example.koneksistudio.ui.admin.FormPromoActivity;
import com.example.koneksistudio.ui.admin.MainActivityAdmin;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.time.LocalDate;

/** Admin: kelola paket dan kelola promo, dari menu Kelola Studio. */
public class AdminKatalogTest extends AdminTestBase {

    /** Admin, tab Kelola, lalu tombol menunya. */
    private <T extends Activity> ActivityController<T> menuKelola(int tombol) {
        // Signs in, switches the bottom navigation to the Kelola tab and taps the requested
        // button. The activity that button starts is returned as a controller so the test can
        // bring it back to the front later.
        MainActivityAdmin a = signInAdmin();
        tab(a, R.id.bottom_nav_admin, R.id.nav_kelola);
        click(a, tombol);
        return buka(a);
    }

    /**
     * Taps save, waits for the form to show the message and close, then returns to the list so its
     * reload can be observed. Used after both add and edit.
     */
    private void simpan(Activity form, int tombol, String pesan, ActivityController<?> daftar) {
        click(form, tombol);
        tungguTutup(form, pesan);
        kembaliKe(daftar);
    }

    @Test
    public void paketCariTambahDanUbahDenganFoto() throws Exception {
        ActivityController<Activity> kelola = menuKelola(R.id.btn_kelola_paket);
        Activity k = kelola.get();
        // Six seeded packages are expected before any search. The returned list is reused for row
        // lookups further down.
        RecyclerView rv = daftar(k, R.id.rv_admin_daftar_paket, 6);
        // Typing art box narrows the six rows to two, and clearing the field restores them all.
        type(k, R.id.et_search_paket, "art box");
        daftar(k, R.id.rv_admin_daftar_paket, 2);
        type(k, R.id.et_search_paket, "");

        click(k, R.id.btn_tambah_paket);
        FormPaketActivity f = this.<FormPaketActivity>buka(k).get();
        type(f, R.id.et_form_paket_nama, "Family Outdoor");
        ((Spinner) f.findViewById(R.id.spinner_form_paket_kategori)).setSelection(2);
        // Spinner index 2 is the category read back as Grayscale at the end of the test.
        type(f, R.id.et_form_paket_harga, "350000");
        type(f, R.id.et_form_paket_durasi, "50");
        // A duration of 50 is rejected with a message and an error on the field, while 60 is
        // accepted below.
        click(f, R.id.btn_form_paket_simpan);
        waitForText(f, "Perbaiki kolom durasi terlebih dahulu");
        assertNotNull(((EditText) f.findViewById(R.id.et_form_paket_durasi)).getError());
        type(f, R.id.et_form_paket_durasi, "60");
        simpan(f, R.id.btn_form_paket_simpan, "Paket berhasil ditambahkan", kelola);
        // The new package is appended, so it becomes the seventh row, at index 6.
        daftar(k, R.id.rv_admin_daftar_paket, 7);
        assertEquals("Family Outdoor", teks(baris(rv, 6), R.id.tv_item_paket_nama));

        // Ubah harga dan foto (galeri mengembalikan gambar; form mengirim base64).
        klikBaris(rv, 6, R.id.card_btn_paket_edit);
        FormPaketActivity e = this.<FormPaketActivity>buka(k).get();
        assertEquals("Edit Paket", teks(e, R.id.tv_judul_form_paket));
        click(e, R.id.btn_upload_thumbnail);
        // The form launched the image picker for a result. Its intent is captured so a reply can
        // be delivered to it.
        ShadowActivity.IntentForResult pick = shadowOf(e).getNextStartedActivityForResult();
        // Real PNG bytes are fetched from the test server so the form gets an image it can decode
        // and encode.
        byte[] png = new URL(ApiConfig.BASE_URL + "uploads/bukti/bukti_demo.png").openStream().readAllBytes();
        Uri foto = Uri.parse("content://media/41");
        // A supplier is registered rather than one stream, so each read of the content URI gets a
        // fresh stream over the same bytes.
        shadowOf(context().getContentResolver()).registerInputStreamSupplier(foto, () -> new ByteArrayInputStream(png));
        shadowOf(e).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(foto));
        type(e, R.id.et_form_paket_harga, "325000");
        simpan(e, R.id.btn_form_paket_simpan, "Paket berhasil diperbarui", kelola);
        // Prices use a dot as the thousands separator, so 325000 shows as Rp 325.000.
        waitFor("edited row", () -> teks(baris(rv, 6), R.id.tv_item_paket_harga).equals("Rp 325.000"));
        klikBaris(rv, 6, R.id.card_btn_paket_edit);
        // Tapping edit starts the form with the package as a serializable extra. The saved values
        // are therefore read from that intent rather than from the form.
        PaketModel tersimpan = (PaketModel) shadowOf(k).getNextStartedActivity().getSerializableExtra("PAKET_DATA");
        // The stored thumbnail name must start with paket_7_, showing the uploaded photo was kept.
        // The category chosen at creation is unchanged by the edit.
        assertTrue(tersimpan.getThumbnail().startsWith("paket_7_"));
        assertEquals("Grayscale", tersimpan.getKategori());
    }

    @Test
    public void arsipPaketKeluarDariDaftarPelanggan() {
        Activity k = this.<Activity>menuKelola(R.id.btn_kelola_paket).get();
        RecyclerView rv = daftar(k, R.id.rv_admin_daftar_paket, 6);
        // The first row is the package archived below.
        assertEquals("Thematic Classic", teks(baris(rv, 0), R.id.tv_item_paket_nama));
        // The delete button archives the package. After confirming, the row stays with its status
        // reading Nonaktif, and the admin list still has six rows.
        klikBaris(rv, 0, R.id.card_btn_paket_hapus);
        konfirmasi();
        waitFor("archived row", () -> teks(baris(rv, 0), R.id.tv_item_paket_status).equals("Nonaktif"));
        daftar(k, R.id.rv_admin_daftar_paket, 6); // admin tetap melihatnya

        // After logging out, a customer must not see the archived package. Five packages remain
        // overall, and the thematic tab shows one other package.
        keluar();
        Activity c = signInCustomer();
        tab(c, R.id.bottom_nav_customer, R.id.nav_paket);
        ViewPager2 vp = c.findViewById(R.id.viewpager_paket);
        waitFor("customer packages", () -> vp.getAdapter() != null && vp.getAdapter().getItemCount() == 5);
        click(c, R.id.tab_kat_thematic);
        waitFor("thematic packages", () -> vp.getAdapter().getItemCount() == 1);
        waitForText(c, "Thematic Family");
        assertFalse(hasText(c.getWindow().getDecorView(), "Thematic Classic"));
    }

    /**
     * Clicks the icon's parent view rather than the icon itself, then idles so the resulting
     * activity or dialog is ready.
     */
    private void klikIkon(RecyclerView rv, int i, int ikon) {
        ((View) baris(rv, i).findViewById(ikon).getParent()).performClick();
        idle();
    }

    @Test
    public void promoCariTambahUbahDanHapus() {
        ActivityController<Activity> kelola = menuKelola(R.id.btn_kelola_promo);
        Activity k = kelola.get();
        // There are three seeded promos. The search matches both the promo name and its code,
        // since each of the two lookups below leaves one row.
        RecyclerView rv = daftar(k, R.id.rv_admin_daftar_promo, 3);
        type(k, R.id.et_search_promo, "pelajar"); // nama
        daftar(k, R.id.rv_admin_daftar_promo, 1);
        type(k, R.id.et_search_promo, "hemat20k"); // kode
        daftar(k, R.id.rv_admin_daftar_promo, 1);
        type(k, R.id.et_search_promo, "");

        click(k, R.id.btn_tambah_promo);
        FormPromoActivity f = this.<FormPromoActivity>buka(k).get();
        type(f, R.id.et_form_promo_nama, "Promo Akhir Pekan");
        type(f, R.id.et_form_promo_kode, "WEEKEND25");
        type(f, R.id.et_form_promo_nilai, "25000");
        type(f, R.id.et_form_promo_kuota, "10");
        click(f, R.id.btn_form_promo_simpan); // tanggal belum dipilih
        // Without both dates the form refuses to save and shows the required-fields message.
        waitForText(f, "Tanda (*) wajib diisi!");
        // Start today and end fourteen days later, so the promo is current.
        pilihTanggal(f, R.id.tv_form_promo_tgl_mulai, LocalDate.now());
        pilihTanggal(f, R.id.tv_form_promo_tgl_selesai, LocalDate.now().plusDays(14));
        simpan(f, R.id.btn_form_promo_simpan, "Promo berhasil ditambahkan", kelola);
        daftar(k, R.id.rv_admin_daftar_promo, 4);
        // The new promo is the fourth row, and a nominal value of 25000 is listed as Rp 25.000.
        assertEquals("WEEKEND25", teks(baris(rv, 3), R.id.tv_item_promo_kode));
        assertEquals("Rp 25.000", teks(baris(rv, 3), R.id.tv_item_promo_potongan));

        // Promo rows use the btn_item_paket_edit and btn_item_paket_hapus ids for their icons.
        klikIkon(rv, 3, R.id.btn_item_paket_edit);
        FormPromoActivity e = this.<FormPromoActivity>buka(k).get();
        // The edit form shows the stored value already formatted as 25.000 and accepts plain
        // digits in its place.
        assertEquals("25.000", ((EditText) e.findViewById(R.id.et_form_promo_nilai)).getText().toString());
        type(e, R.id.et_form_promo_nilai, "30000");
        simpan(e, R.id.btn_form_promo_simpan, "Promo berhasil diperbarui", kelola);
        waitFor("edited promo", () -> teks(baris(rv, 3), R.id.tv_item_promo_potongan).equals("Rp 30.000"));

        // Persen berpecahan disimpan apa adanya.
        klikIkon(rv, 3, R.id.btn_item_paket_edit);
        FormPromoActivity persen = this.<FormPromoActivity>buka(k).get();
        // Selecting the percent option changes how the list renders the value: 12.5 is shown with
        // a percent sign and no Rp prefix.
        click(persen, R.id.rb_persen);
        type(persen, R.id.et_form_promo_nilai, "12.5");
        simpan(persen, R.id.btn_form_promo_simpan, "Promo berhasil diperbarui", kelola);
        waitFor("percent promo", () -> teks(baris(rv, 3), R.id.tv_item_promo_potongan).equals("12.5%"));

        // Deleting after confirmation brings the list back to the three seeded promos.
        klikIkon(rv, 3, R.id.btn_item_paket_hapus);
        konfirmasi();
        daftar(k, R.id.rv_admin_daftar_promo, 3);
    }
}
