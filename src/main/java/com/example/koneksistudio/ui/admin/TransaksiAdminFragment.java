/*
 * Fetches the admin transaction list with Volley on each resume into listSemua and derives two
 * views from it. hitungStatistik counts statuses over the whole list, and filter copies into
 * listTampil only the rows that match both the active tab and the search text. Tab clicks and
 * every keystroke call filter again without a new request. The counters come from listSemua, so
 * they do not change with the tab or the search. The adapter reads listTampil by reference, so
 * that list is only cleared and refilled in place.
 */
package com.example.koneksistudio.ui.admin;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.example.koneksistudio.R;
import com.example.koneksistudio.adapter.TransaksiAdminAdapter;
import com.example.koneksistudio.config.ApiConfig;
import com.example.koneksistudio.model.TransaksiModel;
import com.example.koneksistudio.util.Toast;
import com.example.koneksistudio.util.VolleySingleton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Admin transaction list with status tabs, a live search on invoice or customer name and counters
 * over the whole list. Tabs and search filter locally; the list is refetched on every resume, so a
 * validation done in DetailTransaksiAdminActivity shows on return.
 */
public class TransaksiAdminFragment extends Fragment {

    private RecyclerView rvTransaksi;
    private EditText etSearch;
    private TextView tabSemua, tabPending, tabLunas, tabBatal;
    private TextView tvTotal, tvLunas, tvMenunggu, tvBatal;

    private TransaksiAdminAdapter adapter;
    /**
     * Full server result; the adapter's list is only ever refilled from it by filter().
     */
    private final List<TransaksiModel> listSemua = new ArrayList<>();
    /**
     * Backing list of the adapter; filter() clears and refills it from listSemua, so the reference
     * handed to TransaksiAdminAdapter stays valid.
     */
    private final List<TransaksiModel> listTampil = new ArrayList<>();
    /**
     * validasi_st shown by the active tab; "Semua" shows every status.
     */
    private String currentFilter = "Semua";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_admin_transaksi, container, false);

        rvTransaksi = view.findViewById(R.id.rv_admin_daftar_transaksi);
        etSearch = view.findViewById(R.id.et_admin_search_transaksi);
        tabSemua = view.findViewById(R.id.tab_admin_transaksi_semua);
        tabPending = view.findViewById(R.id.tab_admin_transaksi_pending);
        tabLunas = view.findViewById(R.id.tab_admin_transaksi_lunas);
        tabBatal = view.findViewById(R.id.tab_admin_transaksi_batal);
        tvTotal = view.findViewById(R.id.tv_stat_total_data);
        tvLunas = view.findViewById(R.id.tv_stat_lunas);
        tvMenunggu = view.findViewById(R.id.tv_stat_menunggu);
        tvBatal = view.findViewById(R.id.tv_stat_batal);

        rvTransaksi.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new TransaksiAdminAdapter(getContext(), listTampil);
        rvTransaksi.setAdapter(adapter);

        setupTabs();

        // Logika Search Live Filter
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every text change, so typing "inv" and then deleting it restores the
                // rows without touching the network.
                filter();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadTransaksi();
    }

    private void setupTabs() {
        // One listener serves all four tabs. It tells them apart by view id and maps each to the
        // validasi_st value that filter() compares without regard to case.
        View.OnClickListener tabClickListener = v -> {
            // Semua tab direset dulu agar hanya satu yang tampak terpilih
            for (TextView tab : new TextView[]{tabSemua, tabPending, tabLunas, tabBatal}) {
                tab.setBackgroundResource(R.drawable.bg_tab_unselected);
                tab.setTextColor(Color.parseColor("#64748B"));
            }
            // Applied after the reset loop, so the tapped tab ends up as the only highlighted one.
            v.setBackgroundResource(R.drawable.bg_tab_selected);
            ((TextView) v).setTextColor(Color.WHITE);

            if (v.getId() == R.id.tab_admin_transaksi_pending) {
                currentFilter = "Pending";
            } else if (v.getId() == R.id.tab_admin_transaksi_lunas) {
                currentFilter = "Verified";
            } else if (v.getId() == R.id.tab_admin_transaksi_batal) {
                currentFilter = "Rejected";
            } else {
                // tabSemua, and any other id, maps to "Semua", which filter treats as matching
                // every status.
                currentFilter = "Semua";
            }
            filter();
        };

        tabSemua.setOnClickListener(tabClickListener);
        tabPending.setOnClickListener(tabClickListener);
        tabLunas.setOnClickListener(tabClickListener);
        tabBatal.setOnClickListener(tabClickListener);
    }

    private void loadTransaksi() {
        String url = ApiConfig.BASE_URL + "admin/list_transaksi.php";
        StringRequest request = new StringRequest(Request.Method.GET, url, response -> {
            // The response can arrive after the fragment is detached; returning here keeps it from
            // touching views or lists it no longer shows.
            if (!isAdded()) return;
            // Cleared before parsing, so a non-success status or a parse failure leaves an empty
            // list and zero counters instead of the previous fetch.
            listSemua.clear();
            try {
                JSONObject json = new JSONObject(response);
                // "kosong" meninggalkan daftar kosong
                if (json.getString("status").equals("sukses")) {
                    JSONArray arr = json.getJSONArray("data");
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        // Only pembayaran_id is required; a row without it throws out of the loop
                        // and keeps the rows already added. Other fields default to empty text,
                        // and final_harga defaults to 0.0.
                        listSemua.add(new TransaksiModel(
                                o.getString("pembayaran_id"),
                                o.optString("reservasi_id", ""),
                                o.optString("invoice", ""),
                                o.optString("lengkap_nm", ""),
                                o.optString("paket_nm", ""),
                                o.optString("booking_tgl", ""),
                                o.optDouble("final_harga", 0.0),
                                o.optString("validasi_st", "")
                        ));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Counters are recomputed before filtering. Both run after the catch, so they reflect
            // whatever was parsed.
            hitungStatistik();
            filter();
        }, error -> {
            if (isAdded() && getActivity() != null) {
                Toast.makeText(getActivity().getApplicationContext(), "Tidak dapat terhubung ke server", Toast.LENGTH_SHORT).show();
            }
        });
        VolleySingleton.getInstance(requireActivity().getApplicationContext()).addToRequestQueue(request);
    }

    /**
     * Counts over the whole list, independent of the active tab and search.
     */
    private void hitungStatistik() {
        int lunas = 0, menunggu = 0, batal = 0;
        for (TransaksiModel item : listSemua) {
            String st = item.getStatusValidasi();
            // A status other than the three known ones counts toward tvTotal only. Example:
            // Verified, pending and Expired give total 3, lunas 1, menunggu 1 and batal 0.
            if (st.equalsIgnoreCase("Verified")) lunas++;
            else if (st.equalsIgnoreCase("Pending")) menunggu++;
            else if (st.equalsIgnoreCase("Rejected")) batal++;
        }
        tvTotal.setText(String.valueOf(listSemua.size()));
        tvLunas.setText(String.valueOf(lunas));
        tvMenunggu.setText(String.valueOf(menunggu));
        tvBatal.setText(String.valueOf(batal));
    }

    /**
     * Applies the active tab and the search text (case-insensitive, invoice or customer name).
     */
    private void filter() {
        // An empty search becomes "", which every string contains, so only the tab limits the
        // rows.
        String cari = etSearch.getText().toString().trim().toLowerCase();
        listTampil.clear();
        for (TransaksiModel item : listSemua) {
            // Example: with currentFilter "Pending" and search "ani", a row with status "pending"
            // and name "Dani" matches, because both comparisons ignore case.
            boolean cocokTab = currentFilter.equals("Semua") || item.getStatusValidasi().equalsIgnoreCase(currentFilter);
            boolean cocokCari = item.getInvoice().toLowerCase().contains(cari) || item.getNama().toLowerCase().contains(cari);
            if (cocokTab && cocokCari) listTampil.add(item);
        }
        adapter.notifyDataSetChanged();
    }
}
