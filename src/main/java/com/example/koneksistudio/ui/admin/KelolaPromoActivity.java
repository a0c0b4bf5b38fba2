/*
 * Lists promotions for the admin, with a live search over promo name and code, and links to the
 * promo form and to server-side deletion. onResume calls loadDataPromo, which rebuilds promoList
 * from the server reply. Either the search result or, with an empty box, the full list is then
 * handed to the adapter, and updateUI picks between the list and the empty-state layout.
 * setupAdapter wires edit to FormPromoActivity and delete to a confirmation dialog that calls
 * hapusPromo. hapusPromo posts the id with the stored user id and token, then reloads. promoList
 * is the single full copy that every search reads.
 */
package com.example.koneksistudio.ui.admin;

import android.content.Intent;
import android.content.SharedPreferences;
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
import com.example.koneksistudio.adapter.AdapterAdminPromo;
import com.example.koneksistudio.model.PromoModel;
import com.example.koneksistudio.util.AuthStringRequest;
import com.example.koneksistudio.util.DialogHelper;
import com.example.koneksistudio.util.Toast;
import com.example.koneksistudio.util.VolleySingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class KelolaPromoActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private AdapterAdminPromo adapter;
    /**
     * This list is given to the adapter when the adapter is created. Reloads refill this same list
     * object, and with no search text it is passed to the adapter as it is.
     */
    private List<PromoModel> promoList = new ArrayList<>();
    private LinearLayout layoutKosong;
    private EditText etSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_kelola_promo);

        recyclerView = findViewById(R.id.rv_admin_daftar_promo);
        layoutKosong = findViewById(R.id.layout_kosong_promo);
        etSearch = findViewById(R.id.et_search_promo);
        // The layout manager and, through setupAdapter, the adapter are set before the first load
        // in onResume.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Tombol Kembali
        findViewById(R.id.btn_back_kelola_promo).setOnClickListener(v -> finish());

        // Tombol Tambah
        findViewById(R.id.btn_tambah_promo).setOnClickListener(v -> {
            startActivity(new Intent(KelolaPromoActivity.this, FormPromoActivity.class));
        });

        // This call must follow the findViewById calls above, since it attaches the adapter to
        // recyclerView.
        setupAdapter();

        // Logika Search Live Filter
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterPencarian(s.toString());
            }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadDataPromo();
    }

    private void filterPencarian(String text) {
        List<PromoModel> filteredList = new ArrayList<>();
        for (PromoModel item : promoList) {
            // A promo matches when the lowercased query occurs in its name or, if it has one, its
            // code. For example, "hemat" matches the name "Paket Hemat" even when the code is
            // "DISC10", and "disc" matches that same promo by its code. An empty query matches
            // every promo.
            if (item.getPromoNm().toLowerCase().contains(text.toLowerCase()) ||
                    (item.getKodePromo() != null && item.getKodePromo().toLowerCase().contains(text.toLowerCase()))) {
                filteredList.add(item);
            }
        }
        // A new list is handed over each time, so a search never narrows promoList itself.
        if (adapter != null) adapter.updateList(filteredList);
        updateUI(filteredList.isEmpty());
    }

    private void loadDataPromo() {
        String url = ApiConfig.BASE_URL + "admin/promo/list_promo.php";
        StringRequest request = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        // The list is cleared before parsing, so a reply whose status is not
                        // "sukses" leaves nothing to show and the empty-state layout appears.
                        promoList.clear();
                        JSONObject json = new JSONObject(response);
                        if (json.getString("status").equals("sukses")) {
                            JSONArray dataArray = json.getJSONArray("data");
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject obj = dataArray.getJSONObject(i);
                                promoList.add(new PromoModel(
                                        obj.getString("promo_id"), obj.getString("promo_nm"),
                                        obj.optString("kode_promo", ""),
                                        obj.getString("tipe_potongan"), obj.getDouble("potongan_nominal"),
                                        obj.getDouble("min_pembelian"), obj.getDouble("maks_potongan"),
                                        obj.getInt("kuota_promo"),
                                        obj.getString("mulai_tgl"), obj.getString("selesai_tgl"),
                                        obj.getString("mulai_jam"), obj.getString("selesai_jam"),
                                        obj.getInt("wajib_upload_st"),
                                        obj.optString("instruksi_syarat", ""),
                                        obj.getInt("active_st")
                                ));
                            }
                        }
                        // As on the package screen, text still in the search box is applied again
                        // after a reload.
                        if (etSearch.length() > 0) {
                            filterPencarian(etSearch.getText().toString());
                        } else {
                            // Visibility is set from the full list here, since no search narrows
                            // it.
                            updateUI(promoList.isEmpty());
                            if (adapter != null) adapter.updateList(promoList);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On a parse error the admin only gets a toast; visibility is not changed
                        // here, so the layout keeps its previous state.
                        Toast.makeText(this, "Terjadi kesalahan parsing data", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(this, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show());
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    private void setupAdapter() {
        adapter = new AdapterAdminPromo(this, promoList, new AdapterAdminPromo.OnActionClickListener() {
            @Override
            public void onEditClick(PromoModel promo) {
                Intent intent = new Intent(KelolaPromoActivity.this, FormPromoActivity.class);
                // The selected PromoModel is passed under PROMO_DATA; the add button starts the
                // same form without it.
                intent.putExtra("PROMO_DATA", promo);
                startActivity(intent);
            }
            @Override
            public void onDeleteClick(String promoId) {
                DialogHelper.show(
                    KelolaPromoActivity.this,
                    "Hapus Promo?",
                    "Promo yang dihapus tidak bisa dikembalikan.",
                    android.R.drawable.ic_menu_delete,
                    "#DC2626",
                    "Ya, Hapus",
                    () -> hapusPromo(promoId)
                );
            }
        });
        recyclerView.setAdapter(adapter);
    }

    private void hapusPromo(String id) {
        SharedPreferences prefs = getSharedPreferences("KoneksiSession", MODE_PRIVATE);
        // Both values are read when the request is built and captured for getParams. A missing
        // user id is sent as "Admin", and a missing token becomes an empty string.
        final String userId = prefs.getString("user_id", "Admin");
        final String token = prefs.getString("jwt_token", "");
        String url = ApiConfig.BASE_URL + "admin/promo/hapus_promo.php";
        AuthStringRequest request = new AuthStringRequest(Request.Method.POST, url, token,
            response -> {
                try {
                    JSONObject json = new JSONObject(response);
                    Toast.makeText(this, json.getString("pesan"), Toast.LENGTH_SHORT).show();
                    // Reloads on "sukses"; after a reply it cannot read, it tells the admin and
                    // reloads too, as the promo may be gone.
                    if (json.getString("status").equals("sukses")) loadDataPromo();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Kesalahan parsing data", Toast.LENGTH_SHORT).show();
                    loadDataPromo();
                }
            },
            error -> Toast.makeText(this, "Gagal koneksi ke server", Toast.LENGTH_SHORT).show()
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // These are posted as form fields: the promo id and the user id read above.
                params.put("promo_id", id);
                params.put("user_id", userId);
                return params;
            }
        };
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    private void updateUI(boolean isEmpty) {
        if (isEmpty) {
            // After each call, exactly one of the list and the empty-state layout is visible.
            recyclerView.setVisibility(View.GONE);
            layoutKosong.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            layoutKosong.setVisibility(View.GONE);
        }
    }
}
