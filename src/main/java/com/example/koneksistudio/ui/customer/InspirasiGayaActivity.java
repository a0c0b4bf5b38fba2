/*
 * Shows a fixed gallery of eight images with four category buttons. Each button's click first
 * restyles all four buttons so only the clicked one looks selected, then muatFoto fills the eight
 * image views from a hardcoded drawable list for that category. Nothing is loaded from the
 * network, and until a button is clicked the image views keep whatever the layout assigns.
 */
package com.example.koneksistudio.ui.customer;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.koneksistudio.R;
import com.google.android.material.button.MaterialButton;

public class InspirasiGayaActivity extends AppCompatActivity {

    private ImageButton btnBack;
    /**
     * The four filter buttons; setKategoriAktif treats them as one group and restyles every one of
     * them on each click.
     */
    private MaterialButton btnSemua, btnThematic, btnArtBox, btnGrayscale;
    /**
     * Exactly eight slots: each case in muatFoto sets all eight, so adding a slot means adding a
     * line to every case.
     */
    private ImageView ivFoto1, ivFoto2, ivFoto3, ivFoto4, ivFoto5, ivFoto6, ivFoto7, ivFoto8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspirasi_gaya);

        // Inisialisasi Komponen UI
        btnBack = findViewById(R.id.btn_back_inspirasi);

        btnSemua = findViewById(R.id.btn_kategori_semua);
        btnThematic = findViewById(R.id.btn_kategori_thematic);
        btnArtBox = findViewById(R.id.btn_kategori_artbox);
        btnGrayscale = findViewById(R.id.btn_kategori_grayscale);

        ivFoto1 = findViewById(R.id.iv_foto1);
        ivFoto2 = findViewById(R.id.iv_foto2);
        ivFoto3 = findViewById(R.id.iv_foto3);
        ivFoto4 = findViewById(R.id.iv_foto4);
        ivFoto5 = findViewById(R.id.iv_foto5);
        ivFoto6 = findViewById(R.id.iv_foto6);
        ivFoto7 = findViewById(R.id.iv_foto7);
        ivFoto8 = findViewById(R.id.iv_foto8);

        btnBack.setOnClickListener(v -> finish());

        // Logika Klik Filter Kategori
        btnSemua.setOnClickListener(v -> {
            setKategoriAktif(btnSemua);
            muatFoto("Semua");
        });

        btnThematic.setOnClickListener(v -> {
            setKategoriAktif(btnThematic);
            muatFoto("Thematic");
        });

        btnArtBox.setOnClickListener(v -> {
            setKategoriAktif(btnArtBox);
            muatFoto("Art Box");
        });

        btnGrayscale.setOnClickListener(v -> {
            setKategoriAktif(btnGrayscale);
            muatFoto("Grayscale");
        });
    }

    /**
     * Compares each button by reference with the clicked one, so exactly one button gets the
     * selected look and the other three get the unselected look, whatever was selected before.
     */
    private void setKategoriAktif(MaterialButton tombolAktif) {
        MaterialButton[] semuaTombol = {btnSemua, btnThematic, btnArtBox, btnGrayscale};

        for (MaterialButton tombol : semuaTombol) {
            if (tombol == tombolAktif) {
                tombol.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#1565C0")));
                tombol.setTextColor(Color.WHITE);
                // A zero stroke width hides the border, so the stroke colour set while the button
                // was unselected does not need to be cleared.
                tombol.setStrokeWidth(0);
            } else {
                tombol.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                tombol.setTextColor(Color.parseColor("#64748B"));
                tombol.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#E2E8F0")));
                // MaterialButton.setStrokeWidth takes pixels, so this border is one physical pixel
                // wide on any screen density.
                tombol.setStrokeWidth(1);
            }
        }
    }

    /**
     * A string that matches no case falls through the switch without touching the views, leaving
     * the previous images in place.
     */
    private void muatFoto(String kategori) {
        switch (kategori) {
            case "Semua":
                ivFoto1.setImageResource(R.drawable.koneksi1);
                ivFoto2.setImageResource(R.drawable.koneksi2);
                ivFoto3.setImageResource(R.drawable.koneksi3);
                ivFoto4.setImageResource(R.drawable.koneksi4);
                ivFoto5.setImageResource(R.drawable.koneksi5);
                ivFoto6.setImageResource(R.drawable.koneksi6);
                ivFoto7.setImageResource(R.drawable.koneksi7);
                ivFoto8.setImageResource(R.drawable.koneksi8);
                break;
            // Reuses the same eight drawables as "Semua", only in another order.
            case "Thematic":
                ivFoto1.setImageResource(R.drawable.koneksi4);
                ivFoto2.setImageResource(R.drawable.koneksi8);
                ivFoto3.setImageResource(R.drawable.koneksi1);
                ivFoto4.setImageResource(R.drawable.koneksi5);
                ivFoto5.setImageResource(R.drawable.koneksi3);
                ivFoto6.setImageResource(R.drawable.koneksi7);
                ivFoto7.setImageResource(R.drawable.koneksi2);
                ivFoto8.setImageResource(R.drawable.koneksi6);
                break;
            // Draws on koneksi01 to koneksi03 and koneksi9 as well, so koneksi1 to koneksi4 appear
            // in the last four slots; Grayscale below mixes both sets in the same way.
            case "Art Box":
                ivFoto1.setImageResource(R.drawable.koneksi01);
                ivFoto2.setImageResource(R.drawable.koneksi02);
                ivFoto3.setImageResource(R.drawable.koneksi03);
                ivFoto4.setImageResource(R.drawable.koneksi9);
                ivFoto5.setImageResource(R.drawable.koneksi1);
                ivFoto6.setImageResource(R.drawable.koneksi2);
                ivFoto7.setImageResource(R.drawable.koneksi3);
                ivFoto8.setImageResource(R.drawable.koneksi4);
                break;
            case "Grayscale":
                ivFoto1.setImageResource(R.drawable.koneksi7);
                ivFoto2.setImageResource(R.drawable.koneksi6);
                ivFoto3.setImageResource(R.drawable.koneksi5);
                ivFoto4.setImageResource(R.drawable.koneksi9);
                ivFoto5.setImageResource(R.drawable.koneksi3);
                ivFoto6.setImageResource(R.drawable.koneksi01);
                ivFoto7.setImageResource(R.drawable.koneksi02);
                ivFoto8.setImageResource(R.drawable.koneksi8);
                break;
        }
    }
}
