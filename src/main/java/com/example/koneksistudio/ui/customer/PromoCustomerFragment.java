/*
 * Shows the promos from customer/get_promo.php in a RecyclerView, with a progress bar while
 * loading and an empty-state layout when there is nothing to show. onViewCreated binds the three
 * views and builds the list and adapter, then calls fetchPromoData, which uses all of them, so it
 * must run last. The success callback clears and refills that one shared list through parsePromo,
 * notifies the adapter, and then picks either the list or the empty layout. parsePromo is static
 * and package-visible, so it does not depend on fragment state.
 */
package com.example.koneksistudio.ui.customer;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.example.koneksistudio.R;
import com.example.koneksistudio.config.ApiConfig;
import com.example.koneksistudio.adapter.PromoAdapter;
import com.example.koneksistudio.model.Promo;
import com.example.koneksistudio.util.Toast;
import com.example.koneksistudio.util.VolleySingleton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoCustomerFragment extends Fragment {

    private RecyclerView rvPromo;
    private ProgressBar progressBar;
    private LinearLayout layoutEmptyState;

    private PromoAdapter promoAdapter;
    /**
     * This list object is the one handed to PromoAdapter. Fetches change its contents in place and
     * never replace it, so the adapter sees the new items after notifyDataSetChanged.
     */
    private List<Promo> promoList;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Menghubungkan dengan XML jalur: layout/fragment_customer_promo.xml
        return inflater.inflate(R.layout.fragment_customer_promo, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 1. Inisialisasi View (Nyamain sama ID di XML)
        rvPromo = view.findViewById(R.id.rv_promo);
        progressBar = view.findViewById(R.id.progress_bar);
        layoutEmptyState = view.findViewById(R.id.layout_empty_state);

        // 2. Setup RecyclerView
        rvPromo.setLayoutManager(new LinearLayoutManager(requireContext()));
        promoList = new ArrayList<>();
        promoAdapter = new PromoAdapter(requireContext(), promoList);
        rvPromo.setAdapter(promoAdapter);

        // 3. Tarik data dari Server
        fetchPromoData();
    }

    /**
     * This switches to the loading state first. Each of the two callbacks hides the progress bar
     * again and shows either the list or the empty layout.
     */
    private void fetchPromoData() {
        // Tampilkan loading, sembunyikan list
        progressBar.setVisibility(View.VISIBLE);
        rvPromo.setVisibility(View.GONE);
        layoutEmptyState.setVisibility(View.GONE);

        String url = ApiConfig.BASE_URL + "customer/get_promo.php";

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    progressBar.setVisibility(View.GONE);
                    Log.d("DEBUG_PROMO", "Respon Server: " + response); // Log buat ngecek data di Logcat

                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // The default is an empty string, so a reply with no "status" is treated
                        // like a failed one: nothing is added, and the empty state shows.
                        String status = jsonResponse.optString("status", "");

                        // The list is cleared before the status is checked, so a reply that is not
                        // "sukses" also wipes any promos shown earlier.
                        promoList.clear();

                        if (status.equals("sukses")) {
                            JSONArray dataArray = jsonResponse.optJSONArray("data");

                            if (dataArray != null) {
                                // Only a non-object array element throws and aborts the whole
                                // parse.
                                for (int i = 0; i < dataArray.length(); i++) {
                                    promoList.add(parsePromo(dataArray.getJSONObject(i)));
                                }
                            }
                        }

                        // Update tampilan RecyclerView
                        promoAdapter.notifyDataSetChanged();

                        // Cek apakah list kosong setelah diisi
                        if (promoList.isEmpty()) {
                            // An empty list after a successful reply leads here too. For example,
                            // status "sukses" with data [] notifies the adapter with zero items
                            // and shows the empty layout.
                            rvPromo.setVisibility(View.GONE);
                            layoutEmptyState.setVisibility(View.VISIBLE);
                        } else {
                            rvPromo.setVisibility(View.VISIBLE);
                            layoutEmptyState.setVisibility(View.GONE);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("DEBUG_PROMO", "Gagal Urai JSON: " + e.getMessage());

                        // A parse failure always ends in the empty layout, even if some promos
                        // were added before the bad element. The adapter is not notified on this
                        // path.
                        rvPromo.setVisibility(View.GONE);
                        layoutEmptyState.setVisibility(View.VISIBLE);
                    }
                },
                error -> {
                    progressBar.setVisibility(View.GONE);
                    Log.e("DEBUG_PROMO", "Error Jaringan: " + error.toString());

                    rvPromo.setVisibility(View.GONE);
                    layoutEmptyState.setVisibility(View.VISIBLE);

                    // The visibility changes above run regardless. The toast only needs a context,
                    // which is null once the fragment is detached.
                    if (isAdded() && getContext() != null) {
                        Toast.makeText(getContext(), "Kesalahan Jaringan: Gagal memuat promo", Toast.LENGTH_SHORT).show();
                    }
                }
        );

        // The request goes onto the singleton queue using the application context rather than the
        // fragment's.
        VolleySingleton.getInstance(requireActivity().getApplicationContext()).addToRequestQueue(stringRequest);
    }

    /**
     * One promo of customer/get_promo.php, also read by the home screen's promo sheet. Each field
     * falls back to a default when missing, e.g. no "kode_promo" gives "OTOMATIS" and no
     * "potongan_nominal" gives 0.0.
     */
    static Promo parsePromo(JSONObject promoObj) {
        // The arguments follow Promo's constructor order. optDouble also converts numeric strings,
        // so "5000" becomes 5000.0. "wajib_upload_st" is read as an int flag that defaults to 0.
        return new Promo(
                promoObj.optString("promo_id", ""),
                promoObj.optString("promo_nm", "Promo Spesial"),

                // Kode promo ('OTOMATIS' kalau tidak ada)
                promoObj.optString("kode_promo", "OTOMATIS"),

                // Tipe potongan
                promoObj.optString("tipe_potongan", "nominal"),

                // Nilai diskon
                promoObj.optDouble("potongan_nominal", 0.0),

                // Syarat min pembelian
                promoObj.optDouble("min_pembelian", 0.0),

                promoObj.optString("selesai_tgl", "-"),
                promoObj.optString("instruksi_syarat", ""),

                // Wajib upload bukti?
                promoObj.optInt("wajib_upload_st", 0)
        );
    }
}
