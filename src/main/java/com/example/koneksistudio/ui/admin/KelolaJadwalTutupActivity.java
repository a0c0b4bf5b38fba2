/*
 * Shows the admin the studio's closed dates from the Retrofit ApiService and deletes one only
 * after a confirmation dialog. loadJadwal rebuilds listJadwal from the server's JSON and hands off
 * to updateUI. A confirmed delete runs hapusJadwal, which shows the server's message and then
 * calls loadJadwal again, so the screen follows the server rather than removing rows locally. The
 * adapter holds the same listJadwal instance, so the list is cleared and refilled in place.
 */
package com.example.koneksistudio.ui.admin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.koneksistudio.R;
import com.example.koneksistudio.adapter.AdapterJadwalTutup;
import com.example.koneksistudio.config.ApiConfig;
import com.example.koneksistudio.model.JadwalTutupModel;
import com.example.koneksistudio.util.DialogHelper;
import com.example.koneksistudio.util.Toast;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the studio's closed dates for the admin; each can be deleted after a confirmation, and new
 * ones are added in FormJadwalLiburActivity. The list is refetched on every resume.
 */
public class KelolaJadwalTutupActivity extends AppCompatActivity {

    private RecyclerView rvJadwalTutup;
    private TextView tvEmpty;
    private AdapterJadwalTutup adapter;
    /**
     * Shared with AdapterJadwalTutup by reference; reassigning this field instead of mutating it
     * would leave the adapter showing the old rows.
     */
    private List<JadwalTutupModel> listJadwal = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_kelola_jadwal_tutup);

        rvJadwalTutup = findViewById(R.id.rv_jadwal_tutup);
        tvEmpty = findViewById(R.id.tv_empty);

        // Tombol Kembali
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // TOMBOL TAMBAH JADWAL TUTUP
        findViewById(R.id.btn_tambah_jadwal).setOnClickListener(v ->
                startActivity(new Intent(this, FormJadwalLiburActivity.class)));

        rvJadwalTutup.setLayoutManager(new LinearLayoutManager(this));
        // The click callback receives the tapped row's model: the dialog text shows its tgl_tutup,
        // and only the confirm action passes its tutup_id on to hapusJadwal.
        adapter = new AdapterJadwalTutup(this, listJadwal, data -> DialogHelper.show(
                this,
                "Hapus Jadwal Tutup",
                "Yakin ingin menghapus jadwal tutup " + data.getTglTutup() + "? Tanggal ini akan kembali bisa dipesan.",
                android.R.drawable.ic_menu_delete,
                "#EF4444",
                "Ya, Hapus",
                () -> hapusJadwal(data.getTutupId())
        ));
        rvJadwalTutup.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dimuat di sini agar jadwal baru dari FormJadwalLiburActivity langsung tampil
        loadJadwal();
    }

    private void loadJadwal() {
        ApiConfig.getApiService().getJadwalTutupAdmin().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Cleared before parsing, so a non-success status, an unsuccessful HTTP response
                // or a parse error all end in an empty list and the empty-state text instead of
                // stale rows.
                listJadwal.clear();
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        JSONObject json = new JSONObject(response.body().string());
                        // "kosong" dan "gagal" sama-sama menampilkan daftar kosong
                        if (json.getString("status").equals("sukses")) {
                            JSONArray arr = json.getJSONArray("data");
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject o = arr.getJSONObject(i);
                                // tutup_id and tgl_tutup are required, and getString throws if
                                // either is missing, which ends the loop in the catch with only
                                // the rows parsed so far; keterangan_tx falls back to an empty
                                // string.
                                listJadwal.add(new JadwalTutupModel(
                                        o.getString("tutup_id"),
                                        o.getString("tgl_tutup"),
                                        o.optString("keterangan_tx", "")
                                ));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after the try/catch on every onResponse path, so the visibility always
                // matches what ended up in listJadwal, including zero rows.
                updateUI();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(KelolaJadwalTutupActivity.this, "Gagal koneksi ke server", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void hapusJadwal(String tutupId) {
        ApiConfig.getApiService().hapusJadwalTutup(tutupId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        JSONObject json = new JSONObject(response.body().string());
                        Toast.makeText(KelolaJadwalTutupActivity.this, json.getString("pesan"), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(KelolaJadwalTutupActivity.this, "Gagal memproses permintaan", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(KelolaJadwalTutupActivity.this, "Terjadi kesalahan parsing", Toast.LENGTH_SHORT).show();
                }
                // Reloads whether the delete succeeded, was refused or failed to parse; a network
                // failure in onFailure does not reload.
                loadJadwal();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(KelolaJadwalTutupActivity.this, "Gagal koneksi ke server", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Exactly one of the RecyclerView and tvEmpty is visible: an empty list shows only the empty
     * text, and any rows show only the list.
     */
    private void updateUI() {
        adapter.notifyDataSetChanged();
        boolean isEmpty = listJadwal.isEmpty();
        rvJadwalTutup.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        tvEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }
}
