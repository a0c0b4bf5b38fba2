/*
 * Shows the admin's list of studio packages with a live name search, and routes to the package
 * form for adding or editing and to the server for deletion. Each time the screen resumes,
 * loadPaket fetches the full list into listPaket. filter then builds a matching subset, hands it
 * to the adapter and lets updateUI choose between the list and the empty-state layout. The
 * adapter's edit callback opens the form with the chosen package; its delete callback asks for
 * confirmation, posts the id and reloads on success. Within this class listPaket is changed only
 * by loadPaket, so a search always runs over the last full download.
 */
package com.example.koneksistudio.ui.admin;

import android.content.Intent;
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
import com.example.koneksistudio.adapter.AdapterAdminPaket;
import com.example.koneksistudio.model.PaketModel;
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

public class KelolaPaketActivity extends AppCompatActivity {

    private RecyclerView rvPaket;
    private AdapterAdminPaket adapter;
    /**
     * This is the full download from the server and is given to the adapter at construction;
     * filtered views are passed as new lists, so this one keeps every loaded package.
     */
    private List<PaketModel> listPaket = new ArrayList<>();
    private EditText etSearch;
    private LinearLayout layoutKosong;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_kelola_paket);

        rvPaket = findViewById(R.id.rv_admin_daftar_paket);
        layoutKosong = findViewById(R.id.layout_kosong_paket);
        etSearch = findViewById(R.id.et_search_paket);

        // Tombol Kembali
        findViewById(R.id.btn_back_kelola_paket).setOnClickListener(v -> finish());

        // TOMBOL TAMBAH PAKET
        findViewById(R.id.btn_tambah_paket).setOnClickListener(v -> {
            Intent intent = new Intent(KelolaPaketActivity.this, FormPaketActivity.class);
            startActivity(intent);
        });

        rvPaket.setLayoutManager(new LinearLayoutManager(this));

        // The adapter is created before the search watcher is attached and before onResume's first
        // load, since filter calls adapter.updateList without a null check.
        adapter = new AdapterAdminPaket(this, listPaket, new AdapterAdminPaket.OnActionClickListener() {
            @Override
            public void onEditClick(PaketModel paket) {
                Intent intent = new Intent(KelolaPaketActivity.this, FormPaketActivity.class);
                // The whole PaketModel is passed under PAKET_DATA; the add button above starts the
                // same form without this extra.
                intent.putExtra("PAKET_DATA", paket);
                startActivity(intent);
            }

            @Override
            public void onDeleteClick(String paketId) {
                // Deletion runs only from the dialog's confirm action, with the id captured by the
                // lambda.
                DialogHelper.show(
                        KelolaPaketActivity.this,
                        "Hapus Paket",
                        "Yakin ingin menghapus paket ini? Data akan diarsipkan oleh sistem.",
                        android.R.drawable.ic_menu_delete,
                        "#EF4444",
                        "Ya, Hapus",
                        () -> hapusPaket(paketId)
                );
            }
        });
        rvPaket.setAdapter(adapter);

        // Logika Search Live Filter
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This runs on every keystroke, so each change rebuilds the visible list from
                // listPaket.
                filter(s.toString());
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on first display and again whenever the screen returns to the front, for
        // example after FormPaketActivity closes, so saved changes appear without a manual
        // refresh.
        loadPaket();
    }

    private void loadPaket() {
        String url = ApiConfig.BASE_URL + "admin/paket/list_paket.php";
        StringRequest request = new StringRequest(Request.Method.GET, url, response -> {
            // The list is cleared before parsing, so a reply whose status is not "sukses" leaves
            // it empty and filter then shows the empty-state layout.
            listPaket.clear();
            try {
                JSONObject json = new JSONObject(response);
                if (json.getString("status").equals("sukses")) {
                    JSONArray arr = json.getJSONArray("data");
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        listPaket.add(new PaketModel(
                                o.getString("paket_id"),
                                o.getString("paket_nm"),
                                o.optString("kategori_tx", "Thematic"),
                                o.getString("deskripsi_tx"),
                                o.getString("fasilitas_tx"),
                                o.getInt("durasi_menit"),
                                o.getInt("normal_harga"),
                                o.getString("thumbnail_foto"),
                                o.getInt("active_st")
                        ));
                    }
                }
                // The current search text is applied again so a reload keeps the admin's filter;
                // with an empty box every package matches.
                filter(etSearch.getText().toString());
            } catch (Exception e) {
                e.printStackTrace();
                // A parse failure and a network error both end in the empty-state layout.
                updateUI(true);
            }
        }, error -> updateUI(true));
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    private void hapusPaket(String paketId) {
        // The token is read at call time from the session store; an absent token becomes an empty
        // string.
        String token = getSharedPreferences("KoneksiSession", MODE_PRIVATE)
                .getString("jwt_token", "");
        String url = ApiConfig.BASE_URL + "admin/paket/hapus_paket.php";
        AuthStringRequest request = new AuthStringRequest(
                Request.Method.POST, url, token,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        // The server's own message is shown whatever the status, and the list
                        // reloads only on "sukses".
                        Toast.makeText(this, json.getString("pesan"), Toast.LENGTH_SHORT).show();
                        if (json.getString("status").equals("sukses")) loadPaket();
                    } catch (Exception e) {
                        Toast.makeText(this, "Terjadi kesalahan parsing", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(this, "Gagal koneksi ke server", Toast.LENGTH_SHORT).show()
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Volley sends these params as the form body of the POST.
                params.put("paket_id", paketId);
                return params;
            }
        };
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    private void filter(String text) {
        List<PaketModel> filtered = new ArrayList<>();
        for (PaketModel item : listPaket) {
            // This is a case-insensitive substring match on the package name; for example, "pre"
            // matches "Prewedding Outdoor".
            if (item.getPaketNm().toLowerCase().contains(text.toLowerCase())) {
                filtered.add(item);
            }
        }
        adapter.updateList(filtered);
        updateUI(filtered.isEmpty());
    }

    private void updateUI(boolean isEmpty) {
        // After each call, exactly one of the list and the empty-state layout is visible.
        if (isEmpty) {
            rvPaket.setVisibility(View.GONE);
            layoutKosong.setVisibility(View.VISIBLE);
        } else {
            rvPaket.setVisibility(View.VISIBLE);
            layoutKosong.setVisibility(View.GONE);
        }
    }
}
