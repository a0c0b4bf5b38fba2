/*
 * Lists payment transactions for an admin as cards, each showing the invoice, the customer name
 * with a one-letter avatar, the package and date, a whole-rupiah price and a colored validation
 * badge. onBindViewHolder fills these from the model at the position and hands badge colors and
 * text to setStatusBadge. The check button opens DetailTransaksiAdminActivity with the row's
 * payment ID.
 */
package com.example.koneksistudio.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.koneksistudio.R;
import com.example.koneksistudio.model.TransaksiModel;
import com.example.koneksistudio.ui.admin.DetailTransaksiAdminActivity;
import com.google.android.material.card.MaterialCardView;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class TransaksiAdminAdapter extends RecyclerView.Adapter<TransaksiAdminAdapter.ViewHolder> {

    private Context context;
    private List<TransaksiModel> list;

    public TransaksiAdminAdapter(Context context, List<TransaksiModel> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_admin_transaksi, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TransaksiModel data = list.get(position);

        holder.tvInvoice.setText(data.getInvoice());
        holder.tvNama.setText(data.getNama());
        // The package and date share one line, separated by a bullet.
        holder.tvPaket.setText(data.getPaket() + " • " + data.getTanggal());

        // Set Inisial Avatar Otomatis
        if (data.getNama() != null && !data.getNama().isEmpty()) {
            // The initial is set only for a non-empty name; otherwise it is cleared, so a recycled
            // view doesn't keep the previous row's initial.
            holder.tvInisial.setText(data.getNama().substring(0, 1).toUpperCase());
        } else {
            holder.tvInisial.setText("");
        }

        // Format Rupiah dengan spasi pemisah "Rp 253.000"
        NumberFormat formatRupiah = NumberFormat.getCurrencyInstance(new Locale("id", "ID"));
        // With no fraction digits allowed, the Indonesian currency output drops cents and rounds
        // any fractional amount to a whole rupiah.
        formatRupiah.setMaximumFractionDigits(0);
        holder.tvHarga.setText(formatRupiah.format(data.getFinalHarga()).replace("Rp", "Rp "));

        // --- LOGIKA UPDATE STATUS VALIDASI ---
        String status = data.getStatusValidasi();
        // Comparison ignores case. "Verified" is shown as "Lunas" and "Rejected" as "Batal"; a
        // status matching none of the three leaves the badge views untouched.
        if (status.equalsIgnoreCase("Pending")) {
            setStatusBadge(holder, "#FFFBEB", "#FDE68A", "#D97706", "Pending");
        } else if (status.equalsIgnoreCase("Verified")) {
            setStatusBadge(holder, "#DCFCE7", "#BBF7D0", "#15803D", "Lunas");
        } else if (status.equalsIgnoreCase("Rejected")) {
            setStatusBadge(holder, "#FEE2E2", "#FECACA", "#DC2626", "Batal");
        }

        // --- LOGIKA AKSI TOMBOL CEK ---
        holder.btnCek.setOnClickListener(v -> {
            // The lambda captures this bind's data, so each card opens the detail screen for its
            // own payment ID.
            Intent intent = new Intent(context, DetailTransaksiAdminActivity.class);
            intent.putExtra("EXTRA_PEMBAYARAN_ID", data.getPembayaranId());
            context.startActivity(intent);
        });
    }

    // Helper untuk mengatur warna badge secara dinamis per status
    private void setStatusBadge(ViewHolder holder, String bg, String stroke, String text, String label) {
        // bg and stroke color the badge card and text colors the label. Each string must be a
        // color that parseColor accepts, as the hex literals passed from onBindViewHolder are.
        holder.cardStatus.setCardBackgroundColor(Color.parseColor(bg));
        holder.cardStatus.setStrokeColor(Color.parseColor(stroke));
        holder.tvStatus.setTextColor(Color.parseColor(text));
        holder.tvStatus.setText(label);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * These views are looked up once per inflated card and reused across rebinds.
         */
        TextView tvInvoice, tvStatus, tvNama, tvPaket, tvHarga, tvInisial;
        MaterialCardView cardStatus, btnCek;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvInvoice = itemView.findViewById(R.id.tv_item_admin_invoice);
            tvStatus = itemView.findViewById(R.id.tv_item_admin_status_text);
            tvNama = itemView.findViewById(R.id.tv_item_admin_nama);
            tvPaket = itemView.findViewById(R.id.tv_item_admin_paket);
            tvHarga = itemView.findViewById(R.id.tv_item_admin_harga);
            tvInisial = itemView.findViewById(R.id.tv_inisial_avatar);
            cardStatus = itemView.findViewById(R.id.card_item_admin_status);
            btnCek = itemView.findViewById(R.id.btn_item_admin_cek);
        }
    }
}
