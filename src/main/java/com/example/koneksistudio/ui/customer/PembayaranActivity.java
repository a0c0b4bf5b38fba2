/*
 * Shows the payment instructions for one payment, counts down the time left to pay, and lets the
 * customer send a sender name, a source bank or wallet, and a proof image. onCreate binds the
 * views, wires the listeners, then fetches the payment details. That response decides the next
 * step: close the screen, cancel at once, or start the timer and show the bank-transfer or QRIS
 * section. The id from the intent is used by the fetch, the auto-cancel and the upload. The picked
 * image Uri must be set before the upload is allowed, and when the timer expires it calls cancel
 * and closes the screen.
 */
package com.example.koneksistudio.ui.customer;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.example.koneksistudio.R;
import com.example.koneksistudio.config.ApiConfig;
import com.example.koneksistudio.util.DialogHelper;
import com.example.koneksistudio.util.Toast;
import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PembayaranActivity extends AppCompatActivity {
    private ImageView imgPreviewBukti, imgQrisCode;
    private TextView tvCountdown, tvTagihan;
    private EditText etNamaPengirim, etAsalBank;
    private CardView cardUploadBukti;
    private LinearLayout layoutPlaceholderUpload, layoutTransferBank, layoutQris;
    private MaterialButton btnKonfirmasiBayar, btnDownloadQris, btnSalinNorek;
    private TextView tvBankNama, tvNomorRekening;

    /**
     * Read from the "EXTRA_PEMBAYARAN_ID" intent extra in onCreate and sent unchanged to the
     * detail, auto-cancel and confirmation API calls.
     */
    private String pembayaranId;
    /**
     * Stays null until the picker returns a Uri; validasiDanKirimKonfirmasi refuses to continue
     * while it is null, and a cancelled pick keeps the earlier choice.
     */
    private Uri selectedImageUri = null;
    /**
     * Assigned only when the server reports time left, so it can still be null when onDestroy
     * runs.
     */
    private CountDownTimer countDownTimer;

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity starts; a cancelled pick delivers null and changes nothing, otherwise
     * the preview replaces the placeholder.
     */
    private final ActivityResultLauncher<String> selectImageLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                if (uri != null) {
                    selectedImageUri = uri;
                    imgPreviewBukti.setImageURI(uri);
                    layoutPlaceholderUpload.setVisibility(View.GONE);
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_pembayaran);

        // Must be read before loadDetailInstruksiPembayaran, which sends it; views are bound and
        // listeners attached first so the async callback finds every view ready.
        pembayaranId = getIntent().getStringExtra("EXTRA_PEMBAYARAN_ID");
        initViews();
        setupListeners();
        loadDetailInstruksiPembayaran();
    }

    private void initViews() {
        tvTagihan = findViewById(R.id.tv_tagihan_akhir);
        layoutTransferBank = findViewById(R.id.layout_transfer_bank);
        layoutQris = findViewById(R.id.layout_qris);
        tvBankNama = findViewById(R.id.tv_nama_bank);
        tvNomorRekening = findViewById(R.id.tv_nomor_rekening);
        imgQrisCode = findViewById(R.id.img_qris_barcode);
        tvCountdown = findViewById(R.id.tv_countdown);
        // This text stays until the first timer tick, so it remains if the fetch fails, returns a
        // non-success status, or auto-cancels.
        tvCountdown.setText("Menghitung...");

        etNamaPengirim = findViewById(R.id.et_nama_pengirim);
        etAsalBank = findViewById(R.id.et_asal_bank);
        cardUploadBukti = findViewById(R.id.card_upload_bukti);
        imgPreviewBukti = findViewById(R.id.img_preview_bukti);
        layoutPlaceholderUpload = findViewById(R.id.layout_placeholder_upload);
        btnKonfirmasiBayar = findViewById(R.id.btn_konfirmasi_bayar);
        btnDownloadQris = findViewById(R.id.btn_download_qris);
        btnSalinNorek = findViewById(R.id.btn_salin_norek);

        findViewById(R.id.btn_back_pembayaran).setOnClickListener(v -> finish());
    }

    private void setupListeners() {
        cardUploadBukti.setOnClickListener(v -> selectImageLauncher.launch("image/*"));
        btnKonfirmasiBayar.setOnClickListener(v -> validasiDanKirimKonfirmasi());

        btnSalinNorek.setOnClickListener(v -> {
            String norek = tvNomorRekening.getText().toString();
            // Nothing is copied while the field shows "-" or is empty, e.g. before a bank-transfer
            // response has filled it.
            if (!norek.equals("-") && !norek.isEmpty()) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Nomor Rekening", norek);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, "Nomor rekening berhasil disalin!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Ticks once a second and shows the remaining time as HH:MM:SS; e.g. 3,725,000 ms gives
     * 3,725,000/3,600,000 = 1 h, (3,725,000 % 3,600,000)/60,000 = 2 min, (3,725,000 % 60,000)/1000
     * = 5 s, shown as "01:02:05". Hours are not capped, so 100 h or more prints three digits.
     */
    private void startCountdown(long millis) {
        countDownTimer = new CountDownTimer(millis, 1000) {
            public void onTick(long millisUntilFinished) {
                long hours = (millisUntilFinished / (1000 * 60 * 60));
                long minutes = ((millisUntilFinished % (1000 * 60 * 60)) / (1000 * 60));
                long seconds = (millisUntilFinished % (1000 * 60)) / 1000;
                tvCountdown.setText(String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds));
            }
            public void onFinish() {
                // The last tick can land above zero, so the display is forced to zero before the
                // server-side cancel is requested.
                tvCountdown.setText("00:00:00");
                batalkanOtomatis();
            }
        }.start();
    }

    /**
     * Asks the server to cancel this payment, then closes the screen in both callbacks; onResponse
     * also runs for non-2xx HTTP replies, so the toast is shown whatever status comes back.
     */
    private void batalkanOtomatis() {
        ApiConfig.getApiService().batalkanOtomatis(pembayaranId).enqueue(new Callback<ResponseBody>() {
            @Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Toast.makeText(PembayaranActivity.this, "Waktu pembayaran habis. Pesanan dibatalkan otomatis.", Toast.LENGTH_LONG).show();
                finish();
            }
            @Override public void onFailure(Call<ResponseBody> call, Throwable t) { finish(); }
        });
    }

    private void loadDetailInstruksiPembayaran() {
        ApiConfig.getApiService().getDetailPembayaran(pembayaranId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // With no body (as Retrofit gives for non-2xx replies) or a non-"sukses"
                    // status, the method returns silently, leaving both method sections in their
                    // layout state and the countdown on "Menghitung...".
                    if (response.body() == null) return;
                    JSONObject json = new JSONObject(response.body().string());
                    if (!json.getString("status").equals("sukses")) return;

                    // Only the first element of the data array is read; an empty array throws and
                    // the catch below tells the user the details could not be loaded.
                    JSONObject data = json.getJSONArray("data").getJSONObject(0);

                    // --- PROTEKSI STATUS: JIKA SUDAH EXPIRED/BATAL, TENDANG KELUAR ---
                    String statusValidasi = data.getString("validasi_st");
                    // Compared case-insensitively; the screen closes before any timer starts, so
                    // no cancel request is sent for an already expired or cancelled payment.
                    if (statusValidasi.equalsIgnoreCase("Expired") || statusValidasi.equalsIgnoreCase("Batal")) {
                        Toast.makeText(PembayaranActivity.this, "Pesanan ini sudah kedaluwarsa.", Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }

                    // Read as a double but shown as a whole number below.
                    double tagihan = data.getDouble("final_harga");
                    String tipeMetode = data.getString("tipe_metode");

                    // --- SISA WAKTU DARI SISA DETIK SERVER ---
                    long sisaWaktu = 0;
                    // Server seconds are preferred over the device clock; e.g. sisa_detik 900
                    // gives 900,000 ms, first shown as "00:15:00".
                    if (data.has("sisa_detik")) {
                        sisaWaktu = data.getLong("sisa_detik") * 1000; // Langsung pakai hitungan server
                    } else {
                        // Cadangan kalau sisa_detik tidak dikirim
                        String expiredAt = data.getString("expired_at");
                        // Fallback parse uses the device's default time zone and clock, so a
                        // skewed clock shifts the result; a missing or unparseable expired_at
                        // throws into the catch below.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        Date expiredDate = sdf.parse(expiredAt);
                        sisaWaktu = expiredDate.getTime() - System.currentTimeMillis();
                    }

                    // Zero or negative time cancels at once, before the amount or instructions are
                    // shown.
                    if (sisaWaktu <= 0) {
                        batalkanOtomatis(); // Langsung batalkan kalau ternyata udah lewat
                        return;
                    }
                    startCountdown(sisaWaktu);

                    Locale localeID = new Locale("id", "ID");
                    // The cast drops any fraction, and Indonesian grouping already uses dots; e.g.
                    // 150000.0 becomes "150.000", shown as "Rp 150.000".
                    tvTagihan.setText("Rp " + String.format(localeID, "%,d", (int)tagihan).replace(",", "."));

                    // Any other tipe_metode value leaves both sections in their layout-default
                    // visibility.
                    if (tipeMetode.equalsIgnoreCase("Transfer Bank")) {
                        layoutTransferBank.setVisibility(View.VISIBLE);
                        layoutQris.setVisibility(View.GONE);

                        tvBankNama.setText(data.getString("nama_metode") + " a/n " + data.getString("atas_nama"));
                        tvNomorRekening.setText(data.getString("rekening_no"));
                        etAsalBank.setHint("Asal Bank (BCA/Mandiri/dll)");

                    } else if (tipeMetode.equalsIgnoreCase("QRIS")) {
                        layoutTransferBank.setVisibility(View.GONE);
                        layoutQris.setVisibility(View.VISIBLE);

                        String qrisFileName = data.getString("qris_gambar");
                        // The same URL feeds both the on-screen image and the download button.
                        String fullQrisUrl = ApiConfig.BASE_URL + "uploads/qris/" + qrisFileName;
                        Glide.with(PembayaranActivity.this).load(fullQrisUrl).placeholder(android.R.drawable.ic_menu_gallery).into(imgQrisCode);

                        // The download listener is attached only here, so the button does nothing
                        // until a QRIS response arrives.
                        btnDownloadQris.setOnClickListener(v -> downloadQrisImage(fullQrisUrl));

                        etNamaPengirim.setHint("Nama Akun E-Wallet (Contoh: Budi)");
                        etAsalBank.setHint("Aplikasi Bayar (GoPay/Dana)");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(PembayaranActivity.this, "Gagal mengambil rincian instruksi", Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onFailure(Call<ResponseBody> call, Throwable t) { Toast.makeText(PembayaranActivity.this, "Gagal mengambil rincian instruksi", Toast.LENGTH_SHORT).show(); }
        });
    }

    private void downloadQrisImage(String urlString) {
        // Disabled while the worker thread runs so repeated taps cannot start parallel downloads;
        // every path below re-enables it on the UI thread.
        btnDownloadQris.setEnabled(false);
        btnDownloadQris.setText("Menyimpan...");

        // Network I/O runs off the main thread, where Android throws NetworkOnMainThreadException.
        new Thread(() -> {
            try {
                URL url = new URL(urlString);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream returns null for a body it cannot decode; the compress call then
                // throws into the catch, which shows the connection message.
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();

                boolean isSaved = false;

                // Menggunakan MediaStore untuk Android 10+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    // The millisecond timestamp gives each save its own name, so repeated saves do
                    // not overwrite each other.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, "QRIS_Koneksi_" + System.currentTimeMillis() + ".jpg");
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

                    // From Android 10 an app can insert into the shared Pictures collection
                    // through MediaStore without storage permission; a null Uri or stream leaves
                    // isSaved false and shows the failure toast.
                    Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri != null) {
                        try (OutputStream outputStream = getContentResolver().openOutputStream(uri)) {
                            if (outputStream != null) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                                isSaved = true;
                            }
                        }
                    }
                } else {
                    // Fallback untuk Android 9 ke bawah
                    String imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
                    // Below Android 10 the file is written straight into the public Pictures
                    // directory, then scanned so the gallery lists it.
                    File image = new File(imagesDir, "QRIS_Koneksi_" + System.currentTimeMillis() + ".jpg");
                    try (FileOutputStream fos = new FileOutputStream(image)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    }
                    MediaScannerConnection.scanFile(this, new String[]{image.getAbsolutePath()}, null, null);
                    isSaved = true;
                }

                // Copied into an effectively final local so the UI lambda can capture it.
                boolean finalIsSaved = isSaved;
                // View and Toast calls must run on the UI thread, so the result is posted back.
                runOnUiThread(() -> {
                    btnDownloadQris.setEnabled(true);
                    btnDownloadQris.setText("Simpan QRIS ke Galeri");
                    if(finalIsSaved) {
                        Toast.makeText(this, "Berhasil disimpan ke Galeri!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "Gagal menyimpan gambar", Toast.LENGTH_SHORT).show();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    btnDownloadQris.setEnabled(true);
                    btnDownloadQris.setText("Simpan QRIS ke Galeri");
                    Toast.makeText(this, "Pastikan internet stabil!", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * Fields are trimmed and checked in order; only the first missing item is reported, so a blank
     * name hides a missing image.
     */
    private void validasiDanKirimKonfirmasi() {
        String namaPengirim = etNamaPengirim.getText().toString().trim();
        String asalBank = etAsalBank.getText().toString().trim();

        if (namaPengirim.isEmpty()) { Toast.makeText(this, "Nama Pengirim wajib diisi!", Toast.LENGTH_SHORT).show(); return; }
        if (asalBank.isEmpty()) { Toast.makeText(this, "Asal Bank/E-Wallet wajib diisi!", Toast.LENGTH_SHORT).show(); return; }
        if (selectedImageUri == null) { Toast.makeText(this, "Silakan pilih foto bukti pembayaran!", Toast.LENGTH_SHORT).show(); return; }

        // The amount is taken from the view, so it matches what the user sees, e.g. "Rp 150.000".
        String totalTagihanStr = tvTagihan.getText().toString();

        // --- KONFIRMASI PRA-UPLOAD ---
        DialogHelper.show(
                this,
                "Konfirmasi Pembayaran",
                "Pastikan bukti transfer yang Anda unggah sudah benar dan jumlah nominalnya PAS sesuai dengan total tagihan (" + totalTagihanStr + ") agar pembayaran dapat divalidasi oleh admin.",
                android.R.drawable.ic_dialog_info,
                "#1565C0", // Biru Utama
                "Ya, Sudah Pas",
                () -> {
                    // Kalau user sudah yakin, baru panggil fungsi kirim
                    prosesKirimKeServer(namaPengirim, asalBank);
                }
        );
    }

    /**
     * The button is disabled to block double submission; each outcome calls resetButton, including
     * a successful one just after finish.
     */
    private void prosesKirimKeServer(String namaPengirim, String asalBank) {
        btnKonfirmasiBayar.setEnabled(false);
        btnKonfirmasiBayar.setText("Mengirim Data...");

        try {
            // Each plain field becomes a text/plain multipart part built with OkHttp's (MediaType,
            // String) create overload.
            RequestBody idBody = RequestBody.create(MediaType.parse("text/plain"), pembayaranId);
            RequestBody namaBody = RequestBody.create(MediaType.parse("text/plain"), namaPengirim);
            RequestBody bankBody = RequestBody.create(MediaType.parse("text/plain"), asalBank);

            // The picked content Uri is copied into a cache file because the image part is built
            // from a File.
            File fileFoto = getFileFromUri(selectedImageUri);
            if (fileFoto == null) throw new Exception("Gagal membaca file gambar.");

            RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), fileFoto);
            // The server receives the image under the form field "file_bukti", with the temp
            // file's name.
            MultipartBody.Part fotoPart = MultipartBody.Part.createFormData("file_bukti", fileFoto.getName(), requestFile);

            ApiConfig.getApiService().konfirmasiPembayaran(idBody, namaBody, bankBody, fotoPart).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        if (response.body() != null) {
                            JSONObject json = new JSONObject(response.body().string());
                            Toast.makeText(PembayaranActivity.this, json.getString("pesan"), Toast.LENGTH_LONG).show();
                            // The server's "pesan" is shown for any parsed reply, but the screen
                            // closes only when status is "sukses".
                            if(json.getString("status").equals("sukses")) finish();
                        }
                    } catch (Exception e) { Toast.makeText(PembayaranActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show(); }
                    finally { resetButton(); }
                }
                @Override public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Toast.makeText(PembayaranActivity.this, "Gagal koneksi: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    resetButton();
                }
            });
        } catch (Exception e) {
            // Catches failures while preparing the request, such as the unreadable-image exception
            // above, before anything is sent.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            resetButton();
        }
    }

    /**
     * Streams the Uri in 1024-byte chunks into a new "bukti_bayar_*.jpg" file in the cache
     * directory, whatever the source type, and returns null on any failure so the caller can
     * report it.
     */
    private File getFileFromUri(Uri uri) {
        try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
            File tempFile = File.createTempFile("bukti_bayar_", ".jpg", getCacheDir());
            try (FileOutputStream out = new FileOutputStream(tempFile)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = inputStream.read(buf)) > 0) out.write(buf, 0, len);
            }
            return tempFile;
        } catch (Exception e) { e.printStackTrace(); return null; }
    }

    private void resetButton() {
        btnKonfirmasiBayar.setEnabled(true);
        btnKonfirmasiBayar.setText("Konfirmasi Pembayaran");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when no timer was started, e.g. after an early close or a failed fetch.
        if (countDownTimer != null) countDownTimer.cancel();
    }
}
