/*
 * Fetches the customer list for the admin with a GET request and filters it live as the search
 * text changes. onCreate binds the views and the search watcher, then starts loadDataPelanggan. On
 * success the response handler fills pelangganList, attaches a new adapter and re-applies any
 * search text already typed. filterPencarian builds a fresh list from pelangganList on every
 * keystroke and passes it to the adapter, so pelangganList stays the full, unfiltered set that
 * both methods share.
 */
package com.example.koneksistudio.ui.admin;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.example.koneksistudio.R;
import com.example.koneksistudio.config.ApiConfig;
import com.example.koneksistudio.adapter.AdapterAdminPelanggan;
import com.example.koneksistudio.model.PelangganModel;
import com.example.koneksistudio.util.Toast;
import com.example.koneksistudio.util.VolleySingleton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataPelangganActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private EditText etSearch;
    private LinearLayout layoutKosong;
    /**
     * Full set of parsed customers. Only the load clears and refills it; filtering never changes
     * it, so clearing the search restores every row.
     */
    private List<PelangganModel> pelangganList;
    private AdapterAdminPelanggan adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_data_pelanggan);

        recyclerView = findViewById(R.id.rv_admin_pelanggan);
        etSearch = findViewById(R.id.et_search_pelanggan);
        layoutKosong = findViewById(R.id.layout_kosong_pelanggan);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Created here, before the watcher can fire or the load can finish, because
        // filterPencarian iterates it and the response handler clears it.
        pelangganList = new ArrayList<>();

        // Tombol Kembali
        findViewById(R.id.btn_back_pelanggan).setOnClickListener(v -> finish());

        // Listener Pencarian Real-time
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change re-filters from the full list rather than the current results, so
                // deleting characters widens the results again.
                filterPencarian(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        loadDataPelanggan();
    }

    /**
     * Matches case-insensitively by substring against name or email. For example, text "ANI" is
     * lowered to "ani" and keeps a customer named "Rani". Empty text keeps every item.
     */
    private void filterPencarian(String text) {
        List<PelangganModel> filteredList = new ArrayList<>();
        for (PelangganModel item : pelangganList) {
            // Filter berdasarkan Nama atau Email
            if (item.getNamaLengkap().toLowerCase().contains(text.toLowerCase()) || 
                item.getEmail().toLowerCase().contains(text.toLowerCase())) {
                filteredList.add(item);
            }
        }

        // The adapter exists only after a successful load, so typing before data arrives updates
        // nothing but the empty-state visibility; the load applies the text afterwards.
        if (adapter != null) {
            adapter.updateList(filteredList);
        }

        // Atur Visibilitas Layout Kosong jika hasil pencarian nihil
        if (filteredList.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            layoutKosong.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            layoutKosong.setVisibility(View.GONE);
        }
    }

    private void loadDataPelanggan() {
        String url = ApiConfig.BASE_URL + "admin/pelanggan/list_pelanggan.php";

        StringRequest request = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        // Cleared before parsing so a repeated load does not duplicate rows. The
                        // clear also happens when the status is "kosong" or parsing fails.
                        pelangganList.clear(); // Reset list sebelum diisi data baru
                        JSONObject json = new JSONObject(response);
                        
                        // A missing "status" key throws and falls into the catch below. A status
                        // other than "sukses" or "kosong" leaves visibility as it was.
                        if (json.getString("status").equals("sukses")) {
                            JSONArray dataArray = json.getJSONArray("data");
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject obj = dataArray.getJSONObject(i);
                                pelangganList.add(new PelangganModel(
                                        obj.getString("user_id"),
                                        obj.getString("lengkap_nm"),
                                        obj.getString("email_tx"),
                                        obj.getString("whatsapp_no")
                                ));
                            }
                            
                            // Pasang Adapter ke RecyclerView
                            adapter = new AdapterAdminPelanggan(DataPelangganActivity.this, pelangganList);
                            recyclerView.setAdapter(adapter);
                            recyclerView.setVisibility(View.VISIBLE);
                            layoutKosong.setVisibility(View.GONE);
                            // A search typed while the list was loading is applied now.
                            if (etSearch.length() > 0) filterPencarian(etSearch.getText().toString());
                            
                        } else if (json.getString("status").equals("kosong")) {
                            recyclerView.setVisibility(View.GONE);
                            layoutKosong.setVisibility(View.VISIBLE);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(DataPelangganActivity.this, "Terjadi kesalahan parsing data", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(DataPelangganActivity.this, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show()
        );

        // Volley delivers both callbacks on the main thread, so the handlers can touch views
        // directly.
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }
}
