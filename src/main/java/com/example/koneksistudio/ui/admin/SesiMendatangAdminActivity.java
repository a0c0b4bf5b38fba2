/*
 * Lists upcoming studio sessions for an admin and filters them on the device by a text search and
 * by a time window tab. fetchData loads every session once into listSemua. applyFilters then
 * rebuilds a filtered copy from that list whenever the search text changes, a tab is chosen or
 * data arrives, and passes it to the adapter and the empty-state toggle. Tapping a session opens
 * the transaction detail screen with its reservasi_id.
 */
package com.example.koneksistudio.ui.admin;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.example.koneksistudio.R;
import com.example.koneksistudio.config.ApiConfig;
import com.example.koneksistudio.adapter.AdapterSesiMendatang;
import com.example.koneksistudio.model.ReservasiModel;
import com.example.koneksistudio.util.Toast;
import com.example.koneksistudio.util.VolleySingleton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SesiMendatangAdminActivity extends AppCompatActivity {

    private RecyclerView rvSesi;
    private LinearLayout layoutKosong;
    private EditText etSearch;
    private TextView tabSemua, tabBesok, tabLusa, tabMinggu;

    private AdapterSesiMendatang adapter;
    /**
     * Holds the unfiltered results of the last fetch. The adapter receives only filtered copies,
     * so this list stays intact between filter changes.
     */
    private List<ReservasiModel> listSemua = new ArrayList<>();

    /**
     * One of semua, besok, lusa or minggu. Any value other than the last three lets every session
     * pass the time filter.
     */
    private String currentFilterWaktu = "semua";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_sesi_mendatang);

        rvSesi = findViewById(R.id.rv_sesi_mendatang);
        layoutKosong = findViewById(R.id.layout_kosong_sesi);
        etSearch = findViewById(R.id.et_search_sesi);
        tabSemua = findViewById(R.id.tab_kat_semua);
        tabBesok = findViewById(R.id.tab_kat_thematic);
        tabLusa = findViewById(R.id.tab_kat_artbox);
        tabMinggu = findViewById(R.id.tab_kat_grayscale);

        findViewById(R.id.btn_back_sesi_mendatang).setOnClickListener(v -> finish());

        rvSesi.setLayoutManager(new LinearLayoutManager(this));

        // The adapter starts with an empty list; the first applyFilters after the fetch supplies
        // its contents.
        adapter = new AdapterSesiMendatang(this, new ArrayList<>(), model -> {
            // Buka Detail Transaksi
            Intent intent = new Intent(this, DetailTransaksiAdminActivity.class);
            intent.putExtra("reservasi_id", model.getReservasiId());
            startActivity(intent);
        });
        rvSesi.setAdapter(adapter);

        fetchData();

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Filters again on every keystroke, always against the full listSemua.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                applyFilters();
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        tabSemua.setOnClickListener(v -> setFilterWaktu("semua", tabSemua));
        tabBesok.setOnClickListener(v -> setFilterWaktu("besok", tabBesok));
        tabLusa.setOnClickListener(v -> setFilterWaktu("lusa", tabLusa));
        tabMinggu.setOnClickListener(v -> setFilterWaktu("minggu", tabMinggu));
    }

    private void fetchData() {
        String url = ApiConfig.BASE_URL + "admin/list_sesi_mendatang.php";
        StringRequest request = new StringRequest(Request.Method.GET, url,
                response -> {
                    // The list is cleared before parsing, so a non-sukses status leaves it empty
                    // and applyFilters shows the empty layout. If parsing fails partway, the rows
                    // parsed before the error remain.
                    listSemua.clear();
                    try {
                        JSONObject obj = new JSONObject(response);
                        if (obj.getString("status").equals("sukses")) {
                            JSONArray data = obj.getJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject item = data.getJSONObject(i);
                                listSemua.add(new ReservasiModel(
                                        item.getString("reservasi_id"),
                                        item.getString("invoice"),
                                        item.getString("booking_tgl"),
                                        item.getString("booking_jam"),
                                        item.getString("lengkap_nm"),
                                        item.getString("paket_nm"),
                                        item.getInt("final_harga"),
                                        item.getString("reservasi_st")
                                ));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Kesalahan parsing data", Toast.LENGTH_SHORT).show();
                    }
                    applyFilters();
                },
                error -> {
                    Toast.makeText(this, "Gagal terhubung server", Toast.LENGTH_SHORT).show();
                    // A network failure shows the empty state directly, because applyFilters is
                    // not called on this path.
                    updateUI(true);
                }
        );
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Resets all four tabs to the unselected style, then highlights only the chosen one, so
     * exactly one tab looks active.
     */
    private void setFilterWaktu(String tipe, TextView activeTab) {
        currentFilterWaktu = tipe;
        TextView[] tabs = {tabSemua, tabBesok, tabLusa, tabMinggu};
        for (TextView t : tabs) {
            t.setBackgroundResource(R.drawable.bg_tab_unselected);
            t.setTextColor(Color.parseColor("#64748B"));
        }
        activeTab.setBackgroundResource(R.drawable.bg_tab_selected);
        activeTab.setTextColor(Color.WHITE);
        applyFilters();
    }

    private void applyFilters() {
        // Matching ignores case. An empty query is contained in every string, so it matches every
        // item.
        String query = etSearch.getText().toString().toLowerCase();
        List<ReservasiModel> filteredList = new ArrayList<>();

        // The dates are recomputed from the current time on every call, so the windows move with
        // the day. Example: today 2024-05-10 gives besok 2024-05-11, lusa 2024-05-12, and minggu
        // 2024-05-13 to 2024-05-17.
        // Locale.US keeps the digits ASCII, as in the server's dates, whatever the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar cal = Calendar.getInstance();

        cal.add(Calendar.DAY_OF_YEAR, 1);
        String tglBesok = sdf.format(cal.getTime());

        cal.add(Calendar.DAY_OF_YEAR, 1);
        String tglLusa = sdf.format(cal.getTime());

        // Rentang "minggu": hari ke-3 sampai hari ke-7 dari hari ini
        cal.add(Calendar.DAY_OF_YEAR, 1);
        String tglMingguStart = sdf.format(cal.getTime());
        cal.add(Calendar.DAY_OF_YEAR, 4);
        String tglMingguEnd = sdf.format(cal.getTime());

        for (ReservasiModel item : listSemua) {
            boolean matchSearch = item.getLengkapNm().toLowerCase().contains(query) ||
                    item.getPaketNm().toLowerCase().contains(query);

            boolean matchFilterWaktu = true;
            String tglBooking = item.getBookingTgl();

            if (currentFilterWaktu.equals("besok")) matchFilterWaktu = tglBooking.equals(tglBesok);
            else if (currentFilterWaktu.equals("lusa")) matchFilterWaktu = tglBooking.equals(tglLusa);
            else if (currentFilterWaktu.equals("minggu")) matchFilterWaktu = tglBooking.compareTo(tglMingguStart) >= 0 && tglBooking.compareTo(tglMingguEnd) <= 0;

            if (matchSearch && matchFilterWaktu) {
                filteredList.add(item);
            }
        }

        adapter.updateList(filteredList);
        // updateUI is also called from the fetch error path, so the list and the empty layout are
        // switched in one place.
        updateUI(filteredList.isEmpty());
    }

    private void updateUI(boolean isEmpty) {
        if (isEmpty) {
            rvSesi.setVisibility(View.GONE);
            layoutKosong.setVisibility(View.VISIBLE);
        } else {
            rvSesi.setVisibility(View.VISIBLE);
            layoutKosong.setVisibility(View.GONE);
        }
    }
}
