/*
 * Customer profile tab: shows the name, email and WhatsApp number kept in the "KoneksiSession"
 * preferences, and opens the edit-profile, change-password and terms screens. The preferences and
 * views are bound in onViewCreated, and onResume reloads the values so edits made in other screens
 * show on return. Logout asks for confirmation, clears the whole preferences file, and starts
 * LoginActivity in a fresh task.
 */
package com.example.koneksistudio.ui.customer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.koneksistudio.R;
import com.example.koneksistudio.ui.auth.LoginActivity;
import com.example.koneksistudio.util.DialogHelper;
import com.google.android.material.button.MaterialButton;

public class ProfilFragment extends Fragment {

    /**
     * Set in onViewCreated, which the fragment lifecycle runs before onResume reads it.
     */
    private SharedPreferences sharedPreferences;

    private TextView tvNama, tvEmail, tvWa, tvInisialProfil;
    private LinearLayout btnEditProfil, btnGantiPassword, btnSyaratKetentuan;
    private MaterialButton btnLogout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_customer_profil, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        sharedPreferences = requireActivity().getSharedPreferences("KoneksiSession", Context.MODE_PRIVATE);

        tvNama = view.findViewById(R.id.tv_profil_nama);
        tvEmail = view.findViewById(R.id.tv_profil_email);
        tvWa = view.findViewById(R.id.tv_profil_wa);
        tvInisialProfil = view.findViewById(R.id.tv_inisial_profil);

        btnEditProfil = view.findViewById(R.id.card_menu_edit_profil);
        btnGantiPassword = view.findViewById(R.id.card_menu_ganti_password);
        btnSyaratKetentuan = view.findViewById(R.id.card_menu_bantuan);
        btnLogout = view.findViewById(R.id.card_menu_logout);

        btnEditProfil.setOnClickListener(v -> {
            startActivity(new Intent(requireContext(), UbahProfilActivity.class));
        });

        btnGantiPassword.setOnClickListener(v -> {
            startActivity(new Intent(requireContext(), GantiPasswordActivity.class));
        });

        btnSyaratKetentuan.setOnClickListener(v -> {
            startActivity(new Intent(requireContext(), SyaratKetentuanActivity.class));
        });

        btnLogout.setOnClickListener(v -> {
            DialogHelper.show(requireContext(),
                    "Keluar Akun",
                    "Apakah Anda yakin ingin keluar?",
                    android.R.drawable.ic_lock_power_off,
                    "#EF4444",
                    "Ya, Keluar",
                    () -> {
                        // clear() removes every key in the file, not only the login ones, and
                        // apply() writes it asynchronously.
                        sharedPreferences.edit().clear().apply();
                        Intent intent = new Intent(requireContext(), LoginActivity.class);
                        // NEW_TASK with CLEAR_TASK removes the existing back stack, so Back from
                        // the login screen cannot return to customer screens.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    });
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        muatDataProfil();
    }

    private void muatDataProfil() {
        // Defaults appear when a key is absent, e.g. right after logout cleared the file.
        String nama = sharedPreferences.getString("lengkap_nm", "Pelanggan");
        String email = sharedPreferences.getString("email_tx", "email@studio.com");
        String wa = sharedPreferences.getString("whatsapp_no", "Belum ada nomor");

        if (tvNama != null) tvNama.setText(nama);
        if (tvEmail != null) tvEmail.setText(email);
        if (tvWa != null) tvWa.setText(wa);

        // Logika Inisial Nama: huruf pertama nama, dijadikan kapital
        if (tvInisialProfil != null && nama != null && !nama.isEmpty()) {
            char c = nama.charAt(0);
            tvInisialProfil.setText(String.valueOf(c).toUpperCase());
        }
    }
}
