/*
 * Hosts the admin's tabbed screen. Each bottom-navigation selection builds a new fragment for that
 * tab and replaces the content of fragment_container_admin, so a tab switch never reuses an
 * earlier fragment instance.
 */
package com.example.koneksistudio.ui.admin;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.example.koneksistudio.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Admin main screen: a bottom navigation that swaps the five admin tabs in
 * fragment_container_admin.
 */
public class MainActivityAdmin extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_admin);

        BottomNavigationView bottomNav = findViewById(R.id.bottom_nav_admin);
        bottomNav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            Fragment fragment;
            if (id == R.id.nav_transaksi) {
                fragment = new TransaksiAdminFragment();
            } else if (id == R.id.nav_antrean) {
                fragment = new AntreanFragment();
            } else if (id == R.id.nav_distribusi) {
                fragment = new DistribusiFragment();
            } else if (id == R.id.nav_kelola) {
                fragment = new KelolaStudioFragment();
            } else {
                fragment = new BerandaAdminFragment();
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container_admin, fragment)
                    .commit();
            // Returning true lets the bar mark the tapped item as selected.
            return true;
        });

        // Setelah rotasi, FragmentManager dan BottomNavigationView memulihkan tab sendiri
        if (savedInstanceState == null) {
            // Selecting the item in code fires the listener above, and that is what places the
            // first fragment on a fresh start.
            bottomNav.setSelectedItemId(R.id.nav_beranda);
        }
    }
}
