/*
 * Admin queue screen listing one day's reservations, starting with today. The filter date in
 * selectedDateServer is posted by getAntreanData, which rebuilds the shared list, recounts the
 * "Menunggu", "Proses" and "Selesai" statuses into three counters and toggles the empty layout.
 * The fragment implements the adapter's action callbacks: starting a session posts "Proses" and
 * stores an end time in the "TimerSesi" preferences, and finishing posts "Selesai" and removes
 * that entry. Both refresh the queue only after the server answers "sukses". onDestroy stops the
 * adapter's timer.
 */
package com.example.koneksistudio.ui.admin;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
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
import com.android.volley.toolbox.StringRequest;
import com.example.koneksistudio.R;
import com.example.koneksistudio.config.ApiConfig;
import com.example.koneksistudio.adapter.AntreanAdapter;
import com.example.koneksistudio.model.AntreanModel;
import com.example.koneksistudio.util.Toast;
import com.example.koneksistudio.util.VolleySingleton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AntreanFragment extends Fragment implements AntreanAdapter.OnAntreanActionClickListener {

    private RecyclerView rvAntrean;
    private LinearLayout layoutKosong, btnPilihTanggal;
    private TextView tvTanggalFilter, tvStatMenunggu, tvStatProses, tvStatSelesai;

    private List<AntreanModel> listAntrean;
    private AntreanAdapter adapter;
    /**
     * Always yyyy-MM-dd with Locale.US, so digits stay ASCII whatever the device locale; getParams
     * reads it when the request is built, so it must be set before getAntreanData runs.
     */
    private String selectedDateServer = "";

    // WADAH PENYIMPANAN WAKTU
    private SharedPreferences timerPrefs;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_admin_antrean, container, false);

        // Inisialisasi SharedPreferences untuk Timer
        timerPrefs = requireActivity().getSharedPreferences("TimerSesi", Context.MODE_PRIVATE);

        initViews(view);

        Calendar kalender = Calendar.getInstance();
        // Must run before the first getAntreanData, otherwise the first POST would send the empty
        // initial value as tanggal.
        selectedDateServer = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(kalender.getTime());

        // The RecyclerView and list must exist before getAntreanData, because its reply handler
        // clears listAntrean and notifies the adapter.
        setupRecyclerView();
        setupListeners();
        getAntreanData();

        return view;
    }

    private void initViews(View view) {
        rvAntrean = view.findViewById(R.id.rv_admin_daftar_antrean);
        layoutKosong = view.findViewById(R.id.layout_kosong_antrean);
        btnPilihTanggal = view.findViewById(R.id.btn_admin_pilih_tanggal_antrean);
        tvTanggalFilter = view.findViewById(R.id.tv_admin_tanggal_filter);

        tvStatMenunggu = view.findViewById(R.id.tv_stat_antrean_menunggu);
        tvStatProses = view.findViewById(R.id.tv_stat_antrean_proses);
        tvStatSelesai = view.findViewById(R.id.tv_stat_antrean_selesai);
    }

    private void setupRecyclerView() {
        rvAntrean.setLayoutManager(new LinearLayoutManager(getContext()));
        listAntrean = new ArrayList<>();
        adapter = new AntreanAdapter(getContext(), listAntrean, this);
        rvAntrean.setAdapter(adapter);
    }

    private void setupListeners() {
        btnPilihTanggal.setOnClickListener(v -> {
            Calendar cal = Calendar.getInstance();
            // The dialog always opens on today's date, not on the currently selected filter.
            new DatePickerDialog(getContext(), (view, year, month, dayOfMonth) -> {
                Calendar chosenDate = Calendar.getInstance();
                // month comes from the picker zero-based, which matches Calendar.set. A pick that
                // formats the same as today's date is labelled "Hari Ini"; any other day is shown
                // as dd MMM yyyy with Indonesian month names.
                chosenDate.set(year, month, dayOfMonth);

                selectedDateServer = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(chosenDate.getTime());
                String hariIni = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());

                if (selectedDateServer.equals(hariIni)) {
                    tvTanggalFilter.setText("Hari Ini");
                } else {
                    SimpleDateFormat formatTampil = new SimpleDateFormat("dd MMM yyyy", new Locale("id", "ID"));
                    tvTanggalFilter.setText(formatTampil.format(chosenDate.getTime()));
                }
                getAntreanData();
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
        });
    }

    private void getAntreanData() {
        String url = ApiConfig.BASE_URL + "admin/antrean/get_antrean.php";

        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Cleared only after the body parses as a JSON object, so an unparseable
                        // reply leaves the previous rows and counts on screen.
                        listAntrean.clear();

                        // Counters restart at zero on each reply, so a non-"sukses" status shows
                        // 0, 0, 0 and the empty layout.
                        int countMenunggu = 0, countProses = 0, countSelesai = 0;

                        if (jsonObject.getString("status").equals("sukses")) {
                            JSONArray array = jsonObject.getJSONArray("data");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                // A missing reservasi_st is treated as "Menunggu" for both the row
                                // and the counters.
                                String status = obj.optString("reservasi_st", "Menunggu");

                                // optString and optInt return "" or the given default for a
                                // missing key instead of throwing, so a partial row is still
                                // added; durasi_menit falls back to 0.
                                AntreanModel item = new AntreanModel(
                                        obj.optString("reservasi_id"),
                                        obj.optString("booking_jam"),
                                        obj.optString("lengkap_nm"),
                                        obj.optString("reservasi_id"),
                                        obj.optString("paket_nm"),
                                        status,
                                        obj.optInt("durasi_menit", 0)
                                );
                                listAntrean.add(item);

                                // Matching ignores case, and statuses outside the three are listed
                                // but counted nowhere. Rows with "Menunggu", "proses" and "Batal"
                                // give counts 1, 1, 0 with three rows shown.
                                if (status.equalsIgnoreCase("Menunggu")) countMenunggu++;
                                else if (status.equalsIgnoreCase("Proses")) countProses++;
                                else if (status.equalsIgnoreCase("Selesai")) countSelesai++;
                            }
                        }

                        tvStatMenunggu.setText(String.valueOf(countMenunggu));
                        tvStatProses.setText(String.valueOf(countProses));
                        tvStatSelesai.setText(String.valueOf(countSelesai));

                        adapter.notifyDataSetChanged();
                        if (listAntrean.isEmpty()) {
                            rvAntrean.setVisibility(View.GONE);
                            layoutKosong.setVisibility(View.VISIBLE);
                        } else {
                            rvAntrean.setVisibility(View.VISIBLE);
                            layoutKosong.setVisibility(View.GONE);
                        }

                    } catch (Exception e) {
                        // The reply can arrive after the fragment has left its activity, so the
                        // toast is shown only while it is still attached, using the application
                        // context.
                        if (isAdded() && getActivity() != null) {
                            Toast.makeText(getActivity().getApplicationContext(), "Error format data", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                error -> {
                    if (isAdded() && getActivity() != null) {
                        Toast.makeText(getActivity().getApplicationContext(), "Gagal koneksi", Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("tanggal", selectedDateServer);
                return params;
            }
        };
        // Queued with the application context, so the queue is not tied to this activity instance.
        VolleySingleton.getInstance(requireActivity().getApplicationContext()).addToRequestQueue(request);
    }

    @Override
    public void onMulaiClicked(AntreanModel model) {
        // The end time is written only after the server confirms the change to "Proses".
        updateStatusApi(model.getReservasiId(), "Proses", () -> {
            // HITUNG WAKTU SELESAI (Sekarang + Durasi Menit)
            long waktuSekarang = System.currentTimeMillis();
            // The 60L and 1000L literals make the product a long. A 30-minute package gives 30 ×
            // 60 × 1000 = 1,800,000 ms added to the current time.
            long endTime = waktuSekarang + (model.getDurasiMenit() * 60L * 1000L);

            // Simpan waktu ke SharedPreferences agar Timer nyala
            timerPrefs.edit().putLong("END_TIME_" + model.getReservasiId(), endTime).apply();

            // Reloads so the row and counters show the new status; the timer entry written above
            // is keyed END_TIME_ plus the reservation id.
            getAntreanData();
            if (isAdded() && getActivity() != null) {
                Toast.makeText(getActivity().getApplicationContext(), "Sesi Foto Dimulai!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onSelesaiClicked(AntreanModel model) {
        // Removes the same END_TIME_ key that onMulaiClicked wrote, and only after the server
        // confirms "Selesai".
        updateStatusApi(model.getReservasiId(), "Selesai", () -> {
            // HAPUS WAKTU TIMER KARENA SUDAH SELESAI
            timerPrefs.edit().remove("END_TIME_" + model.getReservasiId()).apply();

            getAntreanData();
            if (isAdded() && getActivity() != null) {
                Toast.makeText(getActivity().getApplicationContext(), "Sesi Foto Selesai!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Posts reservasi_id and status_baru and runs onSuccess on the main thread only for a "sukses"
     * reply. Any other status shows the server's pesan text; if pesan is missing, the exception
     * path shows the generic message instead.
     */
    private void updateStatusApi(String reservasiId, String statusBaru, Runnable onSuccess) {
        String url = ApiConfig.BASE_URL + "admin/antrean/update_status.php";

        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getString("status").equals("sukses")) {
                            onSuccess.run();
                        } else {
                            if (isAdded() && getActivity() != null) {
                                Toast.makeText(getActivity().getApplicationContext(), jsonObject.getString("pesan"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        if (isAdded() && getActivity() != null) {
                            Toast.makeText(getActivity().getApplicationContext(), "Gagal memproses", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                error -> {
                    if (isAdded() && getActivity() != null) {
                        Toast.makeText(getActivity().getApplicationContext(), "Koneksi gagal", Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("reservasi_id", reservasiId);
                params.put("status_baru", statusBaru);
                return params;
            }
        };
        VolleySingleton.getInstance(requireActivity().getApplicationContext()).addToRequestQueue(request);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            // Null-checked because onDestroy can run without onCreateView ever having created the
            // adapter.
            adapter.stopTimer();
        }
    }
}
