/*
 * Builds the customer home screen from the stored session and three server calls. onViewCreated
 * fills in the greeting and wires the shortcuts once. onResume repeats two Retrofit requests: one
 * for the active and awaiting-payment counts in the banner subtitle, and one for the unread count
 * behind the red dot, so both refresh whenever the tab returns. Tapping the header opens a bottom
 * sheet that fetches promos with Volley, parses them with PromoCustomerFragment.parsePromo and
 * copies the chosen code to the clipboard.
 */
package com.example.koneksistudio.ui.customer;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.example.koneksistudio.R;
import com.example.koneksistudio.adapter.BottomSheetPromoAdapter;
import com.example.koneksistudio.config.ApiConfig;
import com.example.koneksistudio.model.Promo;
import com.example.koneksistudio.ui.NotifikasiActivity;
import com.example.koneksistudio.util.Toast;
import com.example.koneksistudio.util.VolleySingleton;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Customer home: greeting, order summary, unread-notification dot, shortcuts to notifications, the
 * style gallery and the Paket tab, and a promo banner that opens the promo bottom sheet.
 */
public class BerandaCustomerFragment extends Fragment {

    private TextView tvBannerSubtitle;
    private View redDotNotif;
    /**
     * Read from the session in onViewCreated and reused by both requests in onResume; an empty
     * value is sent as it is.
     */
    private String userId;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_customer_beranda, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tvCustomerName = view.findViewById(R.id.tv_customer_name);
        TextView tvInisial = view.findViewById(R.id.tv_inisial_beranda);
        tvBannerSubtitle = view.findViewById(R.id.tv_banner_subtitle);
        redDotNotif = view.findViewById(R.id.red_dot_notif);

        SharedPreferences sesi = requireActivity().getSharedPreferences("KoneksiSession", Context.MODE_PRIVATE);
        userId = sesi.getString("user_id", "");
        // "Pelanggan" applies only when the key is missing. A stored empty name gives "Halo, " and
        // skips the initial, because the isEmpty guard below keeps substring from throwing.
        String nama = sesi.getString("lengkap_nm", "Pelanggan");
        tvCustomerName.setText("Halo, " + nama);
        if (!nama.isEmpty()) {
            // Takes the first character in upper case, e.g. "budi santoso" gives "B".
            tvInisial.setText(nama.substring(0, 1).toUpperCase());
        }

        view.findViewById(R.id.card_btn_notifikasi).setOnClickListener(v ->
                startActivity(new Intent(getActivity(), NotifikasiActivity.class)));
        view.findViewById(R.id.tv_lihat_semua_galeri).setOnClickListener(v ->
                startActivity(new Intent(getActivity(), InspirasiGayaActivity.class)));

        // Pindah ke tab Paket lewat bottom navigation milik MainActivityCustomer
        view.findViewById(R.id.btn_booking_sekarang).setOnClickListener(v -> {
            // Looks the bar up in the host activity's layout, and the null check makes the click
            // do nothing when that view is absent. Selecting the item runs the host's listener,
            // which swaps in the Paket fragment.
            BottomNavigationView bottomNav = requireActivity().findViewById(R.id.bottom_nav_customer);
            if (bottomNav != null) bottomNav.setSelectedItemId(R.id.nav_paket);
        });

        view.findViewById(R.id.cardHeader).setOnClickListener(v -> tampilkanPromoSheet());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dimuat ulang setiap kembali ke beranda (setelah booking, bayar, atau baca notifikasi)
        loadRingkasan();
        cekNotifUnread();
    }

    private void loadRingkasan() {
        ApiConfig.getApiService().getDashboardSummary(userId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Ignores a late callback after the fragment is detached, and an error response
                // (its body is null), so the layout's default subtitle stays.
                if (!isAdded() || response.body() == null) return;
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if (json.getString("status").equals("sukses")) {
                        JSONObject data = json.getJSONObject("data");
                        // Example: pesanan_aktif 2 and menunggu_bayar 1 give "2 pesanan aktif • 1
                        // menunggu pembayaran"; a missing key throws and keeps the old text.
                        tvBannerSubtitle.setText(data.getInt("pesanan_aktif") + " pesanan aktif • "
                                + data.getInt("menunggu_bayar") + " menunggu pembayaran");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {} // Teks bawaan tetap tampil
        });
    }

    private void cekNotifUnread() {
        ApiConfig.getApiService().cekUnreadNotif(userId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!isAdded() || response.body() == null) return;
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if (json.getString("status").equals("sukses")) {
                        // The dot shows only for a count above zero and is hidden again when a
                        // later check returns zero.
                        redDotNotif.setVisibility(json.getInt("unread_count") > 0 ? View.VISIBLE : View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {} // Abaikan error jika koneksi putus sesaat
        });
    }

    /**
     * Bottom sheet listing the active promos (same request and parsing as PromoCustomerFragment);
     * tapping one copies its code like the promo tab's copy button and closes the sheet.
     */
    private void tampilkanPromoSheet() {
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext(), R.style.BottomSheetDialogTheme);
        // Inflated without a parent because the dialog supplies the container in setContentView.
        View sheet = LayoutInflater.from(getContext()).inflate(R.layout.layout_bottom_sheet_promo, null);

        RecyclerView rvPromo = sheet.findViewById(R.id.rv_bs_promo);
        ProgressBar pbPromo = sheet.findViewById(R.id.pb_bs_promo);
        TextView tvEmpty = sheet.findViewById(R.id.tv_bs_empty);

        // The adapter and the response callback share this list; rows are added in place, and
        // tampilkanHasilPromo notifies the adapter afterwards.
        List<Promo> promoList = new ArrayList<>();
        rvPromo.setLayoutManager(new LinearLayoutManager(getContext()));
        rvPromo.setAdapter(new BottomSheetPromoAdapter(promoList, promo -> {
            ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("Kode Promo", promo.getKode()));
            Toast.makeText(requireContext(), "Kode " + promo.getKode() + " disalin!", Toast.LENGTH_SHORT).show();
            // Dismissed right after copying, so one tap both copies the code and closes the sheet.
            dialog.dismiss();
        }));

        // The progress bar stays the only visible part until either callback ends the request.
        pbPromo.setVisibility(View.VISIBLE);
        rvPromo.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.GONE);

        String url = ApiConfig.BASE_URL + "customer/get_promo.php";
        StringRequest request = new StringRequest(Request.Method.GET, url, response -> {
            try {
                JSONObject json = new JSONObject(response);
                JSONArray dataArray = json.optJSONArray("data");
                if (json.optString("status", "").equals("sukses") && dataArray != null) {
                    for (int i = 0; i < dataArray.length(); i++) {
                        promoList.add(PromoCustomerFragment.parsePromo(dataArray.getJSONObject(i)));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A parse error partway through clears the rows already added, so the sheet shows
                // the empty state instead of a partial list.
                promoList.clear();
            }
            tampilkanHasilPromo(rvPromo, pbPromo, tvEmpty, promoList.isEmpty());
        }, error -> tampilkanHasilPromo(rvPromo, pbPromo, tvEmpty, true));
        VolleySingleton.getInstance(requireActivity().getApplicationContext()).addToRequestQueue(request);

        dialog.setContentView(sheet);
        dialog.show();
    }

    private void tampilkanHasilPromo(RecyclerView rvPromo, ProgressBar pbPromo, TextView tvEmpty, boolean isEmpty) {
        pbPromo.setVisibility(View.GONE);
        // Notifying once the list is complete lets the adapter draw every promo in one pass;
        // isEmpty decides whether the list or the empty text is shown.
        rvPromo.getAdapter().notifyDataSetChanged();
        rvPromo.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        tvEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }
}
