/*
 * Shows the customer terms and conditions layout; its only behaviour is a back button that
 * finishes the activity and returns to the screen that opened it.
 */
package com.example.koneksistudio.ui.customer;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.example.koneksistudio.R;

/**
 * Static terms and conditions page opened from the customer profile.
 */
public class SyaratKetentuanActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_snk);

        findViewById(R.id.btn_back_snk).setOnClickListener(v -> finish());
    }
}
