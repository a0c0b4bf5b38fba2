/*
 * Shows a form to add or edit a service package and posts it to the server with the session's JWT
 * token. A PAKET_DATA extra switches it to edit mode: the fields, category spinner and thumbnail
 * preview are filled from the model, and the package id and old photo name are kept to send back.
 * A picked photo is previewed at once through Glide. Meanwhile a background thread scales it to
 * fit 800 px, JPEG-encodes it and stores it as Base64, and saving waits for that thread. A
 * baseline of field values taken after onCreate lets back, cancel and the header arrow ask before
 * discarding edits.
 */
package com.example.koneksistudio.ui.admin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.example.koneksistudio.R;
import com.example.koneksistudio.config.ApiConfig;
import com.example.koneksistudio.model.PaketModel;
import com.example.koneksistudio.util.AuthStringRequest;
import com.example.koneksistudio.util.DialogHelper;
import com.example.koneksistudio.util.Toast;
import com.example.koneksistudio.util.VolleySingleton;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class FormPaketActivity extends AppCompatActivity {

    private TextView tvJudul;
    private EditText etNama, etHarga, etDurasi, etDeskripsi, etFasilitas;
    private Spinner spinnerKategori;
    private SwitchMaterial switchStatus;
    private MaterialButton btnSimpan, btnBatal;
    private CardView btnUpload;

    /**
     * Stays empty in add mode and is sent as paket_id in both modes.
     */
    private String paketId = "";
    /**
     * Base64 JPEG of the newest picked photo, empty until an encoding succeeds; a non-empty value
     * counts as a change and is sent as foto_base64.
     */
    private String encodedImage = "";
    /** The thread encoding the latest pick; saving waits for it, and an older pick's thread writes nothing. */
    private volatile Thread encodeThread;
    /**
     * Thumbnail name from the model, normalised so that null and "0" become empty; sent back as
     * nama_foto_lama.
     */
    private String namaFotoLama = "";

    // Variabel penampung di awal halaman dibuka
    private String initNama = "", initKategori = "", initHarga = "", initDurasi = "", initDeskripsi = "", initFasilitas = "";
    /**
     * Baseline compared by apakahAdaPerubahan; every init field is filled by simpanStateAwal.
     */
    private boolean initStatus = true;
    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity reaches the started state.
     */
    private final ActivityResultLauncher<Intent> imagePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A cancelled pick leaves both the preview and encodedImage unchanged.
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    Uri imageUri = result.getData().getData();

                    // 1. MUNCULKAN PREVIEW GAMBAR INSTAN MENGGUNAKAN GLIDE
                    tampilkanPreviewGambar(imageUri);

                    // 2. PROSES BITMAP (RESIZE & BASE64) DI BACKGROUND THREAD
                    (encodeThread = new Thread(() -> {
                        try {
                            InputStream imageStream = getContentResolver().openInputStream(imageUri);
                            // A stream that does not decode returns null, and the following
                            // getWidth throws; that is caught below, the admin is told and
                            // encodedImage is left unchanged.
                            Bitmap originalBitmap = BitmapFactory.decodeStream(imageStream);
                            imageStream.close();

                            // RESIZE: Batasi resolusi ke 800px
                            int MAX_RESOLUTION = 800;
                            // Fits the image into an 800 by 800 box, keeping its aspect ratio and
                            // enlarging small pictures too. For example, 4000x3000 gives ratio
                            // min(0.2, 0.267) = 0.2 and so 800x600, while 400x300 gives ratio 2
                            // and also ends at 800x600.
                            float ratio = Math.min((float) MAX_RESOLUTION / originalBitmap.getWidth(),
                                                   (float) MAX_RESOLUTION / originalBitmap.getHeight());
                            int width = Math.round(originalBitmap.getWidth() * ratio);
                            int height = Math.round(originalBitmap.getHeight() * ratio);
                            Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, width, height, false);

                            // KOMPRESI: 70% Kualitas
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);

                            // encodedImage is written from this background thread, only for the
                            // latest pick; simpanData waits for this thread before it sends.
                            String hasil = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
                            // encodeThread is assigned before start() runs this body, so the
                            // newest thread matches here and any older thread drops its result.
                            if (encodeThread == Thread.currentThread()) encodedImage = hasil;
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The toast is posted to the UI thread because this catch runs on the
                            // background thread; encodedImage keeps any earlier result.
                            runOnUiThread(() -> Toast.makeText(this, "Gagal memproses foto, silakan pilih ulang", Toast.LENGTH_SHORT).show());
                        }
                    })).start();
                }
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_form_paket);

        // Inisialisasi View
        tvJudul = findViewById(R.id.tv_judul_form_paket);
        etNama = findViewById(R.id.et_form_paket_nama);
        spinnerKategori = findViewById(R.id.spinner_form_paket_kategori);
        etHarga = findViewById(R.id.et_form_paket_harga);
        etDurasi = findViewById(R.id.et_form_paket_durasi);
        etDeskripsi = findViewById(R.id.et_form_paket_deskripsi);
        etFasilitas = findViewById(R.id.et_form_paket_fasilitas);
        switchStatus = findViewById(R.id.switch_form_paket_status);
        btnSimpan = findViewById(R.id.btn_form_paket_simpan);
        btnBatal = findViewById(R.id.btn_form_paket_batal);
        btnUpload = findViewById(R.id.btn_upload_thumbnail);

        // The price field reformats itself on every edit, so its text contains group separators
        // that simpanData strips again.
        setupCurrencyFormat(etHarga); // <- Mengaktifkan format harga

        setupDurasiValidation(etDurasi);

        if (getIntent().hasExtra("PAKET_DATA")) {
            PaketModel paket = (PaketModel) getIntent().getSerializableExtra("PAKET_DATA");
            paketId = paket.getPaketId();
            namaFotoLama = paket.getThumbnail();

            // Bersihkan nilai null dan string "0"
            if (namaFotoLama == null) namaFotoLama = "";
            if (namaFotoLama.equals("0")) namaFotoLama = "";

            tvJudul.setText("Edit Paket");
            etNama.setText(paket.getPaketNm());
            // This setText passes through the currency watcher set up above, so the stored price
            // appears already formatted.
            etHarga.setText(String.valueOf(paket.getHarga()));
            etDurasi.setText(String.valueOf(paket.getDurasi()));
            etDeskripsi.setText(paket.getDeskripsi());
            etFasilitas.setText(paket.getFasilitas());
            switchStatus.setChecked(paket.getActiveSt() == 1);

            // Spinner entries are matched case-insensitively; with no match the spinner keeps its
            // default item.
            if (paket.getKategori() != null) {
                for (int i = 0; i < spinnerKategori.getCount(); i++) {
                    if (spinnerKategori.getItemAtPosition(i).toString().equalsIgnoreCase(paket.getKategori())) {
                        spinnerKategori.setSelection(i);
                        break;
                    }
                }
            }

         // TAMPILKAN FOTO LAMA SAAT EDIT
            String fotoUrlToLoad = "";
            // Three forms of stored name are handled. A full http URL is used as is, and a name
            // starting with "koneksi" becomes an app drawable resource URI. Any other name is
            // loaded from the server's uploads path.
            if (!namaFotoLama.isEmpty()) {
                 // Cek apakah string sudah berupa URL lengkap (http) atau cuma nama file lokal
                 if (namaFotoLama.startsWith("http")) {
                      fotoUrlToLoad = namaFotoLama;
                 } else if (namaFotoLama.startsWith("koneksi")) {
                      // Drawable bawaan aplikasi, sama seperti di AdapterAdminPaket
                      fotoUrlToLoad = "android.resource://" + getPackageName() + "/drawable/" + namaFotoLama;
                 } else {
                      // URL server untuk mengambil gambar
                         fotoUrlToLoad = ApiConfig.BASE_URL + "uploads/" + namaFotoLama;
                 }
            }
            // Called even with an empty string, which shows the gallery icon and still hides the
            // upload text.
            tampilkanPreviewGambar(fotoUrlToLoad);
        }
        // Simpan state awal form setelah antrean UI diproses
        etNama.post(() -> {
             simpanStateAwal();
        });

        btnUpload.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            imagePickerLauncher.launch(intent);
        });

        btnBatal.setOnClickListener(v -> cekPerubahanDanKeluar());
        findViewById(R.id.btn_back_form_paket).setOnClickListener(v -> cekPerubahanDanKeluar()); // <- Tombol panah back di header

        // The system back button and back gesture go through the same unsaved-change check as the
        // two buttons.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                cekPerubahanDanKeluar(); // <- Panggil di sini juga
            }
        });

        btnSimpan.setOnClickListener(v -> simpanData());
    }

    /** The typed duration; input too long for an int gives 1, which is not a multiple of 15. */
    private static int bacaDurasi(String durasi) {
        // For example "45" gives 45, while text that does not parse as an int also falls to 1.
        try {
            return Integer.parseInt(durasi);
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private void setupDurasiValidation(EditText editText) {
        // Checks only when focus leaves a non-empty field, and only marks an error; simpanData
        // repeats the check and blocks the save. For example 40 gives 40 % 15 = 10 and shows the
        // error, while 90 passes.
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) { // Saat keyboard ditutup atau pindah ke inputan lain
                String input = editText.getText().toString().trim();
                if (!input.isEmpty()) {
                    int durasiInt = bacaDurasi(input);
                    if (durasiInt % 15 != 0) {
                        editText.setError("Durasi harus kelipatan 15 (Misal: 15, 30, 45, 60)");
                    }
                }
            }
        });
    }

    /**
     * Fungsi pembantu untuk menampilkan foto menggunakan Glide
     * dan menyembunyikan teks upload.
     */
    private void tampilkanPreviewGambar(Object uriOrUrl) {
        // 1. CARI KOMPONEN ViewGroup UTAMA (LinearLayout) di dalam btnUpload
        LinearLayout container = (LinearLayout) btnUpload.getChildAt(0);
        // 2. ambil child ke-0 (ImageView) & ke-1 (TextView teks upload)
        ImageView imgThumb = (ImageView) container.getChildAt(0);
        TextView tvText = (TextView) container.getChildAt(1);
        // 3. UBAH UKURAN KE MATCH_PARENT
        imgThumb.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
        imgThumb.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
        imgThumb.requestLayout();
        // 4. GUNAKAN TIPE SKALA CENTER_CROP
        imgThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Removes any tint or colour filter from the layout so the photo shows in its own colours.
        imgThumb.clearColorFilter();
        imgThumb.setImageTintList(null);
        // 5. SEMBUNYIKAN TEKS UPLOAD DARI LAYAR
        tvText.setVisibility(View.GONE);
        // 6. EKSEKUSI GLIDE UNTUK HASIL PREVIEW INSTAN
        if (uriOrUrl != null && !uriOrUrl.toString().isEmpty()) {
            Glide.with(this)
                 .load(uriOrUrl)
                 .placeholder(android.R.drawable.ic_menu_gallery) // Ikon placeholder
                 .error(android.R.drawable.ic_menu_report_image)   // Ikon error
                 .into(imgThumb);
        } else {
             imgThumb.setImageResource(android.R.drawable.ic_menu_gallery);
        }
    }

    private void setupCurrencyFormat(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            // Last text this watcher wrote; a change equal to it comes from the watcher's own
            // setText and is skipped.
            private String current = "";
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().equals(current)) {
                    // The watcher is detached during the rewrite so its own setText does not
                    // re-enter this method.
                    editText.removeTextChangedListener(this);
                    // Strips dots, commas, whitespace and the letters R and p, then regroups the
                    // number for the Indonesian locale. For example, typing 0 after "15.000" gives
                    // "150000", which is shown as "150.000".
                    String cleanString = s.toString().replaceAll("[.,Rp\\s]", "");
                    if (!cleanString.isEmpty()) {
                        double parsed = Double.parseDouble(cleanString);
                        String formatted = NumberFormat.getNumberInstance(new Locale("id", "ID")).format(parsed);
                        current = formatted;
                        editText.setText(formatted);
                        // The cursor moves to the end because the inserted separators shift every
                        // position.
                        editText.setSelection(formatted.length());
                    } else {
                        current = "";
                        editText.setText("");
                    }
                    editText.addTextChangedListener(this);
                }
            }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    private void simpanStateAwal() {
        initNama = etNama.getText().toString().trim();

        // PENGAMAN: Cek dulu apakah kategori sudah ter-load (Mencegah error Null Pointer)
        if (spinnerKategori.getSelectedItem() != null) {
            initKategori = spinnerKategori.getSelectedItem().toString();
        } else {
            initKategori = "";
        }

        initHarga = etHarga.getText().toString().trim();
        initDurasi = etDurasi.getText().toString().trim();
        initDeskripsi = etDeskripsi.getText().toString().trim();
        initFasilitas = etFasilitas.getText().toString().trim();
        initStatus = switchStatus.isChecked();
    }

    // Pengecek perubahan
    // Fungsi ini selalu membandingkan teks di EditText saat ini dengan variabel initNama dst.
    private boolean apakahAdaPerubahan() {
        // Ambil teks dari Spinner dengan pengaman (Null-Safe)
        String currentKategori = (spinnerKategori.getSelectedItem() != null) ? spinnerKategori.getSelectedItem().toString() : "";

        // Fields are compared after trimming, so added spaces alone do not count as a change.
        return !initNama.equals(etNama.getText().toString().trim()) ||
               !initKategori.equals(currentKategori) ||
               !initHarga.equals(etHarga.getText().toString().trim()) ||
               !initDurasi.equals(etDurasi.getText().toString().trim()) ||
               !initDeskripsi.equals(etDeskripsi.getText().toString().trim()) ||
               !initFasilitas.equals(etFasilitas.getText().toString().trim()) ||
               initStatus != switchStatus.isChecked() ||
               !encodedImage.isEmpty(); // Jika user memilih foto baru, pasti berubah!
    }

    // Logika saat tombol Back / Batal ditekan
    private void cekPerubahanDanKeluar() {
        if (apakahAdaPerubahan()) {
            // finish is passed as the callback for the "Ya, Batal" action, so the form closes only
            // through that action when something changed.
            DialogHelper.show(this,
                    "Batalkan Perubahan?",
                    "Data yang sudah kamu ketik akan hilang jika dibatalkan.",
                    android.R.drawable.ic_dialog_info,
                    "#1565C0", // Warna Biru
                    "Ya, Batal",
                    () -> finish());
        } else {
            finish();
        }
    }

    private void simpanData() {
        String nama = etNama.getText().toString().trim();
        String kategori = spinnerKategori.getSelectedItem().toString();
        // Separators are stripped so the server receives digits only; for example "150.000"
        // becomes "150000".
        String hargaRaw = etHarga.getText().toString().replaceAll("[.,Rp\\s]", "");
        String durasi = etDurasi.getText().toString().trim();
        String desk = etDeskripsi.getText().toString().trim();
        String fasil = etFasilitas.getText().toString().trim();
        int activeSt = switchStatus.isChecked() ? 1 : 0;

        if (nama.isEmpty() || hargaRaw.isEmpty() || durasi.isEmpty()) {
            Toast.makeText(this, "Nama, Harga, dan Durasi wajib diisi!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Durasi wajib kelipatan 15
        int durasiInt = bacaDurasi(durasi);
        // Input that does not parse gets 1 from bacaDurasi and is rejected here as well.
        if (durasiInt % 15 != 0) {
            etDurasi.setError("Durasi harus kelipatan 15 (Misal: 15, 30, 45, 60)");
            etDurasi.requestFocus(); // Oper kursor ke kolom error
            Toast.makeText(this, "Perbaiki kolom durasi terlebih dahulu", Toast.LENGTH_SHORT).show();
            return;
        }

        // The photo picked last is sent, so its encoding must have finished.
        if (encodeThread != null) {
            try {
                // join blocks the UI thread until the latest encoding ends. If interrupted, the
                // interrupt flag is restored and the save continues with whatever encodedImage
                // holds.
                encodeThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // Ambil token JWT dari sesi
        SharedPreferences prefs = getSharedPreferences("KoneksiSession", MODE_PRIVATE);
        // Without a stored user id, "Admin" is sent; without a token, an empty one is handed to
        // AuthStringRequest.
        String userId = prefs.getString("user_id", "Admin");
        String token = prefs.getString("jwt_token", "");

        // Disabled against a second submit. Each failure path below restores the button, while
        // success leaves it disabled until finish.
        btnSimpan.setEnabled(false);
        btnSimpan.setText("Menyimpan...");

        String url = ApiConfig.BASE_URL + "admin/paket/simpan_paket.php";

        AuthStringRequest request = new AuthStringRequest(Request.Method.POST, url, token,
            response -> {
                try {
                    JSONObject json = new JSONObject(response);
                    // The server's message is shown for success and failure alike; a missing key
                    // jumps to the catch, which only re-enables the button.
                    Toast.makeText(this, json.getString("pesan"), Toast.LENGTH_SHORT).show();
                    if (json.getString("status").equals("sukses")) {
                        // Closing is delayed 1.5 s so the message toast is seen first.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> finish(), 1500);
                    } else {
                        btnSimpan.setEnabled(true);
                        btnSimpan.setText("Simpan Paket");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    btnSimpan.setEnabled(true);
                    btnSimpan.setText("Simpan Paket");
                }
            },
            error -> {
                btnSimpan.setEnabled(true);
                btnSimpan.setText("Simpan Paket");
                Toast.makeText(this, "Gagal koneksi ke server", Toast.LENGTH_SHORT).show();
            }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("paket_id", paketId);
                params.put("paket_nm", nama);
                params.put("kategori_tx", kategori);
                params.put("normal_harga", hargaRaw);
                params.put("durasi_menit", durasi);
                params.put("deskripsi_tx", desk);
                params.put("fasilitas_tx", fasil);
                params.put("active_st", String.valueOf(activeSt));
                params.put("nama_foto_lama", namaFotoLama);
                // Empty when no new photo was encoded, in which case nama_foto_lama carries the
                // existing thumbnail name.
                params.put("foto_base64", encodedImage);
                params.put("user_id", userId);
                return params;
            }
        };

        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }
}
