/*
 * Turns a list of LaporanModel records into report rows in a RecyclerView, each showing the
 * customer name, the final price in rupiah, the reservation date and time, and a coloured
 * payment-status label. onCreateViewHolder inflates item_admin_laporan, and the ViewHolder finds
 * its four text views once. onBindViewHolder then fills them for each position. The list is kept
 * exactly as passed, so the owner must notify the adapter after changing it.
 */
package com.example.koneksistudio.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.koneksistudio.R;
import com.example.koneksistudio.model.LaporanModel;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AdapterAdminLaporan extends RecyclerView.Adapter<AdapterAdminLaporan.ViewHolder> {

    private Context context;
    /**
     * Read on every bind and by getItemCount; the adapter never modifies it.
     */
    private List<LaporanModel> list;

    public AdapterAdminLaporan(Context context, List<LaporanModel> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_admin_laporan, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LaporanModel item = list.get(position);

        // 1. SET NAMA & NOMINAL
        holder.tvNama.setText(item.getNamaPelanggan());

        // The Indonesian locale groups thousands with dots, so a final price of 150000 appears as
        // "Rp 150.000".
        NumberFormat nf = NumberFormat.getNumberInstance(new Locale("id", "ID"));
        holder.tvNominal.setText("Rp " + nf.format(item.getFinalHarga()));

        // 2. SET TANGGAL (Format: 31 Des 2025 • 10:00)
        try {
            SimpleDateFormat rawFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            SimpleDateFormat displayFormat = new SimpleDateFormat("dd MMM yyyy", new Locale("id", "ID"));

            // SimpleDateFormat.parse reads from the start of the string, so a value that does not
            // begin in yyyy-MM-dd form throws and drops to the catch below.
            java.util.Date dateObj = rawFormat.parse(item.getTglReservasi());
            // A time shorter than five characters makes substring throw, which also goes to the
            // catch.
            String jamPendek = item.getJamReservasi().substring(0, 5); // Ambil HH:mm

            holder.tvTgl.setText(displayFormat.format(dateObj) + " • " + jamPendek);

        } catch (Exception e) {
            // Any parse or substring failure shows both stored strings unformatted instead of
            // leaving the date empty.
            holder.tvTgl.setText(item.getTglReservasi() + " • " + item.getJamReservasi());
        }

        // 3. SET STATUS BAYAR
        String statusAsli = item.getStatusBayar();

        // Matching is exact and case-sensitive: only "Verified" and "Pending" get their own
        // labels, and every other value takes the last branch. Each branch sets the text, text
        // colour and tint together, because a recycled row would otherwise keep the previous row's
        // look.
        if (statusAsli.equals("Verified")) {
            // --- LUNAS (Hijau) ---
            holder.tvStatus.setText("LUNAS");
            holder.tvStatus.setTextColor(Color.parseColor("#16A34A")); // Hijau Tua
            holder.tvStatus.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#DCFCE7"))); // Hijau Muda

        } else if (statusAsli.equals("Pending")) {
            // --- MENUNGGU (Kuning) ---
            holder.tvStatus.setText("MENUNGGU");
            holder.tvStatus.setTextColor(Color.parseColor("#D97706")); // Kuning Gelap
            // Background Kuning Muda
            holder.tvStatus.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FEF3C7")));

        } else {
            // --- BELUM BAYAR / GAGAL (Merah) ---
            // Status lain, misalnya kosong atau 'Failed'
            holder.tvStatus.setText("BELUM BAYAR / GAGAL");
            holder.tvStatus.setTextColor(Color.parseColor("#DC2626")); // Merah Tua
            // Background Merah Muda
            holder.tvStatus.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FEE2E2")));
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Caches the row's text views so that binding does not search the layout on each call.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvNama, tvTgl, tvNominal, tvStatus;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvNama = itemView.findViewById(R.id.tv_lap_item_nama);
            tvTgl = itemView.findViewById(R.id.tv_lap_item_tgl);
            tvNominal = itemView.findViewById(R.id.tv_lap_item_nominal);
            tvStatus = itemView.findViewById(R.id.tv_lap_item_status);
        }
    }
}
