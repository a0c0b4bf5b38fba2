/*
 * Lets a signed-in customer change their password. A click on the save button runs
 * prosesGantiSandi, which checks the three fields locally and then posts the old and new password
 * with the stored user id to the server. The screen closes only when the server answers with
 * status "sukses". The save button stays disabled while the request runs, and whichever Volley
 * callback fires re-enables it.
 */
package com.example.koneksistudio.ui.customer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.example.koneksistudio.R;
import com.example.koneksistudio.config.ApiConfig;
import com.example.koneksistudio.util.Toast;
import com.example.koneksistudio.util.VolleySingleton;
import com.google.android.material.button.MaterialButton;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class GantiPasswordActivity extends AppCompatActivity {

    /**
     * Lookaheads require at least one digit, one lowercase and one uppercase ASCII letter, and
     * .{8,} requires eight or more characters of any kind; for example "Abcdefg1" passes while
     * "abcdefg1" fails for lack of an uppercase letter.
     */
    private static final Pattern PASSWORD_PATTERN = Pattern.compile("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z]).{8,}$");

    private ImageButton btnBack;
    private EditText etPassLama, etPassBaru, etPassKonfirm;
    private com.google.android.material.button.MaterialButton btnSimpan;
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_ubah_password);

        // Inisialisasi Komponen UI
        btnBack = findViewById(R.id.btn_back_pass);
        etPassLama = findViewById(R.id.et_pass_lama);
        etPassBaru = findViewById(R.id.et_pass_baru);
        etPassKonfirm = findViewById(R.id.et_konfirmasi_pass);
        btnSimpan = findViewById(R.id.btn_simpan_pass);
        // Session store whose "user_id" entry is read later and sent with the request.
        sharedPreferences = getSharedPreferences("KoneksiSession", MODE_PRIVATE);

        btnBack.setOnClickListener(v -> finish());
        btnSimpan.setOnClickListener(v -> prosesGantiSandi());
    }

    private void prosesGantiSandi() {
        String passLama = etPassLama.getText().toString().trim();
        String passBaru = etPassBaru.getText().toString().trim();
        String konfirm = etPassKonfirm.getText().toString().trim();

        // Fields are trimmed first, so input of only spaces counts as empty, and leading or
        // trailing spaces in a password are dropped before it is checked and sent.
        if (passLama.isEmpty() || passBaru.isEmpty() || konfirm.isEmpty()) {
            Toast.makeText(this, "Semua form wajib diisi!", Toast.LENGTH_SHORT).show();
            return;
        }

        // The format rule runs before the match check, so a weak new password is reported on the
        // new-password field even when the confirmation also differs.
        if (!PASSWORD_PATTERN.matcher(passBaru).matches()) {
            etPassBaru.setError("Sandi min 8 kar, harus ada angka, huruf besar & kecil");
            return;
        }

        // The confirmation is only compared here and is never sent to the server.
        if (!passBaru.equals(konfirm)) {
            etPassKonfirm.setError("Konfirmasi sandi tidak cocok!");
            return;
        }

        // Disabling the button keeps further clicks from queueing duplicate requests until one of
        // the callbacks below restores it.
        btnSimpan.setEnabled(false);
        btnSimpan.setText("Memproses...");

        String userId = sharedPreferences.getString("user_id", "");
        String url = ApiConfig.BASE_URL + "customer/update_password.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    btnSimpan.setEnabled(true);
                    btnSimpan.setText("Simpan Sandi Baru");

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // The server's "pesan" text is shown whatever the status; a missing
                        // "pesan" or "status" key, or a body that is not JSON, lands in the catch
                        // below.
                        Toast.makeText(GantiPasswordActivity.this, jsonObject.getString("pesan"), Toast.LENGTH_SHORT).show();

                        if (jsonObject.getString("status").equals("sukses")) {
                            finish(); // Kembali jika berhasil
                        }
                    } catch (JSONException e) {
                        Toast.makeText(GantiPasswordActivity.this, "Gagal memproses respon", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    btnSimpan.setEnabled(true);
                    btnSimpan.setText("Simpan Sandi Baru");
                    Toast.makeText(GantiPasswordActivity.this, "Koneksi server gagal", Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", userId);
                params.put("pass_lama", passLama);
                params.put("pass_baru", passBaru);
                return params;
            }
        };

        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }
}
