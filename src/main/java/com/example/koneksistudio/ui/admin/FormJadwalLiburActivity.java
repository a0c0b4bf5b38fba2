/*
 * Form screen where an admin picks a closing date and enters a reason, then sends both to the
 * server as a closed-schedule entry. onCreate wires the back and cancel buttons to finish, the
 * date field to a calendar picker and the save button to simpanJadwal. The picker is the only code
 * that writes selectedDate, so a save without a picked date is refused. simpanJadwal validates
 * both inputs, disables the save button during the request, and closes the screen 1500 ms after
 * either a sukses reply or a reply it cannot parse.
 */
package com.example.koneksistudio.ui.admin;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.example.koneksistudio.R;
import com.example.koneksistudio.config.ApiConfig;
import com.example.koneksistudio.util.Toast;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.datepicker.MaterialDatePicker;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FormJadwalLiburActivity extends AppCompatActivity {

    private EditText etTanggalTutup, etKeteranganTutup;
    private MaterialButton btnBatal, btnSimpan;
    private ImageButton btnBack;
    /**
     * Stays empty until a date is confirmed in the picker; simpanJadwal uses the empty value to
     * tell that no date was chosen.
     */
    private String selectedDate = ""; // Format YYYY-MM-DD

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_tambah_libur);

        // 1. Inisialisasi View
        etTanggalTutup = findViewById(R.id.et_tanggal_tutup);
        etKeteranganTutup = findViewById(R.id.et_keterangan_tutup);
        btnBatal = findViewById(R.id.btn_batal);
        btnSimpan = findViewById(R.id.btn_simpan_jadwal);
        btnBack = findViewById(R.id.btn_back);

        // 2. Tombol Kembali
        btnBack.setOnClickListener(v -> finish());
        btnBatal.setOnClickListener(v -> finish());

        // 3. Pop-up Kalender M3 saat tanggal diklik
        etTanggalTutup.setOnClickListener(v -> showDatePicker());

        // 4. Aksi Simpan
        btnSimpan.setOnClickListener(v -> simpanJadwal());
    }

    private void showDatePicker() {
        // Membuat MaterialDatePicker
        MaterialDatePicker<Long> datePicker =
                MaterialDatePicker.Builder.datePicker()
                        .setTitleText("Pilih Tanggal Tutup")
                        // Pilihan awal: hari ini
                        .setSelection(MaterialDatePicker.todayInUtcMilliseconds())
                        .build();

        // Saat user mengklik tombol OK/Simpan di kalender
        datePicker.addOnPositiveButtonClickListener(selection -> {
            // Ubah format angka dari Milisecond menjadi YYYY-MM-DD
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // The picker returns midnight UTC for the chosen day, so the calendar must read it in
            // UTC as well. Read in a zone behind UTC, such as UTC-5, that instant falls on the
            // previous evening and would give the day before.
            calendar.setTimeInMillis(selection);

            // Calendar.MONTH is zero-based, hence the +1, and Locale.US keeps the digits ASCII, so
            // the fifth day of the third month is written with 03-05 after the year.
            selectedDate = String.format(Locale.US, "%04d-%02d-%02d",
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH));

            etTanggalTutup.setText(selectedDate);
        });

        // Tampilkan dialog kalender ke layar
        datePicker.show(getSupportFragmentManager(), "DATE_PICKER");
    }

    private void simpanJadwal() {
        String ket = etKeteranganTutup.getText().toString().trim();

        if (selectedDate.isEmpty()) {
            Toast.makeText(this, "Silakan pilih tanggal tutup", Toast.LENGTH_SHORT).show();
            return;
        }

        if (ket.isEmpty()) {
            Toast.makeText(this, "Silakan masukkan keterangan/alasan", Toast.LENGTH_SHORT).show();
            return;
        }

        // Efek loading sederhana
        btnSimpan.setEnabled(false);
        btnSimpan.setText("Menyimpan...");

        // Panggil Retrofit menggunakan method tambahJadwalTutup yang ada di ApiService
        ApiConfig.getApiService().tambahJadwalTutup(selectedDate, ket).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                btnSimpan.setEnabled(true);
                btnSimpan.setText("Simpan Jadwal");

                try {
                    if (response.isSuccessful() && response.body() != null) {
                        String rawResponse = response.body().string();
                        // Buang teks apa pun sebelum awal objek JSON
                        int jsonStart = rawResponse.indexOf("{");
                        if (jsonStart >= 0) {
                            rawResponse = rawResponse.substring(jsonStart);
                        }
                        JSONObject json = new JSONObject(rawResponse);

                        // Tampilkan pesan dari server
                        Toast.makeText(FormJadwalLiburActivity.this, json.getString("pesan"), Toast.LENGTH_LONG).show();

                        // Only sukses closes the screen; any other status leaves the form open,
                        // with the button re-enabled for another try.
                        if (json.getString("status").equals("sukses")) {
                            // Beri sedikit jeda sebelum menutup layar
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                finish();
                            }, 1500);
                        }
                    } else {
                        Toast.makeText(FormJadwalLiburActivity.this, "Gagal memproses permintaan", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Any exception ends up here, including a missing pesan or status key. The
                    // screen still closes after 1500 ms, because the request may already have been
                    // processed.
                    e.printStackTrace();
                    Toast.makeText(FormJadwalLiburActivity.this, "Terjadi kesalahan internal. Jadwal mungkin telah tersimpan.", Toast.LENGTH_LONG).show();

                    // Tetap kembali ke layar sebelumnya setelah jeda
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        finish();
                    }, 1500);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                btnSimpan.setEnabled(true);
                btnSimpan.setText("Simpan Jadwal");
                // On a network failure the form stays open with its inputs kept.
                Toast.makeText(FormJadwalLiburActivity.this, "Gagal koneksi", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
