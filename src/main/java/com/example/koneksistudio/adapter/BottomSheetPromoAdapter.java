/*
 * Lists promos in a bottom sheet, each row showing name, code and a discount line built from the
 * promo's type and value. A tapped row hands its Promo to the caller's listener, so applying the
 * promo is left to the caller.
 */
package com.example.koneksistudio.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.koneksistudio.R;
import com.example.koneksistudio.model.Promo;

import java.text.DecimalFormat;
import java.util.List;

public class BottomSheetPromoAdapter extends RecyclerView.Adapter<BottomSheetPromoAdapter.ViewHolder> {

    private List<Promo> promoList;
    /**
     * Invoked from every row click without a null check, so it must be non-null.
     */
    private OnPromoClickListener listener;

    public interface OnPromoClickListener {
        void onPromoClick(Promo promo);
    }

    public BottomSheetPromoAdapter(List<Promo> promoList, OnPromoClickListener listener) {
        this.promoList = promoList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bottom_sheet_promo, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Promo promo = promoList.get(position);

        holder.tvNama.setText(promo.getNama());
        holder.tvKode.setText(promo.getKode());

        // Rapikan angkanya dengan pemisah ribuan (15000 jadi 15,000)
        DecimalFormat df = new DecimalFormat("#,###");
        String detailPotongan;

        // Only the type "persen" (any case) is shown as a percentage; every other type, unknown
        // ones included, is shown as a fixed rupiah cut. Example: value 10 with "persen" gives
        // "Diskon 10%", while 15000 with any other type gives "Potongan Rp" followed by 15000
        // grouped in thousands. The "#,###" pattern rounds away fractions, and its grouping symbol
        // follows the device's default locale, so it can be a comma or a dot.
        if (promo.getTipePotongan().equalsIgnoreCase("persen")) {
            detailPotongan = "Diskon " + df.format(promo.getNilaiPotongan()) + "%";
        } else {
            detailPotongan = "Potongan Rp" + df.format(promo.getNilaiPotongan());
        }

        // The description is set on every bind, and the click handler set just after captures this
        // position's promo, so a recycled row reports its new item.
        holder.tvDeskripsi.setText(detailPotongan);

        // Kalau promonya diklik, lempar datanya ke Activity
        holder.itemView.setOnClickListener(v -> listener.onPromoClick(promo));
    }

    @Override
    public int getItemCount() { return promoList.size(); }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvNama, tvDeskripsi, tvKode;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvNama = itemView.findViewById(R.id.tv_bs_nama_promo);
            tvDeskripsi = itemView.findViewById(R.id.tv_bs_deskripsi_promo);
            tvKode = itemView.findViewById(R.id.tv_bs_kode_promo);
        }
    }
}
