/*
 * Admin screen that fetches the studio activity log with one GET when created and shows it as a
 * list of invoice, message and time rows. loadAktivitas parses the reply into AktivitasModel items
 * and attaches a fresh AdapterAktivitas on success; updateUI is the single switch between the list
 * and the empty-state layout and is called on every outcome, including parse and network failures.
 */
package com.example.koneksistudio.ui.admin;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.example.koneksistudio.R;
import com.example.koneksistudio.config.ApiConfig;
import com.example.koneksistudio.adapter.AdapterAktivitas;
import com.example.koneksistudio.model.AktivitasModel;
import com.example.koneksistudio.util.Toast;
import com.example.koneksistudio.util.VolleySingleton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AktivitasStudioActivity extends AppCompatActivity {

    private RecyclerView rv;
    private LinearLayout layoutKosong;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_aktivitas_studio);

        rv = findViewById(R.id.rv_aktivitas_studio);
        layoutKosong = findViewById(R.id.layout_kosong_aktivitas);

        rv.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.btn_back_aktivitas).setOnClickListener(v -> finish());

        loadAktivitas();
    }

    private void loadAktivitas() {
        String url = ApiConfig.BASE_URL + "admin/aktivitas_studio.php";

        // Every path ends in updateUI: a "sukses" status shows the list, while any other status,
        // any exception while parsing, or a network error shows the empty layout. A "sukses" reply
        // with an empty data array still calls updateUI(false), so it shows an empty list rather
        // than the empty layout.
        StringRequest request = new StringRequest(Request.Method.GET, url, response -> {
            try {
                JSONObject json = new JSONObject(response);
                if (json.getString("status").equals("sukses")) {
                    JSONArray arr = json.getJSONArray("data");
                    List<AktivitasModel> list = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        list.add(new AktivitasModel(
                                o.getString("invoice"),
                                o.getString("pesan"),
                                o.getString("waktu")
                        ));
                    }
                    // The adapter is attached only here, so before a successful reply the
                    // RecyclerView has no adapter at all.
                    rv.setAdapter(new AdapterAktivitas(list));
                    updateUI(false);
                } else {
                    updateUI(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                updateUI(true);
            }
        }, error -> {
            Toast.makeText(this, "Koneksi server gagal", Toast.LENGTH_SHORT).show();
            updateUI(true);
        });

        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Keeps exactly one of the two views visible; true means the list is hidden.
     */
    private void updateUI(boolean isEmpty) {
        if (isEmpty) {
            rv.setVisibility(View.GONE);
            layoutKosong.setVisibility(View.VISIBLE);
        } else {
            rv.setVisibility(View.VISIBLE);
            layoutKosong.setVisibility(View.GONE);
        }
    }
}
