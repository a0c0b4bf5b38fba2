/*
 * Shows a customer's booking history as cards. Each bind writes the date, package, session and
 * formatted total, maps the raw status to one of three colored labels, loads the package image
 * with Glide and wires the detail button. Image names starting with "koneksi" resolve to bundled
 * drawables; other names resolve to a full URL or to a file under the server's uploads path. A
 * drawable matching the name also serves as the placeholder and error image. Tapping detail opens
 * DetailRiwayatActivity with the row's reservation ID.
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

import com.bumptech.glide.Glide;
import com.example.koneksistudio.R;
import com.example.koneksistudio.config.ApiConfig;
import com.example.koneksistudio.model.RiwayatModel;
import com.example.koneksistudio.ui.customer.DetailRiwayatActivity;
import com.google.android.material.card.MaterialCardView;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class RiwayatAdapter extends RecyclerView.Adapter<RiwayatAdapter.RiwayatViewHolder> {

    private Context context;
    private List<RiwayatModel> listRiwayat;

    public RiwayatAdapter(Context context, List<RiwayatModel> listRiwayat) {
        this.context = context;
        this.listRiwayat = listRiwayat;
    }

    @NonNull
    @Override
    public RiwayatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_customer_riwayat, parent, false);
        return new RiwayatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RiwayatViewHolder holder, int position) {
        RiwayatModel riwayat = listRiwayat.get(position);

        // 1. Set Informasi Teks
        holder.tvTglTransaksi.setText(riwayat.getTglTransaksi());
        holder.tvNamaPaket.setText(riwayat.getNamaPaket());
        holder.tvJadwalSesi.setText(riwayat.getJadwalSesi());

        // Format harga ke mata uang Rupiah
        double harga = Double.parseDouble(riwayat.getTotalTagihan());
        NumberFormat formatRupiah = NumberFormat.getCurrencyInstance(new Locale("id", "ID"));
        holder.tvTotalHarga.setText(formatRupiah.format(harga).replace(",00", ""));

        // 2. LOGIKA PEWARNAAN & TEKS STATUS
        String status = riwayat.getStatus();
        // Matching ignores case. "Selesai", "Selesai Sempurna", "Verified" and "Proses" all show
        // as "Sukses"; every other status except "Pending" shows as "Dibatalkan".
        if (status.equalsIgnoreCase("Pending")) {
            holder.tvStatus.setText("Pending");
            holder.tvStatus.setTextColor(Color.parseColor("#D97706")); // Oren Gelap
            holder.cardStatus.setCardBackgroundColor(Color.parseColor("#FEF3C7")); // Background Bubble
            holder.cardStatus.setStrokeColor(Color.parseColor("#FDE68A")); // Border Bubble
        } else if (status.equalsIgnoreCase("Selesai") || status.equalsIgnoreCase("Selesai Sempurna") || status.equalsIgnoreCase("Verified") || status.equalsIgnoreCase("Proses")) {
            holder.tvStatus.setText("Sukses");
            holder.tvStatus.setTextColor(Color.parseColor("#15803D")); // Hijau Gelap
            holder.cardStatus.setCardBackgroundColor(Color.parseColor("#DCFCE7")); // Background Bubble
            holder.cardStatus.setStrokeColor(Color.parseColor("#BBF7D0")); // Border Bubble
        } else { // Status lainnya ditampilkan sebagai "Dibatalkan"
            holder.tvStatus.setText("Dibatalkan");
            holder.tvStatus.setTextColor(Color.parseColor("#B91C1C")); // Merah Gelap
            holder.cardStatus.setCardBackgroundColor(Color.parseColor("#FEE2E2"));
            holder.cardStatus.setStrokeColor(Color.parseColor("#FECACA"));
        }

        // 3. GAMBAR PAKET
        String namaFoto = riwayat.getImagePaket();
        // The URL stays empty when the image name is null or empty. Otherwise "koneksi2" becomes
        // an android.resource URI for drawable koneksi2, a name starting with "http" passes
        // through unchanged, and "foto.jpg" becomes BASE_URL followed by "uploads/foto.jpg".
        String imageUrl = "";

        if (namaFoto != null && !namaFoto.isEmpty()) {
            if (namaFoto.startsWith("koneksi")) {
                // Referensi langsung ke resource drawable lokal jika fotonya adalah data bawaan aplikasi
                imageUrl = "android.resource://" + context.getPackageName() + "/drawable/" + namaFoto;
            } else {
                // Jika berawalan http, pakai langsung. Jika cuma nama file, gabungkan dengan alamat uploads server
                imageUrl = namaFoto.startsWith("http") ? namaFoto : ApiConfig.BASE_URL + "uploads/" + namaFoto;
            }
        }

        // Cadangan (fallback) jika gambar kosong atau gagal dimuat
        int fallbackRes = R.drawable.koneksi1;
        // getIdentifier returns 0 when no drawable has that name, in which case koneksi1 stays as
        // the placeholder and error image.
        if (namaFoto != null && namaFoto.startsWith("koneksi")) {
            int resId = context.getResources().getIdentifier(namaFoto, "drawable", context.getPackageName());
            if (resId != 0) {
                fallbackRes = resId;
            }
        }

        Glide.with(context)
                .load(imageUrl)
                .placeholder(fallbackRes)
                .error(fallbackRes)
                .into(holder.imgPaket);

        // 4. LOGIKA TOMBOL DETAIL
        holder.btnDetail.setOnClickListener(v -> {
            // The lambda captures this bind's record, so the extra carries the reservation ID of
            // the tapped row.
            Intent intent = new Intent(context, DetailRiwayatActivity.class);
            intent.putExtra("RESERVASI_ID", riwayat.getReservasiId());
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return listRiwayat.size();
    }

    // ViewHolder untuk menyimpan referensi komponen layout
    public static class RiwayatViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once when the holder is created and reused each time the recycled
         * card is bound again.
         */
        TextView tvTglTransaksi, tvStatus, tvNamaPaket, tvJadwalSesi, tvTotalHarga;
        ImageView imgPaket;
        MaterialCardView cardStatus, btnDetail;

        public RiwayatViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTglTransaksi = itemView.findViewById(R.id.tv_item_tgl_transaksi);
            tvStatus = itemView.findViewById(R.id.tv_item_status);
            tvNamaPaket = itemView.findViewById(R.id.tv_item_nama_paket);
            tvJadwalSesi = itemView.findViewById(R.id.tv_item_jadwal_sesi);
            tvTotalHarga = itemView.findViewById(R.id.tv_item_total_harga);
            imgPaket = itemView.findViewById(R.id.img_item_paket);
            cardStatus = itemView.findViewById(R.id.card_status_riwayat);
            btnDetail = itemView.findViewById(R.id.btn_item_detail);
        }
    }
}
