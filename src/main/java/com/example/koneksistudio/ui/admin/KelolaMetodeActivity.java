/*
 * Lists payment methods from the backend, with a search box that filters the list on the device.
 * The list is fetched again on every onResume, so changes made in FormMetodeActivity show up on
 * return. The adapter also gets loadData as a callback. Two lists are kept: a full copy from the
 * last fetch and the filtered list that is displayed. filter always rebuilds the displayed list
 * from the full copy.
 */
package com.example.koneksistudio.ui.admin;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.example.koneksistudio.R;
import com.example.koneksistudio.config.ApiConfig;
import com.example.koneksistudio.adapter.AdapterAdminMetode;
import com.example.koneksistudio.model.MetodeModel;
import com.example.koneksistudio.util.Toast;
import com.example.koneksistudio.util.VolleySingleton;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KelolaMetodeActivity extends AppCompatActivity {

    private RecyclerView rvMetode;
    private LinearLayout layoutEmpty;
    private MaterialButton fabTambah;
    private ImageButton btnBack;
    private EditText etSearch;

    /**
     * listMetode is the list given to the adapter and is only cleared and refilled, never
     * reassigned. listMetodeFull holds every item from the last successful parse.
     */
    private List<MetodeModel> listMetode;
    private List<MetodeModel> listMetodeFull;
    private AdapterAdminMetode adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_kelola_metode);

        initViews();
        setupRecyclerView();
    }

    /**
     * Loading here rather than only in onCreate means returning from the add form triggers a fresh
     * fetch.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadData();
    }

    private void initViews() {
        rvMetode = findViewById(R.id.rv_metode);
        layoutEmpty = findViewById(R.id.layout_empty_metode);
        fabTambah = findViewById(R.id.fab_tambah_metode);
        btnBack = findViewById(R.id.btn_back_kelola_metode);
        etSearch = findViewById(R.id.et_search_metode);

        btnBack.setOnClickListener(v -> finish());

        fabTambah.setOnClickListener(v -> {
            Intent intent = new Intent(this, FormMetodeActivity.class);
            startActivity(intent);
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString());
            }
        });
    }

    private void setupRecyclerView() {
        listMetode = new ArrayList<>();
        listMetodeFull = new ArrayList<>();
        rvMetode.setLayoutManager(new LinearLayoutManager(this));

        // Passes loadData as a callback, so the adapter can ask for a reload after acting on an
        // item.
        adapter = new AdapterAdminMetode(this, listMetode, this::loadData);
        rvMetode.setAdapter(adapter);
    }

    // --- GET DATA (READ) ---
    private void loadData() {
        String url = ApiConfig.BASE_URL + "admin/metode/list_metode.php";

        StringRequest request = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // The list is cleared before the status check. A reply whose status is not
                        // "sukses" therefore leaves an empty list and shows the empty state.
                        listMetode.clear();

                        if (jsonObject.getString("status").equals("sukses")) {
                            JSONArray dataArray = jsonObject.getJSONArray("data");

                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject item = dataArray.getJSONObject(i);

                                // Memetakan data JSON ke MetodeModel
                                MetodeModel metode = new MetodeModel(
                                        item.getString("metode_id"),
                                        item.getString("tipe_metode"),
                                        item.getString("nama_metode"),
                                        item.getString("rekening_no"),
                                        item.getString("atas_nama"),
                                        item.optString("qris_gambar_url", ""),
                                        item.getInt("active_st")
                                );
                                listMetode.add(metode);
                            }
                        }

                        // The full copy is rebuilt from the new data before any filtering, so
                        // searches always run against the latest fetch.
                        listMetodeFull.clear();
                        listMetodeFull.addAll(listMetode);

                        // Any text still in the search box is applied again, so a reload does not
                        // undo an active search.
                        String currentQuery = etSearch.getText().toString();
                        if (!currentQuery.isEmpty()) {
                            filter(currentQuery);
                        } else {
                            adapter.notifyDataSetChanged();
                            updateEmptyState();
                        }

                    } catch (Exception e) {
                        Toast.makeText(this, "Kesalahan parsing data", Toast.LENGTH_SHORT).show();
                        // The list was cleared and maybe partly refilled, so the adapter is told.
                        adapter.notifyDataSetChanged();
                    }
                },
                error -> Toast.makeText(this, "Koneksi ke server gagal", Toast.LENGTH_SHORT).show()
        );

        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    private void updateEmptyState() {
        if (listMetode.isEmpty()) {
            layoutEmpty.setVisibility(View.VISIBLE);
            rvMetode.setVisibility(View.GONE);
        } else {
            layoutEmpty.setVisibility(View.GONE);
            rvMetode.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Matching is case-insensitive substring search on name, type, account number and account
     * holder. For example, "ABC" is lowercased to "abc" and matches a method named "Bank ABC".
     */
    private void filter(String text) {
        listMetode.clear();

        // An empty query restores every fetched item.
        if (text.isEmpty()) {
            listMetode.addAll(listMetodeFull);
        } else {
            text = text.toLowerCase();
            for (MetodeModel item : listMetodeFull) {
                // Pencarian berdasarkan nama metode, tipe, nomor rekening, atau atas nama
                if (item.getNamaMetode().toLowerCase().contains(text) ||
                        item.getTipeMetode().toLowerCase().contains(text) ||
                        item.getRekeningNo().toLowerCase().contains(text) ||
                        item.getAtasNama().toLowerCase().contains(text)) {
                    listMetode.add(item);
                }
            }
        }

        // The whole list is refreshed and the empty-state layout is swapped, so a search with no
        // matches shows the empty view.
        adapter.notifyDataSetChanged();
        updateEmptyState();
    }
}
