/*
 * Shows a form to add or edit one payment method and posts it to the server. When the launching
 * intent carries a METODE_DATA extra, the screen enters edit mode: it fills the fields from that
 * model and later sends its id. Otherwise it creates a new entry. The type spinner switches
 * between a bank-account section and a QRIS image section. A gallery image is held as a bitmap
 * until saving, when it is PNG-compressed and Base64-encoded into the POST parameters.
 */
package com.example.koneksistudio.ui.admin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.example.koneksistudio.R;
import com.example.koneksistudio.config.ApiConfig;
import com.example.koneksistudio.model.MetodeModel;
import com.example.koneksistudio.util.Toast;
import com.example.koneksistudio.util.VolleySingleton;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FormMetodeActivity extends AppCompatActivity {

    private ImageButton btnBack;
    private TextView tvTitle;
    private Spinner spinnerTipe;
    private EditText etNama, etAtasNama, etRekening;
    private LinearLayout layoutRekening, layoutQris;
    private MaterialCardView cardUploadQris;
    private TextView tvNamaFileQris;
    private SwitchMaterial switchStatus;
    private MaterialButton btnSimpan;

    /**
     * Set only from the intent extra and null when adding, so every read of it sits behind an
     * isEditMode check.
     */
    private MetodeModel metodeData = null;
    private boolean isEditMode = false;

    /**
     * Request code matched in onActivityResult to recognise the result of the gallery pick.
     */
    private static final int PICK_IMAGE_REQUEST = 1;
    /**
     * Newly picked QRIS image; it stays null until a pick succeeds, and while it is null no image
     * parameter is sent.
     */
    private Bitmap bitmapQris = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_form_metode);

        // Edit mode is decided before initViews because the title set there reads isEditMode.
        if (getIntent().hasExtra("METODE_DATA")) {
            metodeData = (MetodeModel) getIntent().getSerializableExtra("METODE_DATA");
            isEditMode = true;
        }

        initViews();
        setupSpinner();

        // populateData runs after setupSpinner so that setSelection targets an adapter that
        // already holds both types.
        if (isEditMode) {
            populateData();
        }
    }

    private void initViews() {
        btnBack = findViewById(R.id.btn_back_form_metode);
        tvTitle = findViewById(R.id.tv_title_form_metode);
        spinnerTipe = findViewById(R.id.spinner_tipe_metode);
        etNama = findViewById(R.id.et_nama_metode);
        etAtasNama = findViewById(R.id.et_atas_nama);
        etRekening = findViewById(R.id.et_nomor_rekening);
        layoutRekening = findViewById(R.id.layout_rekening);
        layoutQris = findViewById(R.id.layout_qris);
        cardUploadQris = findViewById(R.id.card_upload_qris);
        tvNamaFileQris = findViewById(R.id.tv_nama_file_qris);
        switchStatus = findViewById(R.id.switch_status_metode);
        btnSimpan = findViewById(R.id.btn_simpan_metode);

        tvTitle.setText(isEditMode ? "Edit Metode Pembayaran" : "Tambah Metode Baru");

        btnBack.setOnClickListener(v -> finish());
        cardUploadQris.setOnClickListener(v -> pilihGambar());
        btnSimpan.setOnClickListener(v -> simpanData());
    }

    private void setupSpinner() {
        // These labels are sent as tipe_metode and compared literally in simpanData and
        // populateData, so their text must stay in step with those checks.
        String[] tipeList = {"Transfer Bank", "QRIS"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, tipeList);
        spinnerTipe.setAdapter(adapter);

        spinnerTipe.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) { // Transfer Bank
                    layoutRekening.setVisibility(View.VISIBLE);
                    layoutQris.setVisibility(View.GONE);
                } else { // QRIS
                    layoutRekening.setVisibility(View.GONE);
                    layoutQris.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    private void populateData() {
        // Any type other than exactly "QRIS" selects the bank-transfer entry.
        if (metodeData.getTipeMetode().equals("QRIS")) {
            spinnerTipe.setSelection(1);
        } else {
            spinnerTipe.setSelection(0);
        }

        etNama.setText(metodeData.getNamaMetode());
        etAtasNama.setText(metodeData.getAtasNama());
        // "-" is the placeholder simpanData stores for QRIS methods, so it is not shown as an
        // account number.
        if (!metodeData.getRekeningNo().equals("-")) {
            etRekening.setText(metodeData.getRekeningNo());
        }
        switchStatus.setChecked(metodeData.getActiveSt() == 1);

        // The existing image is not downloaded; only the label changes, and no image is sent
        // unless a new one is picked.
        if (metodeData.getTipeMetode().equals("QRIS") && !metodeData.getQrisGambarUrl().isEmpty()) {
            tvNamaFileQris.setText("Gambar sudah ada. Klik untuk ubah.");
        }
    }

    private void pilihGambar() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without a content URI is ignored and leaves any earlier
        // bitmap in place.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri filePath = data.getData();
            try {
                // The full-size bitmap is decoded on the main thread; on a read failure the admin
                // is told and the label is not updated.
                bitmapQris = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);
                tvNamaFileQris.setText("Gambar berhasil dipilih");
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "Gagal membaca gambar, silakan pilih ulang", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void simpanData() {
        String tipe = spinnerTipe.getSelectedItem().toString();
        String nama = etNama.getText().toString().trim();
        String atasNama = etAtasNama.getText().toString().trim();
        String rekening = etRekening.getText().toString().trim();
        String activeSt = switchStatus.isChecked() ? "1" : "0";

        // Checks stop at the first failure; the account number is required only when the type is
        // Transfer Bank.
        if (nama.isEmpty() || atasNama.isEmpty()) {
            Toast.makeText(this, "Nama dan Atas Nama harus diisi", Toast.LENGTH_SHORT).show();
            return;
        }
        if (tipe.equals("Transfer Bank") && rekening.isEmpty()) {
            Toast.makeText(this, "Nomor rekening harus diisi", Toast.LENGTH_SHORT).show();
            return;
        }

        // A QRIS save always sends "-" as the account number, whatever was typed, and populateData
        // hides that value on the next edit.
        if (tipe.equals("QRIS")) rekening = "-";

        String adminName = "Admin";
        String url = ApiConfig.BASE_URL + "admin/metode/simpan_metode.php";

        // Copied to an effectively final variable because the anonymous request class cannot
        // capture the reassigned rekening.
        String finalRekening = rekening;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
            response -> {
                try {
                    JSONObject obj = new JSONObject(response);
                    // A missing "status" or "pesan" key throws JSONException; the user is told
                    // the reply could not be read.
                    if (obj.getString("status").equals("sukses")) {
                        Toast.makeText(this, "Berhasil disimpan", Toast.LENGTH_SHORT).show();
                        // Closing is delayed 1.5 s so the success toast is seen before the screen
                        // goes away.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> finish(), 1500);
                    } else {
                        Toast.makeText(this, obj.getString("pesan"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Kesalahan parsing data", Toast.LENGTH_SHORT).show();
                }
            }, error -> Toast.makeText(this, "Gagal koneksi ke server", Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // metode_id is added only in edit mode; a new method is posted without it.
                if (isEditMode) {
                    params.put("metode_id", String.valueOf(metodeData.getMetodeId()));
                }
                params.put("tipe_metode", tipe);
                params.put("nama_metode", nama);
                params.put("rekening_no", finalRekening);
                params.put("atas_nama", atasNama);
                params.put("active_st", activeSt);
                params.put("admin_name", adminName);

                // The image goes only with a QRIS save after a new pick; switching the type to
                // Transfer Bank keeps the bitmap but sends nothing.
                if (bitmapQris != null && tipe.equals("QRIS")) {
                    String encodedImage = android.util.Base64.encodeToString(getFileDataFromDrawable(bitmapQris), android.util.Base64.DEFAULT);
                    params.put("qris_gambar_base64", encodedImage);
                }
                return params;
            }
        };

        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Returns PNG bytes of the bitmap at its full picked resolution; PNG is lossless, so
     * Bitmap.compress ignores the quality value 80.
     */
    public byte[] getFileDataFromDrawable(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }
}
