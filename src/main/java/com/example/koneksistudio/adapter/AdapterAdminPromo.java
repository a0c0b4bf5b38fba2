/*
 * Shows promos for the admin: name, the promo code (or "OTOMATIS" when none is set), the discount
 * as a percentage or a rupiah amount, the formatted end date and an active/inactive badge. Edit
 * and delete taps go to an OnActionClickListener supplied by the owner, with the PromoModel for
 * edit and only its id for delete. updateList swaps the displayed list. The edit and delete
 * targets are not cached in the ViewHolder; each bind looks up two views by id and attaches the
 * listeners to their parent views.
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
import com.example.koneksistudio.model.PromoModel;
import com.google.android.material.card.MaterialCardView;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AdapterAdminPromo extends RecyclerView.Adapter<AdapterAdminPromo.ViewHolder> {

    private Context context;
    private List<PromoModel> list;
    private OnActionClickListener listener;

    public interface OnActionClickListener {
        void onEditClick(PromoModel promo);
        void onDeleteClick(String id);
    }

    public AdapterAdminPromo(Context context, List<PromoModel> list, OnActionClickListener listener) {
        this.context = context;
        this.list = list;
        this.listener = listener;
    }

    /**
     * Replaces the list by reference and redraws all rows.
     */
    public void updateList(List<PromoModel> filteredList) {
        this.list = filteredList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_admin_promo, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PromoModel item = list.get(position);

        holder.tvNama.setText(item.getPromoNm());

        // KODE PROMO
        if (item.getKodePromo() == null || item.getKodePromo().isEmpty()) {
            // A promo without a code is labelled OTOMATIS rather than left blank.
            holder.tvKode.setText("OTOMATIS");
        } else {
            holder.tvKode.setText(item.getKodePromo());
        }

        // POTONGAN
        if (item.getTipePotongan().equals("persen")) {
            // Only the exact lowercase "persen" selects the percentage form; other types are shown
            // in rupiah. If the value prints as "10.0", the regex strips the dot and trailing
            // zeros, giving "10%", while "12.5" stays "12.5%".
            String persen = String.valueOf(item.getPotonganNominal()).replaceAll("\\.0*$", "");
            holder.tvPotongan.setText(persen + "%");
        } else {
            NumberFormat rupiah = NumberFormat.getNumberInstance(new Locale("id", "ID"));
            // Dots group thousands here, e.g. 25000 gives "Rp 25.000".
            holder.tvPotongan.setText("Rp " + rupiah.format(item.getPotonganNominal()));
        }

        // TANGGAL
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy", new Locale("id", "ID"));
            // A null end date throws NullPointerException from parse; like an unparsable one, it is
            // shown as it is.
            java.util.Date date = inputFormat.parse(item.getSelesaiTgl());
            // Shown as day, short Indonesian month name and year, e.g. "2025-12-31" gives "31 Des
            // 2025".
            holder.tvTgl.setText(outputFormat.format(date));
        } catch (ParseException | NullPointerException e) {
            holder.tvTgl.setText(item.getSelesaiTgl());
        }

        // STATUS & WARNA
        if (item.getActiveSt() == 1) {
            // Only activeSt 1 is active. Both branches set text, colour, fill and stroke so that
            // recycled rows show the right badge.
            holder.tvStatus.setText("Aktif");
            holder.tvStatus.setTextColor(Color.parseColor("#16A34A"));
            holder.cardStatus.setCardBackgroundColor(Color.parseColor("#DCFCE7"));
            holder.cardStatus.setStrokeColor(Color.parseColor("#BBF7D0"));
        } else {
            holder.tvStatus.setText("Nonaktif");
            holder.tvStatus.setTextColor(Color.parseColor("#64748B"));
            holder.cardStatus.setCardBackgroundColor(Color.parseColor("#F1F5F9"));
            holder.cardStatus.setStrokeColor(Color.parseColor("#E2E8F0"));
        }

        // --- KLIK TOMBOL EDIT & HAPUS ---
        // (ID btn_item_paket_edit dan hapus ada di dalam layout item_admin_promo.xml)
        View parentEdit = (View) holder.itemView.findViewById(R.id.btn_item_paket_edit).getParent();
        // The ViewHolder keeps no reference to these views, so both are looked up on every bind.
        // The listener goes on each button's parent, which makes the whole container around the
        // button the tap target.
        View parentHapus = (View) holder.itemView.findViewById(R.id.btn_item_paket_hapus).getParent();

        parentEdit.setOnClickListener(v -> listener.onEditClick(item));
        // Delete hands over only the promo id; edit receives the full model captured at this bind.
        parentHapus.setOnClickListener(v -> listener.onDeleteClick(item.getPromoId()));
    }

    @Override
    public int getItemCount() { return list.size(); }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvNama, tvKode, tvPotongan, tvTgl, tvStatus;
        MaterialCardView cardStatus;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvNama = itemView.findViewById(R.id.tv_item_promo_nama);
            tvKode = itemView.findViewById(R.id.tv_item_promo_kode);
            tvPotongan = itemView.findViewById(R.id.tv_item_promo_potongan);
            tvTgl = itemView.findViewById(R.id.tv_item_promo_tgl);
            tvStatus = itemView.findViewById(R.id.tv_item_promo_status);
            cardStatus = itemView.findViewById(R.id.card_status_promo);
        }
    }
}
