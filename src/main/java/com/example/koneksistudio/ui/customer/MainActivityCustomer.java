package com.example.koneksistudio.ui.customer;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.example.koneksistudio.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Customer main screen: a bottom navigation that swaps the five customer tabs in
 * fragment_container_customer. An intent extra NAVIGATE_TO="PAKET" opens the Paket tab, also when
 * it arrives through onNewIntent (DetailRiwayatActivity's "Booking Ulang" uses CLEAR_TOP with
 * SINGLE_TOP).
 */
public class MainActivityCustomer extends AppCompatActivity {

    private BottomNavigationView bottomNav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_customer);

        bottomNav = findViewById(R.id.bottom_nav_customer);
        bottomNav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            Fragment fragment;
            if (id == R.id.nav_paket) {
                fragment = new PaketFragment();
            } else if (id == R.id.nav_promo) {
                fragment = new PromoCustomerFragment();
            } else if (id == R.id.nav_riwayat) {
                fragment = new RiwayatFragment();
            } else if (id == R.id.nav_profil) {
                fragment = new ProfilFragment();
            } else {
                fragment = new BerandaCustomerFragment();
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container_customer, fragment)
                    .commit();
            return true;
        });

        // Setelah rotasi, FragmentManager dan BottomNavigationView memulihkan tab sendiri
        if (savedInstanceState == null) {
            bottomNav.setSelectedItemId(isKePaket(getIntent()) ? R.id.nav_paket : R.id.nav_beranda);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (isKePaket(intent)) {
            bottomNav.setSelectedItemId(R.id.nav_paket);
        }
    }

    private boolean isKePaket(Intent intent) {
        return "PAKET".equals(intent.getStringExtra("NAVIGATE_TO"));
    }
}
