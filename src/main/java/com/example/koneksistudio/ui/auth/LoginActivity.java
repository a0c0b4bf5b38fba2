/*
 * Opens either a main screen or the login form. onCreate checks the stored session first; if a
 * user_id exists, it forwards by role and finishes without inflating a layout. Otherwise
 * prosesLogin posts the email and password with Volley. On success it writes the returned fields
 * into the "KoneksiSession" preferences and forwards the same way, so the next launch takes the
 * shortcut.
 */
package com.example.koneksistudio.ui.auth;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.example.koneksistudio.R;
import com.example.koneksistudio.config.ApiConfig;
import com.example.koneksistudio.ui.admin.MainActivityAdmin;
import com.example.koneksistudio.ui.customer.MainActivityCustomer;
import com.example.koneksistudio.util.Toast;
import com.example.koneksistudio.util.VolleySingleton;
import com.google.android.material.button.MaterialButton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Launcher: signs in with e-mail and password and stores the session in "KoneksiSession" (all
 * values as Strings). A stored session skips the form and opens its role's main screen directly.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText edtEmail, edtPassword;
    private MaterialButton btnMasuk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sesi tersimpan: langsung ke halaman utama sesuai role
        SharedPreferences sesi = getSharedPreferences("KoneksiSession", MODE_PRIVATE);
        // An empty user_id sends the user to the form; empty is also the default when no session
        // is stored.
        if (!sesi.getString("user_id", "").isEmpty()) {
            bukaHalamanUtama(sesi.getString("role_nm", ""));
            // Returning here skips setContentView and the view lookups, so the view fields stay
            // null for a forwarded session.
            return;
        }

        setContentView(R.layout.activity_auth_login);
        edtEmail = findViewById(R.id.edt_email);
        edtPassword = findViewById(R.id.edt_password);
        btnMasuk = findViewById(R.id.btn_masuk);

        btnMasuk.setOnClickListener(v -> prosesLogin());
    }

    private void prosesLogin() {
        String email = edtEmail.getText().toString().trim();
        String password = edtPassword.getText().toString().trim();

        // Both fields are trimmed before this check, so input made only of spaces counts as empty
        // and no request is sent.
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Email dan password wajib diisi!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Tombol dimatikan selama request berjalan agar tidak terkirim dua kali
        btnMasuk.setEnabled(false);

        String url = ApiConfig.BASE_URL + "auth/login.php";
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            // Re-enabled at the start of both the success and the error callbacks, so every
            // outcome frees the button for another attempt.
            btnMasuk.setEnabled(true);
            try {
                JSONObject json = new JSONObject(response);
                if (json.getString("status").equals("sukses")) {
                    JSONObject data = json.getJSONObject("data");
                    String role = data.optString("role_nm", "");

                    // Missing fields are saved as empty strings. A missing user_id therefore
                    // stores "", which the check in onCreate treats as logged out.
                    getSharedPreferences("KoneksiSession", MODE_PRIVATE).edit()
                            .putString("user_id", data.optString("user_id", ""))
                            .putString("jwt_token", data.optString("token", ""))
                            .putString("role_nm", role)
                            .putString("lengkap_nm", data.optString("lengkap_nm", ""))
                            .putString("email_tx", data.optString("email_tx", ""))
                            .putString("whatsapp_no", data.optString("whatsapp_no", ""))
                            .apply();

                    bukaHalamanUtama(role);
                } else {
                    Toast.makeText(this, json.optString("pesan", "Login gagal"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Terjadi kesalahan parsing", Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            btnMasuk.setEnabled(true);
            Toast.makeText(this, "Koneksi gagal, periksa jaringan Anda", Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", email);
                params.put("password", password);
                return params;
            }
        };
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    private void bukaHalamanUtama(String role) {
        // Only a role equal to "admin", ignoring case, opens the admin screen; any other value,
        // empty included, opens the customer screen.
        Class<?> tujuan = role.equalsIgnoreCase("admin") ? MainActivityAdmin.class : MainActivityCustomer.class;
        startActivity(new Intent(this, tujuan));
        // Finishing removes the login screen from the back stack, so Back from the main screen
        // does not return here.
        finish();
    }
}
