/*
 * Loads photo packages from the server and shows them as swipeable cards in a ViewPager2, filtered
 * by four category tabs. fetchPaketData parses the response into masterPaketList. filterList then
 * copies the matching entries into filteredPaketList, the list object the adapter was built with,
 * and notifies the adapter. A tab click moves the highlight and refilters; when data arrives, the
 * list is refiltered by the tab highlighted at that moment, so a tab picked during loading still
 * applies. When the filtered list is empty, the pager is hidden and an empty-state layout is shown
 * instead.
 */
package com.example.koneksistudio.ui.customer;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.example.koneksistudio.R;
import com.example.koneksistudio.config.ApiConfig;
import com.example.koneksistudio.adapter.PaketAdapter;
import com.example.koneksistudio.model.Paket;
import com.example.koneksistudio.util.Toast;
import com.example.koneksistudio.util.VolleySingleton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaketFragment extends Fragment {

    private ViewPager2 viewPagerPaket;
    private ProgressBar progressBar;
    private LinearLayout layoutEmptyState;
    private PaketAdapter paketAdapter;

    private TextView tabSemua, tabThematic, tabArtbox, tabGrayscale;
    /**
     * Tab currently highlighted; it starts as tabSemua and is the only record of which category is
     * selected.
     */
    private TextView activeTab;

    /**
     * masterPaketList holds every parsed package; filteredPaketList must be changed in place and
     * never reassigned, because the adapter reads that same object.
     */
    private List<Paket> masterPaketList, filteredPaketList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_customer_paket, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewPagerPaket = view.findViewById(R.id.viewpager_paket);
        progressBar = view.findViewById(R.id.progress_bar_paket);
        layoutEmptyState = view.findViewById(R.id.layout_empty_state);

        tabSemua = view.findViewById(R.id.tab_kat_semua);
        tabThematic = view.findViewById(R.id.tab_kat_thematic);
        tabArtbox = view.findViewById(R.id.tab_kat_artbox);
        tabGrayscale = view.findViewById(R.id.tab_kat_grayscale);
        activeTab = tabSemua;

        masterPaketList = new ArrayList<>();
        filteredPaketList = new ArrayList<>();

        paketAdapter = new PaketAdapter(requireContext(), filteredPaketList);

        // Pasang ke ViewPager2
        viewPagerPaket.setAdapter(paketAdapter);

        // Atur jumlah halaman yang di-render di sisi (offscreen)
        viewPagerPaket.setOffscreenPageLimit(3);

        // A ViewPager2's first child is its internal RecyclerView, which is where the overscroll
        // glow would be drawn.
        viewPagerPaket.getChildAt(0).setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Transformasi margin agar kartu memiliki jarak antar kartu saat digeser
        CompositePageTransformer compositePageTransformer = new CompositePageTransformer();
        compositePageTransformer.addTransformer(new MarginPageTransformer(24)); // Jarak 24px di antara kartu
        viewPagerPaket.setPageTransformer(compositePageTransformer);

        setupTabListeners();
        // Listeners are set before the fetch, so a tab can be clicked while loading; the click
        // filters the still-empty master list until the response refilters it.
        fetchPaketData();
    }

    private void fetchPaketData() {
        progressBar.setVisibility(View.VISIBLE);
        String url = ApiConfig.BASE_URL + "customer/get_paket.php";

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    Log.d("PAKET_JSON", response);
                    progressBar.setVisibility(View.GONE);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getString("status").equals("sukses")) {
                            JSONArray dataArray = jsonObject.getJSONArray("data");
                            // Cleared before refilling so a repeated fetch does not duplicate
                            // entries.
                            masterPaketList.clear();

                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject data = dataArray.getJSONObject(i);

                                // normal_harga, paket_id and paket_nm are read with throwing
                                // getters, so one row missing any of them aborts the loop into the
                                // catch; rows already added stay in the master list, but
                                // filterList is never called.
                                double harga = data.getDouble("normal_harga");

                                masterPaketList.add(new Paket(
                                        data.getString("paket_id"),
                                        data.getString("paket_nm"),
                                        data.optString("kategori_tx", "Semua"),
                                        data.optString("deskripsi_tx", ""),
                                        data.optString("fasilitas_tx", ""),
                                        data.optInt("durasi_menit", 0),
                                        harga,
                                        data.optString("thumbnail_foto", "")
                                ));
                            }
                            // After loading, the list follows the highlighted tab, whose text is
                            // its category.
                            filterList(activeTab.getText().toString());
                        } else {
                            // The response may arrive after the fragment has been detached, so a
                            // context is checked before showing a toast.
                            if (isAdded() && getContext() != null)
                                Toast.makeText(getContext(), jsonObject.getString("pesan"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        if (isAdded() && getContext() != null)
                            Toast.makeText(getContext(), "Gagal mengurai data", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressBar.setVisibility(View.GONE);
                    if (isAdded() && getContext() != null)
                        Toast.makeText(getContext(), "Kesalahan Jaringan", Toast.LENGTH_SHORT).show();
                });

        VolleySingleton.getInstance(requireActivity().getApplicationContext()).addToRequestQueue(stringRequest);
    }

    private void setupTabListeners() {
        tabSemua.setOnClickListener(v -> updateTabState(tabSemua, "Semua"));
        tabThematic.setOnClickListener(v -> updateTabState(tabThematic, "Thematic"));
        tabArtbox.setOnClickListener(v -> updateTabState(tabArtbox, "Art Box"));
        tabGrayscale.setOnClickListener(v -> updateTabState(tabGrayscale, "Grayscale"));
    }

    /**
     * Clicking the tab that is already highlighted does nothing, not even a refilter.
     */
    private void updateTabState(TextView clickedTab, String filterKeyword) {
        if (activeTab != clickedTab) {
            activeTab.setBackgroundResource(R.drawable.bg_tab_unselected);
            activeTab.setTextColor(Color.parseColor("#64748B"));

            clickedTab.setBackgroundResource(R.drawable.bg_tab_selected);
            clickedTab.setTextColor(Color.parseColor("#FFFFFF"));

            activeTab = clickedTab;
            filterList(filterKeyword);
        }
    }

    private void filterList(String keyword) {
        filteredPaketList.clear();
        // The "Semua" keyword copies every package without looking at its category.
        if (keyword.equalsIgnoreCase("Semua")) {
            filteredPaketList.addAll(masterPaketList);
        } else {
            for (Paket p : masterPaketList) {
                // Matching ignores case, so a kategori_tx of "art box" appears under the "Art Box"
                // tab; a package whose category defaulted to "Semua" matches none of the other
                // three tabs.
                if (p.getKategori() != null && p.getKategori().equalsIgnoreCase(keyword)) {
                    filteredPaketList.add(p);
                }
            }
        }
        // Any number of items may have changed, so the adapter is told to rebind everything rather
        // than individual items.
        paketAdapter.notifyDataSetChanged();
        if (filteredPaketList.isEmpty()) {
            viewPagerPaket.setVisibility(View.GONE);
            layoutEmptyState.setVisibility(View.VISIBLE);
        } else {
            viewPagerPaket.setVisibility(View.VISIBLE);
            layoutEmptyState.setVisibility(View.GONE);

            // Returns to the first card without animation, since the old position may not exist in
            // the new, shorter list.
            viewPagerPaket.setCurrentItem(0, false);
        }
    }
}
