/*
 * Shows a form for creating or editing a promo and posts it to the backend as form fields. Edit
 * mode is detected from a serialized PromoModel extra, which pre-fills the views. After that, a
 * snapshot of every field is taken so that leaving can be guarded by a discard-confirmation
 * dialog. Money fields are shown with Indonesian thousand separators while typing and stripped
 * back to plain digits for comparison and upload. Dates and times chosen in pickers are kept
 * separately as raw strings, and those raw strings are what gets saved.
 */
package com.example.koneksistudio.ui.admin;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.example.koneksistudio.R;
import com.example.koneksistudio.config.ApiConfig;
import com.example.koneksistudio.model.PromoModel;
import com.example.koneksistudio.util.AuthStringRequest;
import com.example.koneksistudio.util.DialogHelper;
import com.example.koneksistudio.util.Toast;
import com.example.koneksistudio.util.VolleySingleton;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class FormPromoActivity extends AppCompatActivity {

    private TextView tvJudul, tvTglMulai, tvTglSelesai, tvJamMulai, tvJamSelesai;
    private EditText etNama, etKode, etNilai, etMinBeli, etMaksPotong, etKuota, etInstruksi;
    private RadioGroup rgTipe;
    private RadioButton rbNominal, rbPersen;
    private SwitchMaterial switchSyarat, switchAktif;
    private MaterialButton btnSimpan;

    /**
     * Stays empty when the activity is opened without PROMO_DATA; it is sent as promo_id either
     * way.
     */
    private String promoId = "";
    /**
     * Server-format values from the pickers or the edited promo, yyyy-MM-dd for dates and HH:mm:ss
     * for times. Empty means not chosen yet.
     */
    private String rawTglMulai = "", rawTglSelesai = "";
    private String rawJamMulai = "", rawJamSelesai = "";

    /**
     * Snapshot taken by simpanStateAwal. apakahAdaPerubahan compares the live form against these
     * to decide whether leaving needs confirmation.
     */
    private String initNama = "", initKode = "", initNilai = "", initMinBeli = "";
    private String initMaksPotong = "", initKuota = "", initInstruksi = "";
    private String initTglMulai = "", initTglSelesai = "", initJamMulai = "", initJamSelesai = "";
    private boolean initSyarat = false;
    private boolean initAktif = true;
    private boolean initIsNominal = true;

    /**
     * Each field gets its own watcher instance because each one remembers the last text it wrote.
     * currencyWatcherNilai is kept so it can be detached and re-attached when the discount type
     * changes.
     */
    private TextWatcher currencyWatcherMin, currencyWatcherMaks, currencyWatcherNilai;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_form_promo);

        initViews();
        // Watchers and the type listener are installed before cekStatusDataEdit, so the pre-filled
        // values are already reformatted and the radio listener has already run by the time the
        // snapshot is taken.
        setupCurrencyWatchers();
        setupListeners();

        cekStatusDataEdit();
        // Posted to the view's message queue so the snapshot is taken after the edit-mode setText
        // calls and their listeners have finished, not in the middle of onCreate.
        etNama.post(this::simpanStateAwal);

        // Routes the system back gesture through the same unsaved-changes check as the back and
        // cancel buttons.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                cekPerubahanDanKeluar();
            }
        });
    }

    private void initViews() {
        tvJudul = findViewById(R.id.tv_judul_form_promo);
        etNama = findViewById(R.id.et_form_promo_nama);
        etKode = findViewById(R.id.et_form_promo_kode);
        etNilai = findViewById(R.id.et_form_promo_nilai);
        etMinBeli = findViewById(R.id.et_form_promo_min_beli);
        etMaksPotong = findViewById(R.id.et_form_promo_maks_potong);
        etKuota = findViewById(R.id.et_form_promo_kuota);
        etInstruksi = findViewById(R.id.et_form_promo_instruksi);
        tvTglMulai = findViewById(R.id.tv_form_promo_tgl_mulai);
        tvTglSelesai = findViewById(R.id.tv_form_promo_tgl_selesai);
        tvJamMulai = findViewById(R.id.tv_form_promo_jam_mulai);
        tvJamSelesai = findViewById(R.id.tv_form_promo_jam_selesai);
        rgTipe = findViewById(R.id.rg_tipe_potongan);
        rbNominal = findViewById(R.id.rb_nominal);
        rbPersen = findViewById(R.id.rb_persen);
        switchSyarat = findViewById(R.id.switch_form_promo_syarat);
        switchAktif = findViewById(R.id.switch_form_promo_aktif);
        btnSimpan = findViewById(R.id.btn_form_promo_simpan);
    }

    private void setupCurrencyWatchers() {
        currencyWatcherNilai = createCurrencyWatcher(etNilai);
        currencyWatcherMin = createCurrencyWatcher(etMinBeli);
        currencyWatcherMaks = createCurrencyWatcher(etMaksPotong);

        etMinBeli.addTextChangedListener(currencyWatcherMin);
        etMaksPotong.addTextChangedListener(currencyWatcherMaks);
        etNilai.addTextChangedListener(currencyWatcherNilai);

        // Changing the type clears the value because the two formats are not compatible. Percent
        // values stay plain digits without the separator watcher, while nominal values get the
        // watcher back.
        rgTipe.setOnCheckedChangeListener((group, checkedId) -> {
            etNilai.setText("");
            if (checkedId == R.id.rb_persen) {
                etNilai.removeTextChangedListener(currencyWatcherNilai);
                etNilai.setHint("Contoh: 20");
            } else {
                etNilai.addTextChangedListener(currencyWatcherNilai);
                etNilai.setHint("Contoh: 50000");
            }
        });

        // The instruction field is hidden until the requirement switch is on. Setting the switch
        // in edit mode fires this listener and reveals the field.
        etInstruksi.setVisibility(View.GONE);
        switchSyarat.setOnCheckedChangeListener((buttonView, isChecked) ->
                etInstruksi.setVisibility(isChecked ? View.VISIBLE : View.GONE));
    }

    private void setupListeners() {
        findViewById(R.id.btn_back_form_promo).setOnClickListener(v -> cekPerubahanDanKeluar());
        findViewById(R.id.btn_form_promo_batal).setOnClickListener(v -> cekPerubahanDanKeluar());

        tvTglMulai.setOnClickListener(v -> showDatePicker(tvTglMulai, true));
        tvTglSelesai.setOnClickListener(v -> showDatePicker(tvTglSelesai, false));
        tvJamMulai.setOnClickListener(v -> showTimePicker(tvJamMulai, true));
        tvJamSelesai.setOnClickListener(v -> showTimePicker(tvJamSelesai, false));

        btnSimpan.setOnClickListener(v -> simpanDataKeServer());
    }

    private void cekStatusDataEdit() {
        if (getIntent().hasExtra("PROMO_DATA")) {
            PromoModel p = (PromoModel) getIntent().getSerializableExtra("PROMO_DATA");
            promoId = p.getPromoId();
            tvJudul.setText("Edit Promo");

            etNama.setText(p.getPromoNm());
            etKode.setText(p.getKodePromo());

            // The radio is checked before etNilai is filled because checking it fires the rgTipe
            // listener, which clears etNilai. Setting the value first would lose it.
            if (p.getTipePotongan().equals("persen")) {
                rbPersen.setChecked(true);
                // Buang akhiran ".0" dari nilai persen
                etNilai.setText(String.valueOf(p.getPotonganNominal()).replaceAll("\\.0*$", ""));
            } else {
                rbNominal.setChecked(true);
                // Written without grouping, for example 50000.0 becomes "50000". The currency
                // watcher on this field then turns it into "50.000".
                etNilai.setText(String.format(new Locale("id", "ID"), "%.0f", p.getPotonganNominal()));
            }

            etMinBeli.setText(String.format(new Locale("id", "ID"), "%.0f", p.getMinPembelian()));
            etMaksPotong.setText(String.format(new Locale("id", "ID"), "%.0f", p.getMaksPotongan()));
            etKuota.setText(String.valueOf(p.getKuotaPromo()));

            rawTglMulai = p.getMulaiTgl();
            tvTglMulai.setText(rawTglMulai);
            rawTglSelesai = p.getSelesaiTgl();
            tvTglSelesai.setText(rawTglSelesai);

            rawJamMulai = p.getMulaiJam();
            tvJamMulai.setText(rawJamMulai);
            rawJamSelesai = p.getSelesaiJam();
            tvJamSelesai.setText(rawJamSelesai);

            // The flags arrive as ints, and only the value 1 turns a switch on.
            switchSyarat.setChecked(p.getWajibUploadSt() == 1);
            etInstruksi.setText(p.getInstruksiSyarat());
            switchAktif.setChecked(p.getActiveSt() == 1);
        }
    }

    private void simpanStateAwal() {
        initNama = etNama.getText().toString().trim();
        initKode = etKode.getText().toString().trim();
        initNilai = getRawString(etNilai);
        initMinBeli = getRawString(etMinBeli);
        initMaksPotong = getRawString(etMaksPotong);
        initKuota = etKuota.getText().toString().trim();
        initInstruksi = etInstruksi.getText().toString().trim();

        initTglMulai = rawTglMulai;
        initTglSelesai = rawTglSelesai;
        initJamMulai = rawJamMulai;
        initJamSelesai = rawJamSelesai;

        initSyarat = switchSyarat.isChecked();
        initAktif = switchAktif.isChecked();
        initIsNominal = rbNominal.isChecked();
    }

    /**
     * Money fields are compared by their raw digits, so a change that only reformats separators
     * does not count as an edit.
     */
    private boolean apakahAdaPerubahan() {
        return !initNama.equals(etNama.getText().toString().trim()) ||
                !initKode.equals(etKode.getText().toString().trim()) ||
                !initNilai.equals(getRawString(etNilai)) ||
                !initMinBeli.equals(getRawString(etMinBeli)) ||
                !initMaksPotong.equals(getRawString(etMaksPotong)) ||
                !initKuota.equals(etKuota.getText().toString().trim()) ||
                !initInstruksi.equals(etInstruksi.getText().toString().trim()) ||
                !initTglMulai.equals(rawTglMulai) ||
                !initTglSelesai.equals(rawTglSelesai) ||
                !initJamMulai.equals(rawJamMulai) ||
                !initJamSelesai.equals(rawJamSelesai) ||
                initSyarat != switchSyarat.isChecked() ||
                initAktif != switchAktif.isChecked() ||
                initIsNominal != rbNominal.isChecked();
    }

    private void cekPerubahanDanKeluar() {
        if (apakahAdaPerubahan()) {
            DialogHelper.show(this, "Batalkan Perubahan?", "Data yang sudah kamu ubah akan hilang jika dibatalkan.",
                    android.R.drawable.ic_dialog_info, "#1565C0", "Ya, Batal", () -> finish());
        } else {
            finish();
        }
    }

    /**
     * Reformats the field on every change and then moves the cursor to the end. For example,
     * typing "1500000" is cleaned to "1500000", parsed as 1500000.0, and shown as "1.500.000".
     */
    private TextWatcher createCurrencyWatcher(EditText editText) {
        return new TextWatcher() {
            // The last text this watcher wrote. When onTextChanged sees the same text again, it
            // does nothing.
            private String current = "";
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!s.toString().equals(current)) {
                    // The watcher is detached while it calls setText, because its own setText
                    // would otherwise call onTextChanged again and loop.
                    editText.removeTextChangedListener(this);
                    // Removes dots, commas, the characters R and p, and whitespace, leaving only
                    // the digits to parse.
                    String cleanString = s.toString().replaceAll("[.,Rp\\s]", "");
                    if(!cleanString.isEmpty()) {
                        double parsed = Double.parseDouble(cleanString);
                        String formatted = NumberFormat.getNumberInstance(new Locale("id", "ID")).format(parsed);
                        current = formatted;
                        editText.setText(formatted);
                        editText.setSelection(formatted.length());
                    } else {
                        current = "";
                        editText.setText("");
                    }
                    // The watcher is re-attached only after the field has been rewritten, so it
                    // resumes on the next user edit.
                    editText.addTextChangedListener(this);
                }
            }
            @Override public void afterTextChanged(Editable s) {}
        };
    }

    private void showDatePicker(TextView targetView, boolean isMulai) {
        Calendar cal = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
            // DatePickerDialog gives a zero-based month, hence month + 1. Month index 0 and day 5
            // become "-01-05" after the year.
            String dateFormatted = String.format(Locale.US, "%04d-%02d-%02d", year, (month + 1), dayOfMonth);
            targetView.setText(dateFormatted);
            if(isMulai) rawTglMulai = dateFormatted; else rawTglSelesai = dateFormatted;
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    private void showTimePicker(TextView targetView, boolean isMulai) {
        Calendar cal = Calendar.getInstance();
        TimePickerDialog dialog = new TimePickerDialog(this, (view, hourOfDay, minute) -> {
            // The 24-hour picker has no seconds, so ":00" is appended. For example, 9 and 5 become
            // "09:05:00".
            String timeFormatted = String.format(Locale.US, "%02d:%02d:00", hourOfDay, minute);
            targetView.setText(timeFormatted);
            if(isMulai) rawJamMulai = timeFormatted; else rawJamSelesai = timeFormatted;
        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
        dialog.show();
    }

    /**
     * Uses the same character set as the currency watcher, so "1.500.000" comes back as "1500000".
     */
    private String getRawString(EditText et) {
        return et.getText().toString().replaceAll("[.,Rp\\s]", "");
    }

    private void simpanDataKeServer() {
        String nama = etNama.getText().toString().trim();
        String kode = etKode.getText().toString().trim();
        String tipe = rbNominal.isChecked() ? "nominal" : "persen";
        // A percent keeps its decimal point (a comma counts as one); only amounts lose separators.
        String nilai = tipe.equals("persen") ? etNilai.getText().toString().trim().replace(",", ".") : getRawString(etNilai);
        String minBeli = getRawString(etMinBeli);
        String maksPotong = getRawString(etMaksPotong);
        String kuota = etKuota.getText().toString().trim();
        String instruksi = etInstruksi.getText().toString().trim();

        // Only the name, value and both dates are required. The other fields get defaults in
        // getParams.
        if (nama.isEmpty() || nilai.isEmpty() || rawTglMulai.isEmpty() || rawTglSelesai.isEmpty()) {
            Toast.makeText(this, "Tanda (*) wajib diisi!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Reads the login session. user_id falls back to "Admin" and the token to an empty string
        // when they are missing.
        SharedPreferences prefs = getSharedPreferences("KoneksiSession", MODE_PRIVATE);
        String userId = prefs.getString("user_id", "Admin");
        String token = prefs.getString("jwt_token", "");

        // The button stays disabled until a response or error arrives, which blocks repeated
        // submissions. Every failure path below turns it back on.
        btnSimpan.setEnabled(false);
        btnSimpan.setText("Menyimpan...");

        String url = ApiConfig.BASE_URL + "admin/promo/simpan_promo.php";

        AuthStringRequest request = new AuthStringRequest(Request.Method.POST, url, token,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        Toast.makeText(this, json.getString("pesan"), Toast.LENGTH_SHORT).show();
                        if(json.getString("status").equals("sukses")) {
                            // On success the activity closes after 1500 ms, so the server's
                            // message toast can be seen first.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> finish(), 1500);
                        } else {
                            btnSimpan.setEnabled(true);
                            btnSimpan.setText("Simpan Promo");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        btnSimpan.setEnabled(true);
                        btnSimpan.setText("Simpan Promo");
                    }
                },
                error -> {
                    btnSimpan.setEnabled(true);
                    btnSimpan.setText("Simpan Promo");
                    Toast.makeText(this, "Gagal koneksi server", Toast.LENGTH_SHORT).show();
                }
        ) {
            // Volley calls this when it builds the POST body. It captures the local strings read
            // above, which are taken before the request is queued.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> p = new HashMap<>();
                p.put("promo_id", promoId);
                p.put("promo_nm", nama);
                p.put("kode_promo", kode);
                p.put("tipe_potongan", tipe);
                p.put("potongan_nominal", nilai);
                // Empty optional numbers are sent as "0" instead of an empty string.
                p.put("min_pembelian", minBeli.isEmpty() ? "0" : minBeli);
                p.put("maks_potongan", maksPotong.isEmpty() ? "0" : maksPotong);
                p.put("kuota_promo", kuota.isEmpty() ? "0" : kuota);
                p.put("mulai_tgl", rawTglMulai);
                p.put("selesai_tgl", rawTglSelesai);
                // An unset time falls back to the whole day: start at 00:00:00 and end at
                // 23:59:00.
                p.put("mulai_jam", rawJamMulai.isEmpty() ? "00:00:00" : rawJamMulai);
                p.put("selesai_jam", rawJamSelesai.isEmpty() ? "23:59:00" : rawJamSelesai);
                p.put("wajib_upload_st", switchSyarat.isChecked() ? "1" : "0");
                p.put("instruksi_syarat", instruksi);
                p.put("active_st", switchAktif.isChecked() ? "1" : "0");
                p.put("user_id", userId);
                return p;
            }
        };
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }
}
