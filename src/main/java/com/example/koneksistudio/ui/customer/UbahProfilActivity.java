/*
 * Edits the customer's name, email and WhatsApp number stored in the "KoneksiSession" preferences.
 * onCreate loads the three values, shows them, and keeps them as the originals. Both the back
 * arrow and system back go through cekPerubahanDanKembali, which asks for confirmation before
 * discarding edits. Saving validates the form, normalises the number to a 62-prefixed string of
 * digits, and posts it with the JWT to customer/update_profil.php. On "sukses" it writes the new
 * values back to preferences and closes the screen 1500 ms later.
 */
package com.example.koneksistudio.ui.customer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.example.koneksistudio.R;
import com.example.koneksistudio.config.ApiConfig;
import com.example.koneksistudio.util.AuthStringRequest;
import com.example.koneksistudio.util.DialogHelper;
import com.example.koneksistudio.util.Toast;
import com.example.koneksistudio.util.VolleySingleton;
import com.google.android.material.button.MaterialButton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UbahProfilActivity extends AppCompatActivity {

    private ImageButton btnBack;
    private EditText etNama, etEmail, etWa;
    private MaterialButton btnSimpan;
    /**
     * These preferences are both the source of the original values and the place that a successful
     * save writes to.
     */
    private SharedPreferences sharedPreferences;

    // Variabel untuk mencatat data awal
    private String dataAwalNama, dataAwalEmail, dataAwalWa;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_edit_profil);

        // Inisialisasi elemen UI
        btnBack = findViewById(R.id.btn_back_edit);
        etNama = findViewById(R.id.et_edit_nama);
        etEmail = findViewById(R.id.et_edit_email);
        etWa = findViewById(R.id.et_edit_wa);
        btnSimpan = findViewById(R.id.btn_simpan_profil);

        sharedPreferences = getSharedPreferences("KoneksiSession", MODE_PRIVATE);

        // Ambil data awal saat sebelum diedit
        dataAwalNama = sharedPreferences.getString("lengkap_nm", "");
        // These originals are what cekPerubahanDanKembali compares the live text against.
        dataAwalEmail = sharedPreferences.getString("email_tx", "");
        dataAwalWa = sharedPreferences.getString("whatsapp_no", "");

        // Tampilkan data awal ke layar
        etNama.setText(dataAwalNama);
        etEmail.setText(dataAwalEmail);
        etWa.setText(dataAwalWa);

        // 1. TOMBOL PANAH (< DI HP)
        btnBack.setOnClickListener(v -> {
            cekPerubahanDanKembali();
        });

        // 2. TOMBOL BACK BAWAAN HP (Bantuan Gestur)
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // The callback is registered as enabled, so system back always goes through the
            // unsaved-changes check and never closes the screen directly.
            @Override
            public void handleOnBackPressed() {
                cekPerubahanDanKembali();
            }
        });

        // 3. TOMBOL SIMPAN
        btnSimpan.setOnClickListener(view -> {
            prosesUbahProfil();
        });
    }

    private void prosesUbahProfil() {
        // The trimmed values are used for validation, the request body and the preferences update.
        String nama = etNama.getText().toString().trim();
        String email = etEmail.getText().toString().trim();
        String wa = etWa.getText().toString().trim();

        // A field holding only spaces counts as empty after trimming.
        if (nama.isEmpty() || email.isEmpty() || wa.isEmpty()) {
            Toast.makeText(this, "Semua form wajib diisi!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Validasi email sederhana
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            etEmail.setError("Format email tidak valid");
            return;
        }

        // ===== VALIDASI && NORMALISASI NOMOR WHATSAPP =====
        // Hapus semua karakter selain angka dan +
        String waFormatted = wa.replaceAll("[^0-9+]", "");

        // Konversi prefix +62 ke 62, 0 ke 62, 8 ke 628
        if (waFormatted.startsWith("+62")) {
            // For example, "+62 812-3456-7890" is reduced to "+6281234567890" and then to
            // "6281234567890". "08123456789" becomes "628123456789", and "812345678" becomes
            // "62812345678".
            waFormatted = "62" + waFormatted.substring(3);
        } else if (waFormatted.startsWith("0")) {
            waFormatted = "62" + waFormatted.substring(1);
        } else if (waFormatted.startsWith("8")) {
            waFormatted = "62" + waFormatted;
        }

        // Hapus + yang mungkin tersisa
        waFormatted = waFormatted.replace("+", "");

        // Validasi format WA (62 diikuti 9-13 digit)
        if (!waFormatted.matches("62\\d{9,13}")) {
            // The pattern allows 62 followed by 9 to 13 digits, so the whole string is 11 to 15
            // characters long.
            etWa.setError("Nomor WA tidak valid (minimal 10 angka, contoh: 0812xxx atau 62812xxx)");
            return;
        }

        // Update dengan nilai yang sudah dinormalisasi
        final String nomorWaFinal = waFormatted;
        // ===== END VALIDASI WA =====

        btnSimpan.setEnabled(false);
        // The button stays disabled while the request is pending, which blocks a second submit.
        // Both callbacks enable it again.
        btnSimpan.setText("Menyimpan...");

        final String userId = sharedPreferences.getString("user_id", "");
        String url = ApiConfig.BASE_URL + "customer/update_profil.php";
        String jwtToken = sharedPreferences.getString("jwt_token", "");

        AuthStringRequest stringRequest = new AuthStringRequest(Request.Method.POST, url, jwtToken,
                response -> {
                    btnSimpan.setEnabled(true);
                    btnSimpan.setText("Simpan Perubahan");

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // getString throws when "status" is missing, as it does for "pesan" below,
                        // and either case ends in the "Error parsing data" toast.
                        String status = jsonObject.getString("status");

                        if (status.equals("sukses")) {
                            // Update data di SharedPreferences agar tersimpan
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // Preferences get the trimmed name and email and the normalised
                            // number, so the next time this screen opens it shows the saved form.
                            editor.putString("lengkap_nm", nama);
                            editor.putString("email_tx", email);
                            editor.putString("whatsapp_no", nomorWaFinal); // Simpan nomor yang dinormalisasi
                            editor.apply();

                            // After the toast the screen finishes 1500 ms later through a
                            // main-looper Handler. The save button is already enabled during that
                            // wait.
                            Toast.makeText(this, "Profil berhasil diupdate!", Toast.LENGTH_SHORT).show();

                            // Tutup halaman setelah sukses
                            new Handler(Looper.getMainLooper()).postDelayed(() -> finish(), 1500);
                        } else {
                            Toast.makeText(this, jsonObject.getString("pesan"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(this, "Error parsing data", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    btnSimpan.setEnabled(true);
                    btnSimpan.setText("Simpan Perubahan");
                    Toast.makeText(this, "Koneksi server gagal", Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // This map is built from values captured when Save was tapped, so later edits to
                // the fields do not change the body.
                Map<String, String> params = new HashMap<>();
                params.put("user_id", userId);
                params.put("nama", nama);
                params.put("email", email);
                params.put("wa", nomorWaFinal); // Gunakan nomor yang sudah dinormalisasi
                return params;
            }
        };

        // This queues the request using the activity as context, while the fragments pass the
        // application context.
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    // Fungsi pintar untuk cek perubahan isi form
    private void cekPerubahanDanKembali() {
        // Bandingkan isi form saat ini dengan data awal
        boolean isDataBerubah = !etNama.getText().toString().equals(dataAwalNama) ||
                !etEmail.getText().toString().equals(dataAwalEmail) ||
                !etWa.getText().toString().equals(dataAwalWa);

        // The comparison uses the untrimmed text. Adding only a trailing space therefore counts as
        // a change and brings up the dialog.
        if (isDataBerubah) {
            // Memunculkan Dialog Konfirmasi
            DialogHelper.show(this, "Batalkan?", "Ada perubahan belum disimpan",
                android.R.drawable.ic_dialog_alert, "#EF4444", "Ya, Buang", () -> {
                    // Only the "Ya, Buang" action closes the screen. If the dialog is dismissed,
                    // the edits stay on the form.
                    finish();
                });
        } else {
            // Jika tidak ada perubahan, tutup halaman tanpa mengganggu
            finish();
        }
    }
}
