/*
 * Robolectric tests that sign in as a customer, switch the bottom navigation to a tab and check
 * what that tab shows. One test covers the package pager filtered by category chips and its
 * booking button; the other covers the promo list, whose copy button fills the clipboard. Each
 * test starts from signInCustomer, uses waitFor until the asynchronously loaded data appears, then
 * drives views with click and inspects them with hasText.
 */
package com.example.koneksistudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;

/** Customer: browse packages by category, and the promos tab. */
public class CustomerBrowseTest extends AppTestBase {

    /**
     * Selects a bottom navigation item, then waits until a view that only that tab contains
     * exists, so callers can look it up without racing the tab's creation. It returns the
     * signed-in main activity.
     */
    private Activity bukaTab(int menuId, int viewId) {
        Activity main = signInCustomer();
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav_customer)).setSelectedItemId(menuId);
        waitFor("tab", () -> main.findViewById(viewId) != null);
        return main;
    }

    @Test
    public void packagesByCategory() {
        Activity main = bukaTab(R.id.nav_paket, R.id.viewpager_paket);
        RecyclerView.Adapter<?> paket = ((ViewPager2) main.findViewById(R.id.viewpager_paket)).getAdapter();
        // The adapter is read once and reused. Waiting for all six packages makes sure the full
        // list has loaded before any filter is applied, so the per-category counts are not checked
        // against an empty list.
        waitFor("all packages", () -> paket.getItemCount() == 6);

        // Each row goes with the chip at the same index in tab. The first two names must appear
        // under that category, and the third belongs to another category and must not.
        String[][] kategori = {
                {"Thematic Classic", "Thematic Family", "Art Box Solo"},
                {"Art Box Solo", "Art Box Couple", "Grayscale Portrait"},
                {"Grayscale Portrait", "Grayscale Group", "Thematic Classic"}};
        int[] tab = {R.id.tab_kat_thematic, R.id.tab_kat_artbox, R.id.tab_kat_grayscale};
        for (int i = 0; i < tab.length; i++) {
            click(main, tab[i]);
            // Each category holds two of the six packages. The count is checked straight after the
            // click, with no wait.
            assertEquals(2, paket.getItemCount());
            String[] k = kategori[i];
            waitFor(k[0] + " and " + k[1], () -> hasText(main.getWindow().getDecorView(), k[0])
                    && hasText(main.getWindow().getDecorView(), k[1]));
            // Checked only after the two expected cards are drawn, so a missing third name is not
            // just a card that has not rendered yet.
            assertFalse(k[2], hasText(main.getWindow().getDecorView(), k[2]));
        }
        click(main, R.id.tab_kat_semua);
        assertEquals(6, paket.getItemCount());

        // The card's button opens the booking screen for its package.
        click(main, R.id.tab_kat_thematic);
        // After switching back to Thematic, the first booking button found is on the Thematic
        // Classic card, and the extras below confirm this.
        waitFor("first card", () -> main.findViewById(R.id.btn_customer_booking) != null);
        main.findViewById(R.id.btn_customer_booking).performClick();
        // The booking screen is not really launched: Robolectric records the intent, whose string
        // extras carry the package name and id "1".
        Intent booking = shadowOf(main).getNextStartedActivity();
        assertEquals("Thematic Classic", booking.getStringExtra("EXTRA_PAKET_NAMA"));
        assertEquals("1", booking.getStringExtra("EXTRA_PAKET_ID"));
    }

    @Test
    public void promoTabListsAndCopiesCode() {
        Activity main = bukaTab(R.id.nav_promo, R.id.rv_promo);
        RecyclerView rv = main.findViewById(R.id.rv_promo);
        waitFor("three promos", () -> rv.getAdapter().getItemCount() == 3);
        // Lays the list out tall enough to hold every card.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 6000);
        // Once the promos have loaded, the progress bar is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.progress_bar).getVisibility());
        for (String kode : new String[]{"HEMAT20K", "DISKON10", "PELAJAR"}) assertTrue(kode, hasText(rv, kode));

        // Position 2 is the third promo, PELAJAR. Its view holder exists only because of the
        // forced layout above.
        rv.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.btn_salin_kode).performClick();
        ClipboardManager clip = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("PELAJAR", clip.getPrimaryClip().getItemAt(0).getText().toString());
        waitForText(main, "Kode PELAJAR disalin!");
    }
}
