/*
 * Shows studio packages as cards with name, description, facilities, duration, price and a
 * thumbnail, and each card's booking button opens BookingActivity with the package id, name,
 * price, duration and resolved image URL. The thumbnail source depends on the photo name: names
 * starting with "koneksi" become drawable resource URIs, full http links are used directly, and
 * other names are appended to the server uploads path. A blank name or "0" uses the bundled
 * default image. Glide loads the image with a spinning placeholder and no caching, so every bind
 * fetches it again.
 */
package com.example.koneksistudio.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.example.koneksistudio.R;
import com.example.koneksistudio.config.ApiConfig;
import com.example.koneksistudio.model.Paket;
import com.example.koneksistudio.ui.customer.BookingActivity;
import com.google.android.material.button.MaterialButton;

import java.text.DecimalFormat;
import java.util.List;

public class PaketAdapter extends RecyclerView.Adapter<PaketAdapter.PaketViewHolder> {
    private Context context;
    private List<Paket> paketList;

    public PaketAdapter(Context context, List<Paket> paketList) {
        this.context = context;
        this.paketList = paketList;
    }

    @NonNull
    @Override
    public PaketViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_customer_paket, parent, false);
        return new PaketViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PaketViewHolder holder, int position) {
        Paket paket = paketList.get(position);

        // Tata Teks Informasi Paket
        holder.tvNamaPaket.setText(paket.getNama());
        holder.tvDeskripsi.setText(paket.getDeskripsi());

        // Ubah teks "\n" literal menjadi baris baru
        String fasilitasFormatted = paket.getFasilitas().replace("\\n", "\n");
        holder.tvFasilitas.setText(fasilitasFormatted);

        // Tampilkan durasi
        holder.tvDurasi.setText(paket.getDurasiMenit() + " Menit");

        // Format harga (Contoh: "Rp 500.000")
        DecimalFormat df = new DecimalFormat("#,###");
        holder.tvHarga.setText("Rp " + df.format(paket.getHarga()).replace(",", "."));

        // --- PROSES LOAD GAMBAR THUMBNAIL DENGAN LINGKARAN PUTAR ---
        String namaFoto = paket.getThumbnailFoto();
        String imageUrl = "";

        // This check runs first, so a name with this prefix is always treated as a drawable and
        // never requested from the server.
        if (namaFoto != null && namaFoto.startsWith("koneksi")) {
            // Gambar bawaan dari drawable aplikasi
            imageUrl = "android.resource://" + context.getPackageName() + "/drawable/" + namaFoto;
        } else {
            // Gambar dari server
            if (namaFoto == null || namaFoto.trim().isEmpty() || namaFoto.equals("0")) {
                imageUrl = ""; // Kosong: gambar default dipasang langsung di bawah
            } else if (namaFoto.startsWith("http")) {
                imageUrl = namaFoto;
            } else {
                // Joined as text with no checks, so the name must already be a valid path under
                // uploads.
                imageUrl = ApiConfig.BASE_URL + "uploads/" + namaFoto;
            }
        }

        if (!imageUrl.isEmpty()) {
            // Lingkaran putar sebagai placeholder selama gambar dimuat
            CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
            circularProgressDrawable.setStrokeWidth(6f);
            circularProgressDrawable.setCenterRadius(30f);
            circularProgressDrawable.setColorSchemeColors(Color.parseColor("#1565C0"));
            circularProgressDrawable.start();

            // Because both caches are turned off, scrolling back to a card reloads its image and
            // shows the spinner again; on failure the default drawable appears.
            Glide.with(context)
                    .load(imageUrl)
                    .placeholder(circularProgressDrawable)
                    .error(R.drawable.koneksi1) // Gambar default bila gagal dimuat
                    .skipMemoryCache(true) // Jangan simpan di cache memori
                    .diskCacheStrategy(DiskCacheStrategy.NONE) // Jangan simpan di cache disk
                    .into(holder.imgPaket);
        } else {
            // Tanpa URL gambar: pakai gambar bawaan
            holder.imgPaket.setImageResource(R.drawable.koneksi1);
        }

        // --- AKSI TOMBOL: LANJUT KE BOOKINGACTIVITY ---
        String finalImageUrl = imageUrl; // Salinan final untuk dipakai di dalam lambda
        // Set again on every bind so the intent uses the package now shown in this card.
        holder.btnBooking.setOnClickListener(v -> {
            Intent intent = new Intent(context, BookingActivity.class);

            // Kirim ID, nama, harga, durasi paket dan URL gambar ke layar booking
            intent.putExtra("EXTRA_PAKET_ID", paket.getId());
            intent.putExtra("EXTRA_PAKET_NAMA", paket.getNama());
            intent.putExtra("EXTRA_HARGA", paket.getHarga());
            intent.putExtra("EXTRA_DURASI", paket.getDurasiMenit());
            // Gets an empty string, not null, when the card used the bundled default image.
            intent.putExtra("EXTRA_IMAGE_URL", finalImageUrl);

            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return paketList.size();
    }

    public static class PaketViewHolder extends RecyclerView.ViewHolder {
        ImageView imgPaket;
        TextView tvNamaPaket, tvDeskripsi, tvFasilitas, tvDurasi, tvHarga;
        MaterialButton btnBooking;

        public PaketViewHolder(@NonNull View itemView) {
            super(itemView);
            imgPaket = itemView.findViewById(R.id.img_customer_paket);
            tvNamaPaket = itemView.findViewById(R.id.tv_customer_nama_paket);
            tvDeskripsi = itemView.findViewById(R.id.tv_customer_deskripsi);
            tvDurasi = itemView.findViewById(R.id.tv_customer_durasi);
            tvFasilitas = itemView.findViewById(R.id.tv_customer_fasilitas);
            tvHarga = itemView.findViewById(R.id.tv_customer_harga);
            btnBooking = itemView.findViewById(R.id.btn_customer_booking);
        }
    }
}
