/*
 * Lists reservations as admin transaction rows: invoice, customer name, a package line that joins
 * the package name, a reformatted date and an HH:mm time, a rupiah price and a coloured status
 * badge. updateList swaps in a filtered list and redraws every row, so searching works by
 * replacing the list rather than filtering inside the adapter. Taps on the row or its check button
 * pass the bound ReservasiModel to the listener supplied by the host screen.
 */
package com.example.koneksistudio.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.koneksistudio.R;
import com.example.koneksistudio.model.ReservasiModel;
import com.google.android.material.card.MaterialCardView;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AdapterSesiMendatang extends RecyclerView.Adapter<AdapterSesiMendatang.ViewHolder> {

    private Context context;
    private List<ReservasiModel> list;
    /**
     * Used in both click lambdas without a null check, so it must be non-null.
     */
    private OnItemClickListener listener;

    // Interface untuk kirim klik ke Activity
    public interface OnItemClickListener {
        void onItemClick(ReservasiModel data);
    }

    public AdapterSesiMendatang(Context context, List<ReservasiModel> list, OnItemClickListener listener) {
        this.context = context;
        this.list = list;
        this.listener = listener;
    }

    // Fungsi untuk update data pencarian
    public void updateList(List<ReservasiModel> filteredList) {
        // Swaps the reference instead of copying; notifyDataSetChanged rebinds all visible rows
        // because no per-item diff is computed.
        this.list = filteredList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_admin_transaksi, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ReservasiModel item = list.get(position);

        // 1. Data Utama
        holder.tvInvoice.setText(item.getInvoice());
        holder.tvNama.setText(item.getLengkapNm());

        // Gabung Paket & Jam cantik
        String tglFormat = formatTanggal(item.getBookingTgl());
        // substring(0, 5) keeps hour and minute, so "14:30:00" becomes "14:30"; a time shorter
        // than five characters throws StringIndexOutOfBoundsException.
        holder.tvPaket.setText(item.getPaketNm() + " • " + tglFormat + " " + item.getBookingJam().substring(0, 5));

        // Format Harga
        NumberFormat nf = NumberFormat.getCurrencyInstance(new Locale("id", "ID"));
        // Drops the decimal part of the rupiah amount; the replace after formatting adds a space
        // after "Rp" wherever the formatter put none.
        nf.setMaximumFractionDigits(0);
        holder.tvHarga.setText(nf.format(item.getFinalHarga()).replace("Rp", "Rp "));

        // 2. LOGIKA WARNA STATUS (Pending vs Lunas vs Batal)
        String status = item.getReservasiSt();
        // Only "Pending" maps to MENUNGGU and only "Active" or "Verified" to LUNAS; every other
        // status, unknown values included, lands in the red BATAL branch, and a null status throws
        // here. Each branch sets text, text colour, background and stroke, so a recycled row never
        // keeps the previous item's colours.
        if (status.equalsIgnoreCase("Pending")) {
            // KUNING (Menunggu Pembayaran)
            holder.tvStatus.setText("MENUNGGU");
            holder.tvStatus.setTextColor(Color.parseColor("#D97706")); // Teks Oranye
            holder.cardStatus.setCardBackgroundColor(Color.parseColor("#FEF3C7")); // Bg Kuning
            holder.cardStatus.setStrokeColor(Color.parseColor("#FDE68A")); // Border Kuning
        } else if (status.equalsIgnoreCase("Active") || status.equalsIgnoreCase("Verified")) {
            // HIJAU (Lunas)
            holder.tvStatus.setText("LUNAS");
            holder.tvStatus.setTextColor(Color.parseColor("#16A34A")); // Teks Hijau
            holder.cardStatus.setCardBackgroundColor(Color.parseColor("#DCFCE7")); // Bg Hijau
            holder.cardStatus.setStrokeColor(Color.parseColor("#BBF7D0")); // Border Hijau
        } else {
            // MERAH (Batal)
            holder.tvStatus.setText("BATAL");
            holder.tvStatus.setTextColor(Color.parseColor("#DC2626")); // Teks Merah
            holder.cardStatus.setCardBackgroundColor(Color.parseColor("#FEE2E2")); // Bg Merah
            holder.cardStatus.setStrokeColor(Color.parseColor("#FECACA")); // Border Merah
        }

        // 3. Klik Tombol/Item -> Lempar ke Activity Sebelah
        holder.btnCek.setOnClickListener(v -> listener.onItemClick(item));
        // The whole row and the check button report the same item, so either tap opens the same
        // detail.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(item));
    }

    @Override
    public int getItemCount() { return list.size(); }

    /**
     * Declared non-static, so each holder keeps a reference to its adapter, although it reads none
     * of the adapter's fields.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvInvoice, tvStatus, tvNama, tvPaket, tvHarga;
        com.google.android.material.card.MaterialCardView cardStatus, btnCek;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvInvoice = itemView.findViewById(R.id.tv_item_admin_invoice);
            tvStatus = itemView.findViewById(R.id.tv_item_admin_status_text);
            tvNama = itemView.findViewById(R.id.tv_item_admin_nama);
            tvPaket = itemView.findViewById(R.id.tv_item_admin_paket);
            tvHarga = itemView.findViewById(R.id.tv_item_admin_harga);

            cardStatus = itemView.findViewById(R.id.card_item_admin_status);
            btnCek = itemView.findViewById(R.id.btn_item_admin_cek);
        }
    }

    /**
     * Parses a "yyyy-MM-dd" string and returns it as day, short Indonesian month name and year; an
     * unparsable string is returned unchanged, while a null one makes parse throw
     * NullPointerException, which this catch does not handle. New formatters are built on every
     * call.
     */
    private String formatTanggal(String dateStr) {
        try {
            SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat outFormat = new SimpleDateFormat("dd MMM yyyy", new Locale("id", "ID"));
            Date date = inFormat.parse(dateStr);
            return outFormat.format(date);
        } catch (ParseException e) { return dateStr; }
    }
}
