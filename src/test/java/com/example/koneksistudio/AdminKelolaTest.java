/*
 * Robolectric tests for the admin Kelola menu entries that manage payment methods, closed dates
 * and customers, plus logging out. bukaMenu signs in, selects the Kelola tab and starts the tapped
 * entry's activity. It also keeps the main admin activity in a field for the logout test. Each
 * management test waits for the seeded rows, filters with the search box, and adds or edits
 * through a form that closes itself after a success message. It then calls kembaliKe so the list
 * reloads before its rows are counted again.
 */
package com.example.koneksistudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.example.koneksistudio.ui.admin.DataPelangganActivity;
import com.example.koneksistudio.ui.admin.FormJadwalLiburActivity;
import com.example.koneksistudio.ui.admin.FormMetodeActivity;
import com.example.koneksistudio.ui.admin.KelolaJadwalTutupActivity;
import com.example.koneksistudio.ui.admin.KelolaMetodeActivity;
import com.example.koneksistudio.ui.auth.LoginActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.time.LocalDate;

/** Admin, from the Kelola tab: payment methods, closed dates, customers, log out. */
public class AdminKelolaTest extends AppTestBase {

    /**
     * Set by each bukaMenu call. Only the logout test reads it, to check the login intent it
     * started and that it finished.
     */
    private Activity main;

    /** Signs in as admin, opens the Kelola tab and taps one of its menu entries. */
    private <T extends Activity> T bukaMenu(int tombol) {
        main = signInAdmin();
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav_admin)).setSelectedItemId(R.id.nav_kelola);
        // The test waits because the menu button may not be in the view tree right after the tab
        // is selected.
        waitFor("menu kelola", () -> main.findViewById(tombol) != null);
        click(main, tombol);
        // Returns whatever activity the click started, cast to the caller's type.
        return startNext(main);
    }

    private static RecyclerView daftar(Activity a, int id) {
        return a.findViewById(id);
    }

    private static int jumlah(Activity a, int id) {
        RecyclerView rv = daftar(a, id);
        // Returns -1 while no adapter is set, so waiting for a count of zero cannot pass before
        // the list has loaded.
        return rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount();
    }

    /** Taps a button inside one row of a list. */
    private void klikBaris(Activity a, int rv, int posisi, int tombol) {
        // Idling first lets pending layout run, since findViewHolderForAdapterPosition returns
        // null for rows not yet bound. Idling afterwards runs whatever the click posted.
        shadowOf(Looper.getMainLooper()).idle();
        daftar(a, rv).findViewHolderForAdapterPosition(posisi).itemView.findViewById(tombol).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Confirms the app's DialogHelper dialog. */
    private void konfirmasi() {
        // Acts on the most recently shown dialog, so it must be called right after the action that
        // opened it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_delete).performClick();
    }

    /** A form closes itself a moment after the success message. */
    private void tungguTutup(Activity form, String pesan) {
        waitForText(form, pesan);
        // Two seconds of main-looper time covers the form's delayed finish. The assertion then
        // fails if the form stayed open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(form.isFinishing());
    }

    /** Back on a list screen after its form closed: the list reloads in onResume. */
    private static void kembaliKe(Activity a) {
        // Pausing and resuming through instrumentation runs onResume again without creating a new
        // instance of the list screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
    }

    @Test
    public void kelolaMetodePembayaran() {
        KelolaMetodeActivity a = bukaMenu(R.id.btn_kelola_metode);
        int rv = R.id.rv_metode;
        waitFor("bank and QRIS", () -> jumlah(a, rv) == 2);
        ((EditText) a.findViewById(R.id.et_search_metode)).setText("qris");
        // The count is asserted right after setText with no wait, so filtering runs over the
        // already loaded rows on the main thread.
        assertEquals(1, jumlah(a, rv));
        ((EditText) a.findViewById(R.id.et_search_metode)).setText("");

        // Add a bank account: first without its number
        click(a, R.id.fab_tambah_metode);
        FormMetodeActivity bank = startNext(a);
        type(bank, R.id.et_nama_metode, "Bank Mandiri");
        type(bank, R.id.et_atas_nama, "Koneksi Studio");
        click(bank, R.id.btn_simpan_metode);
        // Saving a bank account without its number is refused with a message. Once the number is
        // typed, the same form saves.
        waitForText(bank, "Nomor rekening harus diisi");
        type(bank, R.id.et_nomor_rekening, "1370012345678");
        click(bank, R.id.btn_simpan_metode);
        tungguTutup(bank, "Berhasil disimpan");

        // Add a QRIS with its image picked from the gallery
        click(a, R.id.fab_tambah_metode);
        FormMetodeActivity qris = startNext(a);
        ((Spinner) qris.findViewById(R.id.spinner_tipe_metode)).setSelection(1);
        // With spinner index 1 selected, the form shows the upload card used below.
        type(qris, R.id.et_nama_metode, "QRIS Kasir");
        type(qris, R.id.et_atas_nama, "Koneksi Studio");
        click(qris, R.id.card_upload_qris);
        Intent pilih = shadowOf(qris).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pilih.getAction());
        Uri gambar = Uri.parse("content://media/external/images/media/7");
        // A 40 by 40 black bitmap is compressed to PNG so the form receives real image bytes
        // through the registered content URI.
        Bitmap bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLACK);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(qris.getContentResolver()).registerInputStream(gambar, new ByteArrayInputStream(png.toByteArray()));
        // Delivering RESULT_OK with the URI as data is how the form learns which image was chosen.
        shadowOf(qris).receiveResult(pilih, Activity.RESULT_OK, new Intent().setData(gambar));
        waitForText(qris, "Gambar berhasil dipilih");
        click(qris, R.id.btn_simpan_metode);
        tungguTutup(qris, "Berhasil disimpan");

        kembaliKe(a);
        // The two seeded methods plus the two just added.
        waitFor("four methods", () -> jumlah(a, rv) == 4);
        EditText cari = a.findViewById(R.id.et_search_metode);

        // Edit the new QRIS: the server kept its image
        cari.setText("kasir");
        // The search matches the name, so kasir leaves only the new QRIS, at position 0.
        assertEquals(1, jumlah(a, rv));
        klikBaris(a, rv, 0, R.id.btn_edit_metode);
        FormMetodeActivity edit = startNext(a);
        waitForText(edit, "Edit Metode Pembayaran");
        // The edit form reports an existing image, so the name change below saves without a new
        // pick.
        waitForText(edit, "Gambar sudah ada");
        type(edit, R.id.et_nama_metode, "QRIS Kasir Depan");
        click(edit, R.id.btn_simpan_metode);
        tungguTutup(edit, "Berhasil disimpan");
        kembaliKe(a);
        waitForText(a, "QRIS Kasir Depan");

        // Delete the new bank account
        cari.setText("mandiri");
        // The bank row shows its account number, confirming the first save stored it.
        assertEquals(1, jumlah(a, rv));
        waitForText(a, "1370012345678");
        klikBaris(a, rv, 0, R.id.btn_hapus_metode);
        konfirmasi();
        waitForText(a, "Berhasil dihapus");
        // With the filter still applied the list drops to zero. Clearing it leaves the two seeded
        // methods and the edited QRIS.
        waitFor("deleted", () -> jumlah(a, rv) == 0);
        cari.setText("");
        assertEquals(3, jumlah(a, rv));
    }

    @Test
    public void kelolaJadwalTutup() {
        KelolaJadwalTutupActivity a = bukaMenu(R.id.btn_kelola_jadwal);
        int rv = R.id.rv_jadwal_tutup;
        // One closed date is seeded.
        waitFor("seeded closed date", () -> jumlah(a, rv) == 1);

        click(a, R.id.btn_tambah_jadwal);
        FormJadwalLiburActivity form = startNext(a);
        type(form, R.id.et_keterangan_tutup, "Acara keluarga");
        click(form, R.id.btn_simpan_jadwal);
        // Saving without a date is refused.
        waitForText(form, "Silakan pilih tanggal tutup");
        // The calendar opens on today; confirm it
        click(form, R.id.et_tanggal_tutup);
        // The Material date picker is found by its DATE_PICKER tag, and its confirm button accepts
        // the preselected day.
        Dialog kalender = ((DialogFragment) ((FragmentActivity) form).getSupportFragmentManager()
                .findFragmentByTag("DATE_PICKER")).getDialog();
        kalender.findViewById(com.google.android.material.R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The field holds the date in the same year-month-day form that LocalDate.toString
        // produces.
        String hariIni = LocalDate.now().toString();
        assertEquals(hariIni, ((EditText) form.findViewById(R.id.et_tanggal_tutup)).getText().toString());
        click(form, R.id.btn_simpan_jadwal);
        tungguTutup(form, "Jadwal tutup berhasil disimpan");

        kembaliKe(a);
        waitFor("two closed dates", () -> jumlah(a, rv) == 2);
        waitForText(a, hariIni);
        waitForText(a, "Acara keluarga");

        // Delete the seeded one (sorted after today's)
        klikBaris(a, rv, 1, R.id.btn_hapus);
        konfirmasi();
        waitFor("one closed date", () -> jumlah(a, rv) == 1);
        waitForText(a, "Jadwal tutup berhasil dihapus");
        // The seeded entry's note is gone from the screen, confirming position 1 held the seeded
        // date.
        assertFalse(hasText(a.getWindow().getDecorView(), "Libur perawatan studio"));
    }

    @Test
    public void dataPelangganCariDanWhatsApp() {
        DataPelangganActivity a = bukaMenu(R.id.btn_kelola_pelanggan);
        int rv = R.id.rv_admin_pelanggan;
        // Two customers are seeded.
        waitFor("two customers", () -> jumlah(a, rv) == 2);
        waitForText(a, "Budi Santoso");
        ((EditText) a.findViewById(R.id.et_search_pelanggan)).setText("sari@");
        // Searching by part of an email address leaves one customer.
        assertEquals(1, jumlah(a, rv));
        klikBaris(a, rv, 0, R.id.btn_wa_pelanggan);
        Intent wa = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wa.getAction());
        // The WhatsApp button opens an ACTION_VIEW link to the send endpoint. The link carries the
        // phone number starting with country code 62 and a URL-encoded greeting naming the
        // customer. The data string doubles as the failure message.
        assertTrue(wa.getDataString(), wa.getDataString().startsWith("https://api.whatsapp.com/send?phone=6281298765432&text=Halo+Kak+Sari"));
    }

    @Test
    public void logoutHapusSesi() {
        bukaMenu(R.id.btn_kelola_logout);
        // The logout entry shows the confirmation dialog directly. Confirming clears the session,
        // starts the login screen and finishes the admin activity.
        konfirmasi();
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Both the token and the role are removed from the KoneksiSession preferences.
        assertNull(context().getSharedPreferences("KoneksiSession", Context.MODE_PRIVATE).getString("jwt_token", null));
        assertNull(context().getSharedPreferences("KoneksiSession", Context.MODE_PRIVATE).getString("role_nm", null));
        // The login screen now stays on the form instead of opening the admin screen
        LoginActivity l = start(LoginActivity.class, login);
        assertFalse(l.isFinishing());
    }
}
