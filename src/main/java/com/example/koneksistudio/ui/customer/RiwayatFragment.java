/*
 * Shows the logged-in customer's reservation history, filtered by one of four tabs. onCreateView
 * reads "user_id" from the "KoneksiSession" preferences, binds the views, wires the tabs, and
 * fetches once, but only when that id is non-empty. Each tab tap restyles the tabs, sets
 * currentFilter and fetches again. getRiwayatData posts the user id and the filter together with
 * the stored JWT through AuthStringRequest. currentFilter is the state shared by the tap listener
 * and the response callback: a reply is applied only if the filter it was requested for is still
 * the current one.
 */
package com.example.koneksistudio.ui.customer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.example.koneksistudio.R;
import com.example.koneksistudio.config.ApiConfig;
import com.example.koneksistudio.adapter.RiwayatAdapter;
import com.example.koneksistudio.model.RiwayatModel;
import com.example.koneksistudio.util.AuthStringRequest;
import com.example.koneksistudio.util.Toast;
import com.example.koneksistudio.util.VolleySingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RiwayatFragment extends Fragment {

    private RecyclerView rvRiwayat;
    private LinearLayout layoutKosong;
    private TextView tabSemua, tabPending, tabSukses, tabDibatalkan;

    private RiwayatAdapter adapter;
    private List<RiwayatModel> listRiwayat;

    /**
     * This is read once when the view is created. An empty value means no session, and in that
     * case no initial fetch is made.
     */
    private String activeUserId;
    /**
     * This holds one of "Semua", "Pending", "Sukses" or "Dibatalkan", and the value is sent to the
     * server as "status_filter".
     */
    private String currentFilter = "Semua"; // Filter default saat pertama kali dibuka

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_riwayat, container, false);

        // 1. Ambil Sesi Pelanggan
        SharedPreferences sharedPref = requireActivity().getSharedPreferences("KoneksiSession", Context.MODE_PRIVATE);
        activeUserId = sharedPref.getString("user_id", "");

        // 2. Pasang Komponen UI
        rvRiwayat = view.findViewById(R.id.rv_riwayat_pesanan);
        layoutKosong = view.findViewById(R.id.layout_kosong_riwayat);
        tabSemua = view.findViewById(R.id.tab_riwayat_semua);
        tabPending = view.findViewById(R.id.tab_riwayat_pending);
        tabSukses = view.findViewById(R.id.tab_riwayat_verified);
        tabDibatalkan = view.findViewById(R.id.tab_riwayat_rejected);

        rvRiwayat.setLayoutManager(new LinearLayoutManager(getContext()));
        listRiwayat = new ArrayList<>();
        // The adapter keeps this list reference, and getRiwayatData refills it in place.
        adapter = new RiwayatAdapter(getContext(), listRiwayat);
        rvRiwayat.setAdapter(adapter);

        // 3. Atur Klik Tab Kategori
        setupTabs();

        // 4. Tarik Data Pertama Kali
        if (!activeUserId.isEmpty()) {
            // Only this first load depends on a non-empty user id. Later loads come from tab taps.
            getRiwayatData();
        } else {
            // This guard keeps the toast from using a null activity when the fragment is not
            // attached.
            if (isAdded() && getActivity() != null) {
                Toast.makeText(getActivity().getApplicationContext(), "Sesi tidak valid, login ulang.", Toast.LENGTH_SHORT).show();
            }
        }

        return view;
    }

    private void setupTabs() {
        // One listener serves all four tabs and tells them apart by view id.
        View.OnClickListener tabClickListener = v -> {
            // Every tab is reset before the tapped one is highlighted, so exactly one tab looks
            // selected after each tap.
            resetTabs();
            v.setBackgroundResource(R.drawable.bg_tab_selected);
            ((TextView) v).setTextColor(getResources().getColor(android.R.color.white));

            // The view ids do not match the filter strings. tab_riwayat_verified sends "Sukses"
            // and tab_riwayat_rejected sends "Dibatalkan".
            if (v.getId() == R.id.tab_riwayat_semua) {
                currentFilter = "Semua";
            } else if (v.getId() == R.id.tab_riwayat_pending) {
                currentFilter = "Pending";
            } else if (v.getId() == R.id.tab_riwayat_verified) {
                currentFilter = "Sukses";
            } else if (v.getId() == R.id.tab_riwayat_rejected) {
                currentFilter = "Dibatalkan";
            }

            // Panggil ulang API untuk ambil data sesuai kategori
            getRiwayatData();
        };

        tabSemua.setOnClickListener(tabClickListener);
        tabPending.setOnClickListener(tabClickListener);
        tabSukses.setOnClickListener(tabClickListener);
        tabDibatalkan.setOnClickListener(tabClickListener);
    }

    private void resetTabs() {
        // This is the grey text color for unselected tabs. Selected tabs get white text in the tap
        // listener.
        int textColorUnselected = android.graphics.Color.parseColor("#64748B");
        tabSemua.setBackgroundResource(R.drawable.bg_tab_unselected);
        tabSemua.setTextColor(textColorUnselected);
        tabPending.setBackgroundResource(R.drawable.bg_tab_unselected);
        tabPending.setTextColor(textColorUnselected);
        tabSukses.setBackgroundResource(R.drawable.bg_tab_unselected);
        tabSukses.setTextColor(textColorUnselected);
        tabDibatalkan.setBackgroundResource(R.drawable.bg_tab_unselected);
        tabDibatalkan.setTextColor(textColorUnselected);
    }

    private void getRiwayatData() {
        String url = ApiConfig.BASE_URL + "riwayat/get_riwayat.php";

        // AMBIL TOKEN JWT DARI SHAREDPREFERENCES
        SharedPreferences sharedPref = requireActivity().getSharedPreferences("KoneksiSession", Context.MODE_PRIVATE);
        // The token is read on each request, so a token changed in preferences is used from the
        // next fetch on.
        String jwtToken = sharedPref.getString("jwt_token", "");
        // A reply to an earlier tab that arrives after a newer tap is dropped.
        final String filterDiminta = currentFilter;

        // MENGGUNAKAN AUTHSTRINGREQUEST UNTUK POST
        AuthStringRequest stringRequest = new AuthStringRequest(Request.Method.POST, url, jwtToken,
                response -> {
                    // For example, tapping Pending and then Sukses quickly leaves currentFilter at
                    // "Sukses". A late Pending reply then returns here without touching the list
                    // or the views.
                    if (!filterDiminta.equals(currentFilter)) return;
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // A missing status defaults to "gagal", which skips the loop and leaves
                        // the list empty.
                        String status = jsonResponse.optString("status", "gagal");

                        // The list is cleared before the status check, so a failed reply shows the
                        // empty layout instead of the previous tab's rows.
                        listRiwayat.clear();

                        if (status.equals("sukses")) {
                            JSONArray dataArray = jsonResponse.optJSONArray("data");

                            if (dataArray != null) {
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject obj = dataArray.getJSONObject(i);

                                    String rawCreatedAt = obj.optString("created_at", "");
                                    // Only the first 10 characters of "created_at" are kept. A
                                    // 19-character value shrinks to 10, while shorter or empty
                                    // values pass through unchanged.
                                    String tglTampil = rawCreatedAt.length() >= 10 ? rawCreatedAt.substring(0, 10) : rawCreatedAt;

                                    // The session text joins "booking_tgl" and "booking_jam". When
                                    // both are missing it reads "Sesi: , ". The price is kept as a
                                    // string that defaults to "0".
                                    RiwayatModel model = new RiwayatModel(
                                            obj.optString("reservasi_id", ""),
                                            tglTampil,
                                            obj.optString("reservasi_st", "Pending"),
                                            obj.optString("paket_nm", "Paket Foto"),
                                            "Sesi: " + obj.optString("booking_tgl", "") + ", " + obj.optString("booking_jam", ""),
                                            obj.optString("final_harga", "0"),
                                            obj.optString("thumbnail_foto", "")
                                    );
                                    listRiwayat.add(model);
                                }
                            }
                        }

                        adapter.notifyDataSetChanged();

                        if (listRiwayat.isEmpty()) {
                            rvRiwayat.setVisibility(View.GONE);
                            layoutKosong.setVisibility(View.VISIBLE);
                        } else {
                            rvRiwayat.setVisibility(View.VISIBLE);
                            layoutKosong.setVisibility(View.GONE);
                        }

                    } catch (Exception e) {
                        // On any parse error this logs only and leaves the list and empty-layout
                        // visibility as they were.
                        e.printStackTrace();
                        Log.e("API_RIWAYAT_ERR", "Error parsing: " + e.getMessage());
                    }
                },
                error -> {
                    // Network errors show a toast when the fragment is attached and leave the list
                    // untouched.
                    if (isAdded() && getActivity() != null) {
                        Toast.makeText(getActivity().getApplicationContext(), "Gagal terhubung ke server", Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", activeUserId);
                params.put("status_filter", filterDiminta);
                return params;
            }
        };

        VolleySingleton.getInstance(requireActivity().getApplicationContext()).addToRequestQueue(stringRequest);
    }
}
