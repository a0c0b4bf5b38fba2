/*
 * Robolectric tests for the admin revenue report, its PDF download and the upcoming sessions list.
 * The report tests open the report from the Kelola tab and pick start and end dates through the
 * date dialogs. They then wait for the total text, which pilih clears first so a fresh value can
 * be detected. The PDF test installs MesinPdf as a shadow of PdfDocument and captures the output
 * through a content resolver stream registered for the Downloads URI. The sessions test also calls
 * the server directly to change a reservation's status.
 */
package com.example.koneksistudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.koneksistudio.ui.admin.DetailTransaksiAdminActivity;
import com.example.koneksistudio.ui.admin.LaporanPendapatanActivity;
import com.example.koneksistudio.ui.admin.SesiMendatangAdminActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Admin revenue report and its PDF, and upcoming sessions. */
public class AdminLaporanTest extends AdminTestBase {

    /**
     * Stands in for the device's native PDF engine, which Robolectric lacks: each finished page
     * becomes a PDF page holding the text drawn on its canvas.
     */
    @Implements(PdfDocument.class)
    public static class MesinPdf {
        /**
         * The real document being shadowed, needed only by close.
         */
        @RealObject private PdfDocument dokumen;
        /**
         * One content stream per finished page, in order. writeTo turns each into a page object.
         */
        private final List<String> halaman = new ArrayList<>();
        /**
         * Canvas of the page in progress. startPage replaces it, so pages must be finished one at
         * a time.
         */
        private Canvas canvas;

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
            // The canvas draws onto a bitmap of the page's own size, so the app's drawing code
            // runs unchanged. Only its text history is used later.
            canvas = new Canvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888));
            // Page is built by reflection because its constructor is not public.
            return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                    from(Canvas.class, canvas), from(PdfDocument.PageInfo.class, info));
        }

        @Implementation
        protected void finishPage(PdfDocument.Page page) {
            ShadowCanvas c = shadowOf(canvas);
            StringBuilder isi = new StringBuilder();
            // Each drawn string becomes one text object at its x and a flipped y. PDF measures y
            // from the bottom, so text drawn at y 100 on an 842-high page lands at 742.0.
            for (int i = 0; i < c.getTextHistoryCount(); i++) {
                ShadowCanvas.TextHistoryEvent t = c.getDrawnTextEvent(i);
                isi.append(String.format(Locale.US, "BT /F1 10 Tf %.1f %.1f Td (%s) Tj ET\n",
                        t.x, page.getInfo().getPageHeight() - t.y, t.text.replaceAll("[()\\\\]", "")));
            }
            halaman.add(isi.toString());
        }

        @Implementation
        protected void writeTo(OutputStream out) throws IOException {
            List<String> obj = new ArrayList<>();
            StringBuilder kids = new StringBuilder();
            // Object numbers are fixed: 1 is the catalog, 2 the page tree, 3 the font. For page i,
            // the page object is 4 + 2i and its content is 5 + 2i, so with two pages the kids are
            // 4 0 R 6 0 R.
            for (int i = 0; i < halaman.size(); i++) kids.append(4 + 2 * i).append(" 0 R ");
            obj.add("<< /Type /Catalog /Pages 2 0 R >>");
            obj.add("<< /Type /Pages /Kids [" + kids + "] /Count " + halaman.size() + " >>");
            obj.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
            for (int i = 0; i < halaman.size(); i++) {
                // Every page gets an A4 media box in points, whatever page size the app asked for.
                obj.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                        + (5 + 2 * i) + " 0 R >>");
                // Length is the character count, which matches the byte count because ISO-8859-1
                // writes one byte per character.
                obj.add("<< /Length " + halaman.get(i).length() + " >>\nstream\n" + halaman.get(i) + "endstream");
            }
            StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
            // The xref table starts with the free entry for object 0, so it lists one more entry
            // than there are objects.
            StringBuilder xref = new StringBuilder("xref\n0 " + (obj.size() + 1) + "\n0000000000 65535 f \n");
            for (int i = 0; i < obj.size(); i++) {
                // Each offset is taken before its object is appended, giving the byte position
                // where the object starts, padded to ten digits.
                xref.append(String.format("%010d 00000 n \n", pdf.length()));
                pdf.append(i + 1).append(" 0 obj\n").append(obj.get(i)).append("\nendobj\n");
            }
            // Offset of the xref keyword, written after startxref so readers can locate the table.
            int awalXref = pdf.length();
            pdf.append(xref).append("trailer\n<< /Size ").append(obj.size() + 1)
                    .append(" /Root 1 0 R >>\nstartxref\n").append(awalXref).append("\n%%EOF\n");
            out.write(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
        }

        @Implementation
        protected void close() {
            // Closes the document's close guard so it is not reported as leaked. The real class's
            // native close does not run.
            ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(dokumen, "mCloseGuard"), "close");
        }
    }

    private Activity bukaLaporan() {
        Activity main = signInAdmin();
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav_admin)).setSelectedItemId(R.id.nav_kelola);
        waitFor("menu kelola", () -> main.findViewById(R.id.btn_kelola_laporan) != null);
        click(main, R.id.btn_kelola_laporan);
        Activity laporan = startNext(main);
        assertTrue(laporan instanceof LaporanPendapatanActivity);
        // The report loads the current month on open, and the button becoming enabled is taken as
        // the end of that load.
        waitFor("this month's report", () -> laporan.findViewById(R.id.btn_tampilkan_laporan).isEnabled());
        return laporan;
    }

    /** Picks both dates in the report's date dialogs and taps "Tampilkan Laporan". */
    private TextView pilih(Activity a, LocalDate awal, LocalDate akhir) {
        for (LocalDate d : new LocalDate[]{awal, akhir}) {
            click(a, d == awal ? R.id.tv_laporan_tgl_awal : R.id.tv_laporan_tgl_akhir);
            DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // DatePickerDialog months are zero-based, hence the minus one.
            dialog.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle(); // the dialog's button message
        }
        TextView total = a.findViewById(R.id.tv_laporan_total_pendapatan);
        // Cleared so tampilkan can wait for non-empty text from this request instead of reading
        // the previous total.
        total.setText("");
        click(a, R.id.btn_tampilkan_laporan);
        return total;
    }

    /** Shows the report for the dates asked; returns the total. */
    private String tampilkan(Activity a, LocalDate awal, LocalDate akhir) {
        TextView total = pilih(a, awal, akhir);
        waitFor("report total", () -> total.getText().length() > 0);
        return total.getText().toString();
    }

    private static int jumlah(Activity a, int rv) {
        // Assumes an adapter is already set on the list.
        return ((RecyclerView) a.findViewById(rv)).getAdapter().getItemCount();
    }

    @Test
    @Config(shadows = MesinPdf.class)
    public void laporanRentangTanggalDanPdf() {
        Activity a = bukaLaporan();
        LocalDate today = LocalDate.now();
        // A start date after the end date is rejected with a message.
        pilih(a, today, today.minusDays(3));
        waitForText(a, "Tanggal awal tidak boleh melewati tanggal akhir");
        // Seeded paid sessions: today 150.000 and three days ago 155.000
        assertEquals("Rp 305.000", tampilkan(a, today.minusDays(3), today));
        // Two rows, one for each paid session.
        assertEquals(2, jumlah(a, R.id.rv_admin_laporan_transaksi));
        waitForText(a, "Budi Santoso");

        ShadowContentResolver resolver = shadowOf(a.getContentResolver());
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        // The shadow resolver gives the first insert into Downloads id 1, so the PDF written to
        // that URI lands in this stream.
        resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), pdf);
        click(a, R.id.btn_download_pdf);
        waitForText(a, "Berhasil diunduh!");
        // The app inserts a Downloads entry with a PDF mime type, a .pdf display name and the
        // Download relative path.
        ContentValues file = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("application/pdf", file.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(file.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).endsWith(".pdf"));
        assertEquals("Download", file.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        String isi = pdf.toString(StandardCharsets.ISO_8859_1);
        // MesinPdf keeps only the drawn strings, so this checks that the total line and a customer
        // name were drawn on a page.
        assertTrue(isi, isi.startsWith("%PDF-") && isi.contains("TOTAL PENDAPATAN : Rp 305.000") && isi.contains("Budi Santoso"));
    }

    /** Rule: only paid reservations count, and only those dated within the asked range. */
    @Test
    public void laporanHanyaYangLunasDalamRentang() throws Exception {
        Activity a = bukaLaporan();
        LocalDate today = LocalDate.now();
        // today (paid) and today+3 (proof uploaded, not yet accepted); three days ago is outside
        assertEquals("Rp 150.000", tampilkan(a, today.minusDays(2), today.plusDays(3)));
        // Only today's paid session is listed.
        assertEquals(1, jumlah(a, R.id.rv_admin_laporan_transaksi));
        assertEquals("Rp 155.000", tampilkan(a, today.minusDays(3), today.minusDays(3)));
        // A range with no paid sessions gives Rp 0 and shows the empty layout, and the download is
        // then refused with a message.
        assertEquals("Rp 0", tampilkan(a, today.plusDays(1), today.plusDays(2)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_kosong_laporan).getVisibility());
        click(a, R.id.btn_download_pdf);
        waitForText(a, "Tidak ada data untuk dicetak");

        // A reply cut off midway, then one with another status: no old row stays on screen.
        tampilkan(a, today.minusDays(3), today);
        // Two rows are on screen before the replies below.
        RecyclerView rv = daftar(a, R.id.rv_admin_laporan_transaksi, 2);
        lewati(100);
        // The second data element is an empty object, so parsing fails after the first row. The
        // assertion below expects that first row to be shown alongside the parsing error.
        balasanLain("{\"status\":\"sukses\",\"total_pendapatan\":150000,\"data\":[{\"lengkap_nm\":\"Rina\",\"booking_tgl\":\""
                + today + "\",\"booking_jam\":\"10:00:00\",\"final_harga\":150000,\"validasi_st\":\"Lunas\"},{}]}");
        click(a, R.id.btn_tampilkan_laporan);
        waitForText(a, "Kesalahan parsing data");
        lewati(100);
        assertTrue(hasText(rv, "Rina"));
        // A gagal status shows the server's pesan and empties the list, so no row from the earlier
        // reply remains.
        balasanLain("{\"status\":\"gagal\",\"pesan\":\"Server sibuk\"}");
        click(a, R.id.btn_tampilkan_laporan);
        waitForText(a, "Server sibuk");
        lewati(100);
        assertEquals(0, rv.getChildCount());
    }

    @Test
    public void sesiMendatangTabDanCari() throws Exception {
        Activity main = signInAdmin();
        // The upcoming sessions button is on the admin home tab, so no tab switch is needed.
        waitFor("beranda", () -> main.findViewById(R.id.btn_beranda_sesi_mendatang) != null);
        click(main, R.id.btn_beranda_sesi_mendatang);
        Activity a = startNext(main);
        assertTrue(a instanceof SesiMendatangAdminActivity);
        int rv = R.id.rv_sesi_mendatang;
        // Two upcoming sessions are seeded.
        daftar(a, rv, 2);
        click(a, R.id.tab_kat_grayscale); // Minggu Ini: days 3 to 7
        assertEquals(1, jumlah(a, rv));
        click(a, R.id.tab_kat_thematic); // Besok
        // No session falls on the next day, so the empty layout shows.
        assertEquals(0, jumlah(a, rv));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_kosong_sesi).getVisibility());
        click(a, R.id.tab_kat_semua);
        ((EditText) a.findViewById(R.id.et_search_sesi)).setText("art box");
        // With the all tab selected, searching art box leaves one session, shown with status
        // MENUNGGU.
        assertEquals(1, jumlah(a, rv));
        waitForText(a, "MENUNGGU");
        RecyclerView list = a.findViewById(rv);
        // Tapping a row opens the admin transaction detail with the reservation id as an extra.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(DetailTransaksiAdminActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra("reservasi_id").endsWith("-0003"));

        // A session the admin has started is no longer upcoming, and is not shown as BATAL.
        String mulai = new org.json.JSONObject(kirim("admin/list_sesi_mendatang.php")).getJSONArray("data").getJSONObject(0).getString("reservasi_id");
        kirim("admin/antrean/update_status.php", "reservasi_id", mulai, "status_baru", "Proses");
        // A new instance is started so the list is loaded again from the server.
        Activity lagi = start(SesiMendatangAdminActivity.class, null);
        // One session remains, and the started one is not shown as BATAL.
        daftar(lagi, rv, 1);
        assertFalse(hasText(lagi.getWindow().getDecorView(), "BATAL"));
    }
}
