/*
 * Shared customer-side steps, layered on AppTestBase, for the booking, payment and history tests.
 * The helpers drive the real screens: picking a tab, opening the booking form from a package card,
 * choosing a date in the Material date picker, a time in a list dialog and a payment method in a
 * dropdown, then submitting. Other helpers answer a gallery request with a PNG, read history rows
 * as strings, open an order detail and confirm a dialog. Most steps idle the main looper after
 * acting, so that posted work has run before the next step reads the screen.
 */
package com.example.koneksistudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Langkah layar pelanggan yang dipakai tes booking, pembayaran dan riwayat. */
public abstract class CustomerTestBase extends AppTestBase {
    /**
     * Computed once from the system date when the class loads, so every date pick and assertion in
     * a run uses the same day.
     */
    static final LocalDate BESOK = LocalDate.now().plusDays(1);

    /**
     * Runs the tasks on the main looper that are due at the current fake clock time.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    /**
     * Searches the whole window, which includes views inside fragments.
     */
    static String text(Activity a, int id) { return text(a.getWindow().getDecorView(), id); }
    static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }
    /** Nominal tanpa spasi: format mata uang id-ID berbeda antar JDK. */
    static String rp(String s) { return s.replaceAll("[\\s\u00a0]", ""); }

    static void tab(Activity main, int navId) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav_customer)).setSelectedItemId(navId);
        idle();
    }

    /** Tombol Booking pada kartu paket bernama nama di tab Paket. */
    <T extends Activity> T bukaBooking(Activity main, String nama) throws Exception {
        tab(main, R.id.nav_paket);
        ViewPager2 pager = main.findViewById(R.id.viewpager_paket);
        waitFor("paket", () -> pager.getAdapter().getItemCount() > 0);
        for (int i = 0; i < pager.getAdapter().getItemCount(); i++) {
            // Each page is made current so that ViewPager2 binds it. The pager's internal
            // RecyclerView is child 0, and the card at position i is read from it.
            pager.setCurrentItem(i, false);
            idle();
            View kartu = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(i).itemView;
            if (!text(kartu, R.id.tv_customer_nama_paket).equals(nama)) continue;
            kartu.findViewById(R.id.btn_customer_booking).performClick();
            T b = startNext(main);
            // Reflection reads the form's private blockedDatesMillis list. The wait ends only when
            // that list is non-empty and the payment dropdown has an adapter, so both loads are
            // done before a date is picked.
            Field f = b.getClass().getDeclaredField("blockedDatesMillis");
            f.setAccessible(true);
            List<?> tutup = (List<?>) f.get(b);
            waitFor("metode bayar dan jadwal tutup", () -> !tutup.isEmpty()
                    && ((AutoCompleteTextView) b.findViewById(R.id.dropdown_metode_bayar)).getAdapter() != null);
            return b;
        }
        // Fails with the package name when no card carries it.
        throw new AssertionError(nama);
    }

    /** Mengetuk tanggal di kalender lalu OK; hasilnya tanggal yang tertulis di form. */
    String pilihTanggal(Activity b, LocalDate tanggal) {
        click(b, R.id.btn_pilih_tanggal);
        // The date picker is the dialog fragment tagged DATE_PICKER, and the whole of its window
        // is searched.
        View root = ((DialogFragment) ((FragmentActivity) b).getSupportFragmentManager().findFragmentByTag("DATE_PICKER"))
                .requireDialog().getWindow().getDecorView();
        // The calendar grid's items are compared with midnight UTC of the wanted date, in epoch
        // millis.
        Long utc = tanggal.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        // Looks at up to three month pages, moving to the next month when the date is not shown.
        // For example, tomorrow at the end of a month is on the second page.
        for (int bulan = 0; bulan < 3; bulan++) {
            idle();
            AdapterView<?> grid = cariGrid(root, utc);
            if (grid != null) {
                for (int p = 0; p < grid.getCount(); p++)
                    if (utc.equals(grid.getItemAtPosition(p))) grid.performItemClick(grid.getChildAt(p - grid.getFirstVisiblePosition()), p, p);
                root.findViewById(com.google.android.material.R.id.confirm_button).performClick();
                idle();
                // Returns the date as the form displays it, so callers can assert its format.
                return text(b, R.id.tv_tanggal_terpilih);
            }
            root.findViewById(com.google.android.material.R.id.month_navigation_next).performClick();
        }
        throw new AssertionError("tanggal " + tanggal);
    }

    /**
     * Depth-first search that returns the first shown AdapterView holding the UTC day. The isShown
     * check skips month pages that are off screen.
     */
    private static AdapterView<?> cariGrid(View v, Long utc) {
        if (v instanceof AdapterView && v.isShown())
            for (int p = 0; p < ((AdapterView<?>) v).getCount(); p++) if (utc.equals(((AdapterView<?>) v).getItemAtPosition(p))) return (AdapterView<?>) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            AdapterView<?> g = cariGrid(((ViewGroup) v).getChildAt(i), utc);
            if (g != null) return g;
        }
        return null;
    }

    /** Memilih jam sesi (bila ada); hasilnya jam yang ditawarkan. */
    List<String> pilihJam(Activity b, String jam) {
        // The previous dialog is remembered so the wait ends only when a new dialog is showing.
        Dialog lama = ShadowDialog.getLatestDialog();
        click(b, R.id.btn_pilih_jam);
        waitFor("daftar jam", () -> ShadowDialog.getLatestDialog() != lama && ShadowDialog.getLatestDialog().isShowing());
        ListView lv = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> ada = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++) ada.add(String.valueOf(lv.getItemAtPosition(i)));
        // When jam is not offered, nothing is clicked, but the offered times are still returned
        // for the caller to check.
        int i = ada.indexOf(jam);
        if (i >= 0) lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        idle();
        return ada;
    }

    /** Membuka dropdown dan mengetuk baris yang diawali teks. */
    static void pilihDropdown(Activity a, int id, String teks) {
        AutoCompleteTextView dd = a.findViewById(id);
        // Picks the first adapter entry starting with teks. The dropdown is shown first so that
        // setListSelection applies, and performCompletion then commits the entry as a tap would.
        for (int i = 0; i < dd.getAdapter().getCount(); i++) {
            if (!dd.getAdapter().getItem(i).toString().startsWith(teks)) continue;
            dd.showDropDown();
            idle();
            dd.setListSelection(i);
            dd.performCompletion();
            idle();
            return;
        }
        throw new AssertionError(teks);
    }

    /** Buat Pesanan / Reschedule; hasilnya layar yang dibuka (null bila tidak ada). */
    <T extends Activity> T pesan(Activity b) {
        click(b, R.id.btn_lanjut_pembayaran);
        // The form finishes on success, and startNext then returns the screen it opened, or null.
        waitFor("form selesai", b::isFinishing);
        return startNext(b);
    }

    /** Pesanan untuk besok pada jam itu, sampai layar pembayaran terisi. */
    <T extends Activity> T pesanSampaiBayar(Activity main, String paket, String jam, String metode) throws Exception {
        Activity b = bukaBooking(main, paket);
        pilihTanggal(b, BESOK);
        pilihJam(b, jam);
        pilihDropdown(b, R.id.dropdown_metode_bayar, metode);
        T bayar = pesan(b);
        // The bill still reads "Rp 0" until the payment data arrives.
        waitFor("tagihan", () -> !text(bayar, R.id.tv_tagihan_akhir).equals("Rp 0"));
        return bayar;
    }

    /** Galeri menjawab aktivitas dengan foto PNG (content Uri; kolom _data menunjuk berkasnya). */
    void galeriMengembalikanFoto(Activity a, String nama, boolean adaPath) throws Exception {
        ByteArrayOutputStream isi = new ByteArrayOutputStream();
        // Writes an 8×8 PNG into a cache file, whose bytes also serve as the image stream.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", isi);
        File berkas = new File(context().getCacheDir(), nama);
        Files.write(berkas.toPath(), isi.toByteArray());
        Uri uri = Uri.parse("content://com.example.koneksistudio.tes.galeri/" + nama);
        RoboCursor data = new RoboCursor();
        data.setColumnNames(List.of(MediaStore.Images.Media.DATA));
        data.setResults(new Object[][]{{adaPath ? berkas.getPath() : null}}); // penyimpanan baru: tanpa path
        // A query on the uri returns the one-row cursor, and opening the uri yields a fresh stream
        // of the PNG bytes.
        shadowOf(a.getContentResolver()).setCursor(uri, data);
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(isi.toByteArray()));
        // Answers the last activity started for result with RESULT_OK and the uri.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** Baris riwayat "paket | status | total" (kosong selama belum tertata). */
    static List<String> riwayat(Activity main) {
        RecyclerView rv = main.findViewById(R.id.rv_riwayat_pesanan);
        List<String> baris = new ArrayList<>();
        // A hidden list, such as the empty state, gives an empty result. A row that is not bound
        // also returns an empty list, so callers poll with waitFor.
        for (int i = 0; rv.isShown() && i < rv.getAdapter().getItemCount(); i++) {
            View v = baris(rv, i);
            if (v == null) return new ArrayList<>();
            baris.add(text(v, R.id.tv_item_nama_paket) + " | " + text(v, R.id.tv_item_status) + " | " + rp(text(v, R.id.tv_item_total_harga)));
        }
        return baris;
    }

    /** Tombol Detail pada baris riwayat ke-i. */
    <T extends Activity> T bukaDetail(Activity main, int i) {
        baris(main.findViewById(R.id.rv_riwayat_pesanan), i).findViewById(R.id.btn_item_detail).performClick();
        T detail = startNext(main);
        // The invoice field shows "-" until the detail has loaded.
        waitFor("detail pesanan", () -> !text(detail, R.id.tv_detail_no_invoice).equals("-"));
        return detail;
    }

    private static View baris(RecyclerView rv, int i) {
        // Scrolling and then idling lets the row at i be bound. A row that is still unbound gives
        // null.
        rv.scrollToPosition(i);
        idle();
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
        return h == null ? null : h.itemView;
    }

    /** Tombol konfirmasi pada dialog DialogHelper yang terbuka. */
    static void konfirmasi() {
        // Presses the confirm button, with the id btn_confirm_delete, on the most recent dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_delete).performClick();
        idle();
    }
}
