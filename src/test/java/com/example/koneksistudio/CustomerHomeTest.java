/*
 * Robolectric tests of the customer home screen: the greeting, the active-order summary and
 * unread-notification dot, the links to the notification list and style gallery, and the promo
 * bottom sheet that copies a code. Further tests cover the notification screen marking one entry
 * and then all entries read, and the gallery's category filter. Signing in keeps the
 * ActivityController, so a test can pause and resume home and check what it reloads.
 */
package com.example.koneksistudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.koneksistudio.ui.NotifikasiActivity;
import com.example.koneksistudio.ui.customer.InspirasiGayaActivity;
import com.example.koneksistudio.ui.customer.MainActivityCustomer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Customer home, notifications and style gallery. */
public class CustomerHomeTest extends AppTestBase {

    /** Signs in from the launcher and keeps the main screen's controller, to pause and resume it. */
    private ActivityController<MainActivityCustomer> masukPelanggan() {
        return signInController("pelanggan@koneksistudio.com", "Pelanggan123");
    }

    /**
     * Lays the list out at a fixed 1080×4000 so rows are bound before the holder at position i is
     * looked up. The result can still be null for a row that is not bound, which is why the
     * callers use it inside waitFor.
     */
    private static RecyclerView.ViewHolder baris(RecyclerView rv, int i) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv.findViewHolderForAdapterPosition(i);
    }

    @Test
    public void homeShowsGreetingSummaryDotLinksAndPromoSheet() {
        MainActivityCustomer main = masukPelanggan().get();
        waitForText(main, "Halo, Budi Santoso");
        // Seed: one paid session today and one order waiting for verification; both notifications unread.
        waitForText(main, "2 pesanan aktif • 0 menunggu pembayaran");
        // The dot becomes visible once the unread notifications have loaded.
        waitFor("unread dot", () -> main.findViewById(R.id.red_dot_notif).getVisibility() == View.VISIBLE);

        click(main, R.id.card_btn_notifikasi);
        assertTrue(startNext(main) instanceof NotifikasiActivity);
        click(main, R.id.tv_lihat_semua_galeri);
        assertTrue(startNext(main) instanceof InspirasiGayaActivity);

        // Tapping the header card opens the promo sheet as a dialog.
        click(main, R.id.cardHeader);
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView rv = sheet.findViewById(R.id.rv_bs_promo);
        waitFor("promos in the sheet", () -> rv.getAdapter().getItemCount() == 3);
        // With three promos loaded, both the loading indicator and the empty label are hidden.
        assertEquals(View.GONE, sheet.findViewById(R.id.pb_bs_promo).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.tv_bs_empty).getVisibility());
        // Row 1 is the second promo, DISKON10. Tapping it copies the code and closes the sheet.
        baris(rv, 1).itemView.performClick();
        ClipboardManager clip = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("DISKON10", clip.getPrimaryClip().getItemAt(0).getText().toString());
        waitForText(main, "Kode DISKON10 disalin!");
        assertFalse(sheet.isShowing());
    }

    @Test
    public void notificationsMarkOneThenAllRead() throws Exception {
        ActivityController<MainActivityCustomer> home = masukPelanggan();
        MainActivityCustomer main = home.get();
        waitFor("unread dot", () -> main.findViewById(R.id.red_dot_notif).getVisibility() == View.VISIBLE);
        click(main, R.id.card_btn_notifikasi);
        NotifikasiActivity notif = startNext(main);
        RecyclerView rv = notif.findViewById(R.id.rv_daftar_notifikasi);
        waitFor("two notifications", () -> rv.getAdapter().getItemCount() == 2);
        waitForText(notif, "Foto Sudah Siap");
        waitForText(notif, "Pembayaran Diterima");
        baris(rv, 0).itemView.performClick();
        // The dot hides on the tapped row right away, before any reload.
        assertEquals(View.GONE, baris(rv, 0).itemView.findViewById(R.id.dot_notif_unread).getVisibility());

        // Opened again, the list comes from the server: the first is read, the second is not.
        NotifikasiActivity lagi = start(NotifikasiActivity.class, notif.getIntent());
        // A fresh screen started with the same intent shows only what the server kept.
        RecyclerView rv2 = lagi.findViewById(R.id.rv_daftar_notifikasi);
        waitFor("list again", () -> rv2.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, baris(rv2, 0).itemView.findViewById(R.id.dot_notif_unread).getVisibility());
        assertEquals(View.VISIBLE, baris(rv2, 1).itemView.findViewById(R.id.dot_notif_unread).getVisibility());

        click(lagi, R.id.btn_notif_read_all);
        waitForText(lagi, "Semua ditandai telah dibaca");
        // baris can return null while the list rebinds, so the null check runs first.
        waitFor("all read", () -> baris(rv2, 1) != null
                && baris(rv2, 1).itemView.findViewById(R.id.dot_notif_unread).getVisibility() == View.GONE);

        // Back on the home screen the dot is checked again on resume.
        home.pause().resume();
        // The dot is updated when home resumes, not while it is paused.
        waitFor("dot gone", () -> main.findViewById(R.id.red_dot_notif).getVisibility() == View.GONE);

        // A reload answered with a status the screen doesn't handle empties the list, and its rows go too.
        balasanLain("{\"status\":\"gagal\"}");
        // Read-all triggers the reload that receives the reply set just above.
        click(lagi, R.id.btn_notif_read_all);
        waitFor("list emptied", () -> rv2.getAdapter().getItemCount() == 0);
        // After the adapter empties, 100 ms of looper time let the RecyclerView lay out again and
        // drop its rows. A child count of zero shows no stale row views remain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, rv2.getChildCount());
    }

    @Test
    public void styleGalleryFiltersByCategory() {
        MainActivityCustomer main = masukPelanggan().get();
        click(main, R.id.tv_lihat_semua_galeri);
        Activity galeri = startNext(main);
        // Each pair holds a category button and the drawable expected in the first photo slot. The
        // last pair goes back to "all".
        int[][] kategori = {
                {R.id.btn_kategori_thematic, R.drawable.koneksi4},
                {R.id.btn_kategori_artbox, R.drawable.koneksi01},
                {R.id.btn_kategori_grayscale, R.drawable.koneksi7},
                {R.id.btn_kategori_semua, R.drawable.koneksi1}};
        for (int[] k : kategori) {
            click(galeri, k[0]);
            ImageView foto = galeri.findViewById(R.id.iv_foto1);
            // Robolectric's drawable shadow records the resource id the image was created from.
            assertEquals(k[1], shadowOf(foto.getDrawable()).getCreatedFromResId());
        }
        click(galeri, R.id.btn_back_inspirasi);
        assertTrue(galeri.isFinishing());
    }
}
