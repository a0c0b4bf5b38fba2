/*
 * Admin menu screen in which six buttons each open one management activity, and a logout button
 * asks for confirmation before ending the session. Logout clears the whole KoneksiSession
 * preference file, which the package and promo screens read for jwt_token and user_id, then
 * restarts at LoginActivity in a fresh task.
 */
package com.example.koneksistudio.ui.admin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.example.koneksistudio.R;
import com.example.koneksistudio.ui.auth.LoginActivity;
import com.example.koneksistudio.util.DialogHelper;
import com.google.android.material.button.MaterialButton;

public class KelolaStudioFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_admin_kelola, container, false);

        // Each button starts its activity on top of the host without flags, so Back returns to
        // this menu.
        view.findViewById(R.id.btn_kelola_paket).setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), KelolaPaketActivity.class));
        });

        view.findViewById(R.id.btn_kelola_promo).setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), KelolaPromoActivity.class));
        });

        view.findViewById(R.id.btn_kelola_pelanggan).setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), DataPelangganActivity.class));
        });

        view.findViewById(R.id.btn_kelola_metode).setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), KelolaMetodeActivity.class));
        });

        view.findViewById(R.id.btn_kelola_jadwal).setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), KelolaJadwalTutupActivity.class));
        });

        view.findViewById(R.id.btn_kelola_laporan).setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), LaporanPendapatanActivity.class));
        });

        MaterialButton btnLogout = view.findViewById(R.id.btn_kelola_logout);
        btnLogout.setOnClickListener(v -> {
            // Gunakan requireContext() untuk menampilkan dialog
            DialogHelper.show(
                requireContext(),
                "Keluar Akun",
                "Yakin ingin keluar dari sistem?",
                android.R.drawable.ic_lock_power_off,
                "#EF4444",
                "Ya, Keluar",
                () -> {
                    // Gunakan requireActivity() untuk mengakses SharedPreferences
                    SharedPreferences prefs = requireActivity().getSharedPreferences("KoneksiSession", Context.MODE_PRIVATE);
                    // Every key is removed, not only the token, so no stored user id survives.
                    // apply() updates memory at once and writes to disk in the background.
                    prefs.edit().clear().apply();

                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    // NEW_TASK together with CLEAR_TASK removes the activities already in the
                    // task, so Back from the login screen cannot reach admin screens.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    requireActivity().finish();
                }
            );
        });

        return view;
    }
}
