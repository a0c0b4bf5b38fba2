/*
 * Shows an admin revenue report for a date range and can export it as a PDF into the device's
 * Downloads. On start the range defaults to the current month and is fetched at once; the date
 * pickers then change the range, and the show button fetches again. Each fetch posts the two
 * yyyy-MM-dd dates, shows the returned total, and refills the shared laporanList that backs the
 * list adapter. The PDF export draws from that same list and from the on-screen labels. Below
 * Android Q the export first needs a storage permission, and the permission result callback
 * resumes the export.
 */
package com.example.koneksistudio.ui.admin;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.example.koneksistudio.R;
import com.example.koneksistudio.config.ApiConfig;
import com.example.koneksistudio.adapter.AdapterAdminLaporan;
import com.example.koneksistudio.model.LaporanModel;
import com.example.koneksistudio.util.Toast;
import com.example.koneksistudio.util.VolleySingleton;
import com.google.android.material.button.MaterialButton;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LaporanPendapatanActivity extends AppCompatActivity {

    /**
     * Passed with the permission request and checked in onRequestPermissionsResult, so only that
     * request's result starts the PDF export.
     */
    private static final int STORAGE_PERMISSION_CODE = 100;

    private TextView tvTglAwal, tvTglAkhir, tvTotalPendapatan;
    private MaterialButton btnTampilkan;
    private ImageButton btnDownloadPdf;
    private RecyclerView recyclerView;
    private LinearLayout layoutKosong;

    private AdapterAdminLaporan adapter;
    private List<LaporanModel> laporanList;

    /**
     * Range bounds in yyyy-MM-dd form, sent as start_date and end_date; they are empty only until
     * setBulanIniSebagaiDefault fills them in onCreate.
     */
    private String rawTglAwal = "";
    private String rawTglAkhir = "";
    /**
     * Overwritten by each successful or empty-status response; the PDF reads the total from the
     * formatted label instead.
     */
    private double totalPendapatanGlobal = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_laporan);

        initViews();
        setupListeners();

        // Defaults must be set before the first fetch, because getParams reads rawTglAwal and
        // rawTglAkhir.
        setBulanIniSebagaiDefault();

        fetchDataLaporan();
    }

    private void initViews() {
        tvTglAwal = findViewById(R.id.tv_laporan_tgl_awal);
        tvTglAkhir = findViewById(R.id.tv_laporan_tgl_akhir);
        tvTotalPendapatan = findViewById(R.id.tv_laporan_total_pendapatan);
        btnTampilkan = findViewById(R.id.btn_tampilkan_laporan);
        btnDownloadPdf = findViewById(R.id.btn_download_pdf);
        recyclerView = findViewById(R.id.rv_admin_laporan_transaksi);
        layoutKosong = findViewById(R.id.layout_kosong_laporan);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        laporanList = new ArrayList<>();
        // The adapter holds this same list instance, so fetchDataLaporan clears and refills it in
        // place and then calls notifyDataSetChanged, without replacing the adapter.
        adapter = new AdapterAdminLaporan(this, laporanList);
        recyclerView.setAdapter(adapter);
    }

    private void setupListeners() {
        findViewById(R.id.btn_back_laporan).setOnClickListener(v -> finish());

        tvTglAwal.setOnClickListener(v -> showDatePicker(true));
        tvTglAkhir.setOnClickListener(v -> showDatePicker(false));

        btnTampilkan.setOnClickListener(v -> {
            // Guards against an empty bound. After the onCreate defaults this can only happen if
            // those defaults were never applied.
            if(rawTglAwal.isEmpty() || rawTglAkhir.isEmpty()) {
                Toast.makeText(this, "Pilih tanggal awal dan akhir", Toast.LENGTH_SHORT).show();
            } else {
                fetchDataLaporan();
            }
        });

        // PANGGIL FUNGSI PENGECEKAN IZIN SEBELUM PROSES CETAK
        btnDownloadPdf.setOnClickListener(v -> cekIzinLaluCetakPdf());
    }

    /**
     * Fills both bounds with the first and last day of the current month. Example: in February
     * 2024 the end becomes 2024-02-29 from getActualMaximum, then the same calendar is moved to
     * day 1 for 2024-02-01. The stored value uses yyyy-MM-dd, and the label uses an Indonesian dd
     * MMM yyyy form.
     */
    private void setBulanIniSebagaiDefault() {
        Calendar cal = Calendar.getInstance();

        SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat uiFormat = new SimpleDateFormat("dd MMM yyyy", new Locale("id", "ID"));

        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        rawTglAkhir = dbFormat.format(cal.getTime());
        tvTglAkhir.setText(uiFormat.format(cal.getTime()));

        cal.set(Calendar.DAY_OF_MONTH, 1);
        rawTglAwal = dbFormat.format(cal.getTime());
        tvTglAwal.setText(uiFormat.format(cal.getTime()));
    }

    /**
     * The dialog always opens on today's date, not on the bound already chosen. The choice only
     * updates the stored value and the label; nothing is fetched until the show button is pressed,
     * and the code never checks that the start date is on or before the end date.
     */
    private void showDatePicker(boolean isAwal) {
        Calendar cal = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
            // DatePickerDialog months are zero-based, hence month + 1. For example, picking 5
            // March 2024 gives year 2024, month 2, and this produces 2024-03-05.
            String dbDate = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth);

            Calendar selectedCal = Calendar.getInstance();
            selectedCal.set(year, month, dayOfMonth);
            SimpleDateFormat uiFormat = new SimpleDateFormat("dd MMM yyyy", new Locale("id", "ID"));
            String displayDate = uiFormat.format(selectedCal.getTime());

            if (isAwal) {
                rawTglAwal = dbDate;
                tvTglAwal.setText(displayDate);
            } else {
                rawTglAkhir = dbDate;
                tvTglAkhir.setText(displayDate);
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    private void fetchDataLaporan() {
        String url = ApiConfig.BASE_URL + "admin/laporan/get_laporan.php";

        // The button stays disabled and relabelled while the request is in flight, which blocks a
        // second concurrent fetch. Both the success and error callbacks restore it.
        btnTampilkan.setEnabled(false);
        btnTampilkan.setText("Memuat...");

        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            btnTampilkan.setEnabled(true);
            btnTampilkan.setText("Tampilkan Laporan");
            try {
                laporanList.clear();
                JSONObject json = new JSONObject(response);
                String status = json.getString("status");

                // Both statuses carry total_pendapatan. Only a sukses response has a data array;
                // kosong shows the empty layout with the list left cleared. Any other status shows
                // the server's pesan field.
                if (status.equals("sukses") || status.equals("kosong")) {
                    totalPendapatanGlobal = json.getDouble("total_pendapatan");
                    NumberFormat nf = NumberFormat.getNumberInstance(new Locale("id", "ID"));
                    tvTotalPendapatan.setText("Rp " + nf.format(totalPendapatanGlobal));

                    if (status.equals("sukses")) {
                        JSONArray dataArray = json.getJSONArray("data");
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject obj = dataArray.getJSONObject(i);
                            laporanList.add(new LaporanModel(
                                    obj.getString("lengkap_nm"),
                                    obj.getString("booking_tgl"),
                                    obj.getString("booking_jam"),
                                    obj.getDouble("final_harga"),
                                    obj.getString("validasi_st")
                            ));
                        }
                        recyclerView.setVisibility(View.VISIBLE);
                        layoutKosong.setVisibility(View.GONE);
                    } else {
                        recyclerView.setVisibility(View.GONE);
                        layoutKosong.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(this, json.getString("pesan"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) { e.printStackTrace(); Toast.makeText(this, "Kesalahan parsing data", Toast.LENGTH_SHORT).show(); }
            // The list was cleared above, so the adapter is told whatever the reply was.
            adapter.notifyDataSetChanged();
        }, error -> {
            btnTampilkan.setEnabled(true);
            btnTampilkan.setText("Tampilkan Laporan");
            Toast.makeText(this, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("start_date", rawTglAwal);
                params.put("end_date", rawTglAkhir);
                return params;
            }
        };
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    private void cekIzinLaluCetakPdf() {
        // From Android Q on, writing to Downloads goes through MediaStore and needs no runtime
        // permission. Below Q, a missing permission triggers a request and returns; the export
        // then continues only from onRequestPermissionsResult.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {

                androidx.core.app.ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        STORAGE_PERMISSION_CODE); // Menggunakan Kode 100
                return;
            }
        }
        prosesCetakPdfKeDownload();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == STORAGE_PERMISSION_CODE) {
            // An empty grantResults array, which can occur when the request is interrupted, is
            // treated the same as a denial.
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                prosesCetakPdfKeDownload();
            } else {
                Toast.makeText(this, "Izin penyimpanan ditolak. Tidak dapat mengunduh PDF.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Draws the seven vertical column lines between topY and bottomY. The text in each column is
     * drawn 8 points right of its left line, and Nominal is right-aligned at 547, 8 points left of
     * the right edge at 555.
     */
    private void drawTableBorders(Canvas canvas, Paint paint, int topY, int bottomY) {
        canvas.drawLine(40, topY, 40, bottomY, paint);     // Kiri
        canvas.drawLine(70, topY, 70, bottomY, paint);     // No/Tgl
        canvas.drawLine(145, topY, 145, bottomY, paint);   // Tgl/Nama
        canvas.drawLine(295, topY, 295, bottomY, paint);   // Nama/Jam
        canvas.drawLine(345, topY, 345, bottomY, paint);   // Jam/Status
        canvas.drawLine(430, topY, 430, bottomY, paint);   // Status/Nom
        canvas.drawLine(555, topY, 555, bottomY, paint);   // Kanan
    }

    /**
     * Builds the PDF on 595 by 842 point pages. A header, the period and a summary are drawn once
     * on the first page, followed by a bordered table with one 20-point row per item in
     * laporanList. Extra pages are started as rows overflow, and the result is written to
     * Downloads. Period and total text are copied from the on-screen labels, not from rawTglAwal
     * or totalPendapatanGlobal.
     */
    private void prosesCetakPdfKeDownload() {
        if (laporanList.isEmpty()) {
            Toast.makeText(this, "Tidak ada data untuk dicetak", Toast.LENGTH_SHORT).show();
            return;
        }

        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(595, 842, 1).create();
        PdfDocument.Page page = document.startPage(pageInfo);
        Canvas canvas = page.getCanvas();

        Paint paint = new Paint();
        Paint paintLine = new Paint();
        paintLine.setColor(Color.BLACK);
        paintLine.setStrokeWidth(1f);

        // HEADER
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(18f);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        canvas.drawText("LUMINA FOTO", 297.5f, 50, paint);

        paint.setTextSize(14f);
        canvas.drawText("LAPORAN PENDAPATAN STUDIO", 297.5f, 70, paint);
        canvas.drawLine(40, 85, 555, 85, paintLine);
        canvas.drawLine(40, 88, 555, 88, paintLine);

        // INFO PERIODE
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(11f);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));

        String tglCetak = new SimpleDateFormat("dd MMMM yyyy", new Locale("id", "ID")).format(Calendar.getInstance().getTime());
        canvas.drawText("Periode           : " + tvTglAwal.getText().toString() + " s/d " + tvTglAkhir.getText().toString(), 40, 115, paint);
        canvas.drawText("Tanggal Cetak : " + tglCetak, 40, 130, paint);

        // RINGKASAN
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        canvas.drawText("RINGKASAN LAPORAN", 40, 160, paint);
        canvas.drawLine(40, 165, 555, 165, paintLine);

        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        canvas.drawText("Total Pendapatan  : " + tvTotalPendapatan.getText().toString(), 40, 185, paint);

        // TITLE TABEL
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        canvas.drawText("DETAIL TRANSAKSI", 40, 225, paint);

        // y is the text baseline. Each row's box runs from y-12 to y+8, so the next row's top
        // (y+20-12) falls on this row's bottom line and the rows share borders.
        int y = 245;
        int topBorderY = y - 12;
        int bottomBorderY = y + 8;

        canvas.drawLine(40, topBorderY, 555, topBorderY, paintLine);
        canvas.drawLine(40, bottomBorderY, 555, bottomBorderY, paintLine);
        drawTableBorders(canvas, paintLine, topBorderY, bottomBorderY);

        paint.setTextSize(10f);
        canvas.drawText("No", 48, y, paint);
        canvas.drawText("Tanggal", 78, y, paint);
        canvas.drawText("Nama Pelanggan", 153, y, paint);
        canvas.drawText("Jam", 303, y, paint);
        canvas.drawText("Status", 353, y, paint);

        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("Nominal", 547, y, paint);

        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));

        y += 20;
        int no = 1;
        NumberFormat nf = NumberFormat.getNumberInstance(new Locale("id", "ID"));

        SimpleDateFormat rawFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat tblFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());

        // Rows start at y=265 and advance by 20. The check runs before a row is drawn, so the
        // first page holds 26 rows (the last at 765); the 27th would be at 785 and opens a new
        // page. Later pages restart at 50 and hold 37 rows (50 to 770). The table header is not
        // repeated on the new pages.
        for (LaporanModel item : laporanList) {
            if (y > 780) {
                document.finishPage(page);
                page = document.startPage(pageInfo);
                canvas = page.getCanvas();
                y = 50;
                // A new page has no previous row bottom to share, so its first top border at 38 is
                // drawn here.
                canvas.drawLine(40, y - 12, 555, y - 12, paintLine);
            }

            topBorderY = y - 12;
            bottomBorderY = y + 8;

            canvas.drawText(String.valueOf(no), 48, y, paint);

            String tgl = item.getTglReservasi();
            // A date that does not parse as yyyy-MM-dd is printed unchanged, because the exception
            // is swallowed.
            try { tgl = tblFormat.format(rawFormat.parse(tgl)); } catch (Exception e){}
            canvas.drawText(tgl, 78, y, paint);

            String nama = item.getNamaPelanggan();
            // Names longer than 22 characters are cut to 20 plus "...". A 25-character name prints
            // as 23 characters; names of 21 or 22 characters print whole.
            if (nama.length() > 22) nama = nama.substring(0, 20) + "...";
            canvas.drawText(nama, 153, y, paint);

            String jam = item.getJamReservasi();
            // Keeps only the first five characters of the time, so 14:30:00 prints as 14:30.
            // Shorter values print as they are.
            if (jam.length() >= 5) jam = jam.substring(0, 5);
            canvas.drawText(jam, 303, y, paint);

            canvas.drawText("Lunas", 353, y, paint);

            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("Rp " + nf.format(item.getFinalHarga()), 547, y, paint);
            paint.setTextAlign(Paint.Align.LEFT);

            canvas.drawLine(40, bottomBorderY, 555, bottomBorderY, paintLine);
            drawTableBorders(canvas, paintLine, topBorderY, bottomBorderY);

            y += 20;
            no++;
        }

        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.RIGHT);
        // y has already moved past the last row, so the total sits 10 points below the next row
        // position. It is drawn only on the final page, as is the footer at baseline 800.
        canvas.drawText("TOTAL PENDAPATAN : " + tvTotalPendapatan.getText().toString(), 547, y + 10, paint);

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
        paint.setTextSize(9f);
        canvas.drawText("Dicetak oleh Sistem Booking dan Distribusi Foto Lumina Foto", 297.5f, 800, paint);

        document.finishPage(page);

        try {
            // The millisecond timestamp in the name makes each export a separate file instead of
            // overwriting an earlier one.
            String fileName = "Laporan_Lumina_" + System.currentTimeMillis() + ".pdf";
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                android.content.ContentValues values = new android.content.ContentValues();
                values.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
                values.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

                // On Q and later the file is inserted into the MediaStore Downloads collection,
                // with RELATIVE_PATH set to Downloads. Below Q it is written straight into the
                // public Downloads directory, which needs the permission checked earlier.
                android.net.Uri uri = getContentResolver().insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    try (java.io.OutputStream outputStream = getContentResolver().openOutputStream(uri)) {
                        document.writeTo(outputStream);
                    }
                }
            } else {
                java.io.File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                java.io.File file = new java.io.File(directory, fileName);
                try (java.io.OutputStream outputStream = new java.io.FileOutputStream(file)) {
                    document.writeTo(outputStream);
                }
            }
            Toast.makeText(this, "Berhasil diunduh!", Toast.LENGTH_SHORT).show();

            // Opens the system downloads view in a new task so the user can find the saved file.
            Intent intent = new Intent(android.app.DownloadManager.ACTION_VIEW_DOWNLOADS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Gagal menyimpan file PDF", Toast.LENGTH_SHORT).show();
        }

        // Runs after both the success and failure paths, releasing the PdfDocument in either case.
        document.close();
    }
}
