/*
 * Admin home screen showing today's date in Indonesian and dashboard counters plus revenue, loaded
 * once when the view is created. The unread-notification dot is refreshed on every onResume, so it
 * updates after returning from NotifikasiActivity. Both requests use the admin id read from
 * "KoneksiSession". Three clickable views open the upcoming-sessions, studio-activity and
 * notification screens.
 */
package com.example.koneksistudio.ui.admin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.example.koneksistudio.R;
import com.example.koneksistudio.config.ApiConfig;
import com.example.koneksistudio.ui.NotifikasiActivity;
import com.example.koneksistudio.util.Toast;
import com.example.koneksistudio.util.VolleySingleton;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BerandaAdminFragment extends Fragment {

    private TextView tvTanggal, tvPesanan, tvPendapatan, tvSesi, tvTertunda;
    private CardView btnSesiMendatang, btnAktivitas;
    private String adminId;
    private ImageView btnNotifikasi;
    private View dotNotif;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_admin_beranda, container, false);

        tvTanggal = view.findViewById(R.id.tv_beranda_tanggal);
        tvPesanan = view.findViewById(R.id.tv_beranda_pesanan);
        tvPendapatan = view.findViewById(R.id.tv_beranda_pendapatan);
        tvSesi = view.findViewById(R.id.tv_beranda_sesi);
        tvTertunda = view.findViewById(R.id.tv_beranda_tertunda);
        dotNotif = view.findViewById(R.id.dot_notif);

        btnSesiMendatang = view.findViewById(R.id.btn_beranda_sesi_mendatang);
        btnAktivitas = view.findViewById(R.id.btn_beranda_aktivitas);
        btnNotifikasi = view.findViewById(R.id.btn_notifikasi);

        SharedPreferences sharedPreferences = requireActivity().getSharedPreferences("KoneksiSession", Context.MODE_PRIVATE);
        // Defaults to "0" when no session is stored, and that value is sent as user_id.
        adminId = sharedPreferences.getString("user_id", "0");

        setTanggalHariIni();
        loadStatistikBeranda();
        setupListeners();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // PANGGIL PENGECEKAN NOTIFIKASI SETIAP KALI LAYAR KEMBALI DIBUKA
        cekNotifUnread();
    }

    private void setTanggalHariIni() {
        // EEEE and MMMM give full Indonesian day and month names.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd MMMM yyyy", new Locale("id", "ID"));
        String tanggalSekarang = sdf.format(new Date());
        tvTanggal.setText(tanggalSekarang);
    }

    private void cekNotifUnread() {
        String url = ApiConfig.BASE_URL + "notifikasi/cek_unread.php?user_id=" + adminId;
        StringRequest request = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        // A non-"sukses" reply or a parse failure leaves the dot as it was.
                        if (json.getString("status").equals("sukses")) {
                            int unreadCount = json.getInt("unread_count");
                            // Zero or any negative count hides the dot.
                            if (unreadCount > 0) {
                                dotNotif.setVisibility(View.VISIBLE);
                            } else {
                                dotNotif.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> {} // Abaikan error jika koneksi putus sesaat
        );
        VolleySingleton.getInstance(requireActivity().getApplicationContext()).addToRequestQueue(request);
    }

    private void loadStatistikBeranda() {
        String url = ApiConfig.BASE_URL + "admin/beranda.php?user_id=" + adminId;
        StringRequest request = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getString("status").equals("sukses")) {
                            JSONArray dataArray = jsonObject.getJSONArray("data");
                            // Only the first element of data is read; an empty array throws
                            // JSONException, which is handled below.
                            JSONObject dataObj = dataArray.getJSONObject(0);

                            int pendapatan = dataObj.getInt("pendapatan");

                            NumberFormat formatRupiah = NumberFormat.getCurrencyInstance(new Locale("id", "ID"));
                            // Removes decimals from the revenue; the replace then adds a space
                            // after the currency symbol, so a formatted Rp150.000 becomes Rp
                            // 150.000.
                            formatRupiah.setMaximumFractionDigits(0);
                            String strPendapatan = formatRupiah.format(pendapatan).replace("Rp", "Rp ");

                            tvPesanan.setText(String.valueOf(dataObj.getInt("pesanan_baru")));
                            tvPendapatan.setText(strPendapatan);
                            tvSesi.setText(String.valueOf(dataObj.getInt("sesi_aktif")));
                            tvTertunda.setText(String.valueOf(dataObj.getInt("foto_tertunda")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // CEK APAKAH FRAGMENT MASIH MELEKAT DI LAYAR SEBELUM MEMBUAT TOAST
                        if (getContext() != null && isAdded() && getActivity() != null) {
                            Toast.makeText(getActivity().getApplicationContext(), "Gagal mengurai data", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                error -> {
                    if (getContext() != null && isAdded() && getActivity() != null) {
                        Toast.makeText(getActivity().getApplicationContext(), "Tidak dapat terhubung ke server", Toast.LENGTH_SHORT).show();
                    }
                }
        );
        VolleySingleton.getInstance(requireActivity().getApplicationContext()).addToRequestQueue(request);
    }

    private void setupListeners() {
        btnSesiMendatang.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), SesiMendatangAdminActivity.class);
            startActivity(intent);
        });

        btnAktivitas.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), AktivitasStudioActivity.class);
            startActivity(intent);
        });

        btnNotifikasi.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), NotifikasiActivity.class);
            startActivity(intent);
        });
    }
}
