/*
 * Shows the admin list of photo deliveries loaded from the server, with counters, status tabs and
 * a name search, and lets the admin open a reservation's detail or submit a Google Drive link.
 * onCreateView binds the views, wires the adapter, tabs and search, then starts
 * fetchDataDistribusi. The fetch refills distribusiList with every row and recomputes the
 * counters. applyFilters then copies the rows that match both the current tab and the search text
 * into currentList, the list handed to the adapter. Tab clicks and text changes rerun applyFilters
 * on the stored rows without a new request, and a successful link submission closes its dialog and
 * fetches again.
 */
package com.example.koneksistudio.ui.admin;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.koneksistudio.R;
import com.example.koneksistudio.adapter.DistribusiAdapter;
import com.example.koneksistudio.config.ApiConfig;
import com.example.koneksistudio.model.Distribusi;
import com.example.koneksistudio.util.Toast;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DistribusiFragment extends Fragment {

    private RecyclerView rvDistribusi;
    private View layoutEmpty;
    private TextView tvTotal, tvBelum, tvTerkirim;
    private TextView tabSemua, tabBelum, tabSudah;
    private EditText etSearch;
    /**
     * Holds every row from the last successful fetch, so tab and search filtering never needs a
     * new request.
     */
    private List<Distribusi> distribusiList = new ArrayList<>(); // Data asli
    /**
     * This is the instance passed to the adapter; applyFilters clears and refills it in place, and
     * the field is never reassigned.
     */
    private List<Distribusi> currentList = new ArrayList<>(); // Data ditampilkan
    private DistribusiAdapter adapter;
    /**
     * Starts on unsent rows. applyFilters compares this value against exactly "Semua", "Belum
     * Dikirim" and "Sudah Dikirim", so any other value would hide every row.
     */
    private String currentTab = "Belum Dikirim";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_admin_distribusi, container, false);

        rvDistribusi = view.findViewById(R.id.rv_admin_daftar_distribusi);
        layoutEmpty = view.findViewById(R.id.layout_empty);
        tvTotal = view.findViewById(R.id.tv_stat_dist_total);
        tvBelum = view.findViewById(R.id.tv_stat_dist_belum);
        tvTerkirim = view.findViewById(R.id.tv_stat_dist_terkirim);
        tabSemua = view.findViewById(R.id.tab_dist_semua);
        tabBelum = view.findViewById(R.id.tab_dist_belum);
        tabSudah = view.findViewById(R.id.tab_dist_sudah);
        etSearch = view.findViewById(R.id.et_admin_search_distribusi);

        rvDistribusi.setLayoutManager(new LinearLayoutManager(getContext()));

        // setupAdapter must run before the fetch, because a response calls applyFilters, which
        // calls adapter.notifyDataSetChanged on this field.
        setupAdapter();
        setupTabs();
        setupSearch();
        fetchDataDistribusi();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Removing the adapter recycles every row, and recycling cancels the row's countdown.
        rvDistribusi.setAdapter(null);
        super.onDestroyView();
    }

    private void setupAdapter() {
        // Both callbacks receive the row's Distribusi. Detail opens DetailTransaksiAdminActivity
        // in distribution mode, keyed by reservation ID, and link input opens the bottom-sheet
        // form.
        adapter = new DistribusiAdapter(getContext(), currentList, new DistribusiAdapter.OnActionClickListener() {
            @Override
            public void onDetailClick(Distribusi distribusi) {
                Intent intent = new Intent(getContext(), com.example.koneksistudio.ui.admin.DetailTransaksiAdminActivity.class);
                intent.putExtra("RESERVASI_ID", distribusi.getReservasiId());
                intent.putExtra("IS_DISTRIBUSI_MODE", true);
                startActivity(intent);
            }

            @Override
            public void onInputLinkClick(Distribusi distribusi) {
                showInputLinkDialog(distribusi);
            }
        });
        rvDistribusi.setAdapter(adapter);
    }

    private void fetchDataDistribusi() {
        Call<ResponseBody> call = ApiConfig.getApiService().getDistribusi();

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Non-2xx responses and an empty body are dropped without a message, leaving the
                // previous list and counters on screen.
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());

                        // Only a "sukses" status replaces the data; any other status leaves
                        // everything unchanged. A missing status or data key throws JSONException,
                        // which the catch below handles.
                        if (jsonObject.getString("status").equals("sukses")) {
                            distribusiList.clear();
                            JSONArray data = jsonObject.getJSONArray("data");

                            // The counters come from all rows, not from the filtered view, so the
                            // stats stay the same while the tab and search change.
                            int total = 0, belum = 0, terkirim = 0;

                            for (int i = 0; i < data.length(); i++) {
                                JSONObject obj = data.getJSONObject(i);

                                // Required keys use getString, so a row lacking any of them throws
                                // and ends the loop. Rows read before it stay in distribusiList,
                                // but the counters and filter are not refreshed. gdrive_link and
                                // upload_tgl default to empty.
                                Distribusi d = new Distribusi(
                                        obj.getString("reservasi_id"),
                                        obj.getString("invoice_no"),
                                        obj.getString("nama_lengkap"),
                                        obj.getString("paket_nm"),
                                        obj.optString("gdrive_link", ""),
                                        obj.getString("status_kirim"),
                                        obj.optString("upload_tgl", "")
                                );

                                distribusiList.add(d);
                                
                                total++;
                                // Any status other than BELUM counts as sent: statuses BELUM,
                                // TERKIRIM, TERKIRIM give belum 1 and terkirim 2. The Sudah
                                // Dikirim tab, however, matches only an exact TERKIRIM.
                                if (d.getStatusKirim().equals("BELUM")) belum++;
                                else terkirim++;
                            }

                            tvTotal.setText(String.valueOf(total));
                            tvBelum.setText(String.valueOf(belum));
                            tvTerkirim.setText(String.valueOf(terkirim));

                            applyFilters();
                        }

                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                        // The callback can arrive after the fragment is detached; the isAdded and
                        // activity checks keep the toast from using a missing context.
                        if (isAdded() && getActivity() != null) {
                            Toast.makeText(getActivity().getApplicationContext(), "Error parsing data", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (isAdded() && getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), "Koneksi ke server gagal", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void applyFilters() {
        // The query is lowercased and trimmed. An empty query matches every name, because contains
        // of an empty string is true.
        String query = etSearch.getText().toString().toLowerCase().trim();
        List<Distribusi> filteredList = new ArrayList<>();

        for (Distribusi d : distribusiList) {
            boolean matchesTab = false;
            if (currentTab.equals("Semua")) {
                matchesTab = true;
            } else if (currentTab.equals("Belum Dikirim") && d.getStatusKirim().equals("BELUM")) {
                matchesTab = true;
            } else if (currentTab.equals("Sudah Dikirim") && d.getStatusKirim().equals("TERKIRIM")) {
                matchesTab = true;
            }

            // Search checks only the name, case-insensitively and as a substring: the query "ani"
            // matches "Dani Putra".
            boolean matchesSearch = d.getNamaLengkap().toLowerCase().contains(query);

            if (matchesTab && matchesSearch) {
                filteredList.add(d);
            }
        }

        // The empty state is chosen from the filtered result before currentList is refilled; the
        // adapter is then told that the whole list changed.
        updateUI(filteredList.isEmpty());
        
        currentList.clear();
        currentList.addAll(filteredList);
        adapter.notifyDataSetChanged();
    }

    private void updateUI(boolean isEmpty) {
        if (isEmpty) {
            rvDistribusi.setVisibility(View.GONE);
            layoutEmpty.setVisibility(View.VISIBLE);
        } else {
            rvDistribusi.setVisibility(View.VISIBLE);
            layoutEmpty.setVisibility(View.GONE);
        }
    }

    private void setupTabs() {
        // One listener serves all three tabs. It restyles every tab as unselected, highlights the
        // clicked one, maps its view ID to the tab string and filters again.
        View.OnClickListener listener = v -> {
            resetTabs();
            TextView selected = (TextView) v;
            selected.setBackgroundResource(R.drawable.bg_tab_selected);
            selected.setTextColor(Color.WHITE);

            if (v.getId() == R.id.tab_dist_semua) currentTab = "Semua";
            else if (v.getId() == R.id.tab_dist_belum) currentTab = "Belum Dikirim";
            else if (v.getId() == R.id.tab_dist_sudah) currentTab = "Sudah Dikirim";

            applyFilters();
        };
        tabSemua.setOnClickListener(listener);
        tabBelum.setOnClickListener(listener);
        tabSudah.setOnClickListener(listener);
    }

    private void resetTabs() {
        TextView[] tabs = {tabSemua, tabBelum, tabSudah};
        for (TextView t : tabs) {
            t.setBackgroundResource(R.drawable.bg_tab_unselected);
            t.setTextColor(Color.parseColor("#64748B"));
        }
    }

    private void setupSearch() {
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Filters again on every keystroke against the stored rows, with no network call.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                applyFilters();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    private void showInputLinkDialog(Distribusi distribusi) {
        BottomSheetDialog dialog = new BottomSheetDialog(getContext(), R.style.BottomSheetDialogTheme);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_input_link, null);

        TextView tvJudul = view.findViewById(R.id.dialogJudul);
        TextView tvSub = view.findViewById(R.id.dialogSub);
        EditText etLink = view.findViewById(R.id.etLinkGdrive);
        MaterialButton btnBatal = view.findViewById(R.id.btnBatalLink);
        MaterialButton btnKirim = view.findViewById(R.id.btnKirimLink);

        tvSub.setText(distribusi.getPaketNm() + " • " + distribusi.getNamaLengkap());

        // An existing link is prefilled and the title switches to editing. A null value, an empty
        // string or the literal text "null" in any case counts as no link.
        if (distribusi.getGdriveLink() != null && !distribusi.getGdriveLink().isEmpty() && !distribusi.getGdriveLink().equalsIgnoreCase("null")) {
            etLink.setText(distribusi.getGdriveLink());
            tvJudul.setText("Edit Tautan Foto");
        }

        btnBatal.setOnClickListener(v -> dialog.dismiss());

        btnKirim.setOnClickListener(v -> {
            String link = etLink.getText().toString().trim();
            if (link.isEmpty()) {
                if (isAdded() && getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), "Link Google Drive tidak boleh kosong!", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            if (!link.startsWith("http://") && !link.startsWith("https://")) {
                if (isAdded() && getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), "Link tidak valid! Harus diawali dengan http:// atau https://", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // The dialog is passed along so that only a successful submission dismisses it;
            // otherwise it stays open for the admin to correct the link.
            submitLink(distribusi.getReservasiId(), link, dialog);
        });

        dialog.setContentView(view);
        dialog.show();
    }

    private void submitLink(String reservasiId, String link, BottomSheetDialog dialog) {
        // Sends the reservation ID, the link and the fixed value "Admin" as the third argument.
        Call<ResponseBody> call = ApiConfig.getApiService().inputLink(reservasiId, link, "Admin"); 

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        if (isAdded() && getActivity() != null) {
                            // The server's pesan is shown whether or not the status is sukses. A
                            // missing pesan throws before the status check, so the dialog stays
                            // open.
                            Toast.makeText(getActivity().getApplicationContext(), json.getString("pesan"), Toast.LENGTH_SHORT).show();
                        }

                        // On success the dialog closes and the full list is fetched again, which
                        // recomputes the counters and reapplies the current tab and search.
                        if (json.getString("status").equals("sukses")) {
                            dialog.dismiss();
                            fetchDataDistribusi();
                        }

                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (isAdded() && getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), "Gagal terhubung ke server", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
