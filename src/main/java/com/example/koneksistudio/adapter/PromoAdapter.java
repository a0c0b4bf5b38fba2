/*
 * Binds a list of promo records into recyclable promo cards, choosing a green percent theme or an
 * amber fixed-amount theme for each item, then filling in the value, name, code, expiry and
 * conditions text. onCreateViewHolder inflates the card layout. The holder looks up each view,
 * trying a second ID when the first is absent. onBindViewHolder reads the promo at the position
 * and writes only into the views that were found, calling setPromoTheme to color the icon, label
 * and value views. The copy button puts the bound promo's code on the clipboard and shows a short
 * toast.
 */
package com.example.koneksistudio.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.koneksistudio.R;
import com.example.koneksistudio.model.Promo;
import com.example.koneksistudio.util.Toast;
import com.google.android.material.card.MaterialCardView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PromoAdapter extends RecyclerView.Adapter<PromoAdapter.PromoViewHolder> {

    /**
     * The context is used for inflating, for the clipboard service and for toasts. The list is
     * read on every bind and every count, so changes to it appear only after the RecyclerView
     * rebinds.
     */
    private Context context;
    private List<Promo> promoList;

    public PromoAdapter(Context context, List<Promo> promoList) {
        this.context = context;
        this.promoList = promoList;
    }

    @NonNull
    @Override
    public PromoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_customer_promo, parent, false);
        return new PromoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PromoViewHolder holder, int position) {
        Promo promo = promoList.get(position);

        // "#,###" groups thousands with the default locale's separator. When that separator is a
        // comma, the later replace of "," with "." turns it into dot grouping, e.g. 150000 →
        // "150,000" → "150.000".
        DecimalFormat df = new DecimalFormat("#,###");

        // TEMA DINAMIS ELEGAN
        if (promo.getTipePotongan().equalsIgnoreCase("persen")) {
            setPromoTheme(holder, "#F0FDF4", "#BBF7D0", "#DCFCE7", "#16A34A"); // Hijau Elegan
            if (holder.tvNilaiPromo != null) {
                // The cast drops any fraction, so a discount of 12.5 shows as "12%".
                holder.tvNilaiPromo.setText((int) promo.getNilaiPotongan() + "%");
            }
            if (holder.tvTipePromo != null) {
                holder.tvTipePromo.setText("DISKON");
            }
        } else {
            setPromoTheme(holder, "#FFFBEB", "#FCD34D", "#FEF3C7", "#D97706"); // Oranye Elegan
            if (holder.tvTipePromo != null) {
                holder.tvTipePromo.setText("POTONGAN");
            }

            // Nominal ringkas: ribuan ditampilkan sebagai "K"
            if (holder.tvNilaiPromo != null) {
                int nominal = (int) promo.getNilaiPotongan();
                // Integer division truncates, so 25000 shows as "25K" and 1500 as "1K". Amounts
                // under 1000, such as 500, show as "Rp500".
                if (nominal >= 1000) {
                    holder.tvNilaiPromo.setText((nominal / 1000) + "K");
                } else {
                    holder.tvNilaiPromo.setText("Rp" + df.format(nominal).replace(",", "."));
                }
            }
        }

        // TEKS UTAMA
        if (holder.tvNamaPromo != null) {
            holder.tvNamaPromo.setText(promo.getNama());
        }
        if (holder.tvKodePromo != null) {
            holder.tvKodePromo.setText(promo.getKode());
        }

        // TANGGAL & ALTERNATIF WAKTU
        if (holder.tvMasaBerlaku != null) {
            // The stored end date is parsed as year-month-day and shown again with an Indonesian
            // month abbreviation. If parsing throws, the catch shows the raw stored text after the
            // same prefix.
            try {
                SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                Date date = dbFormat.parse(promo.getSelesaiTgl());
                SimpleDateFormat showFormat = new SimpleDateFormat("dd MMM yyyy", new Locale("id", "ID"));
                holder.tvMasaBerlaku.setText("Berlaku s/d " + showFormat.format(date));
            } catch (Exception e) {
                holder.tvMasaBerlaku.setText("Berlaku s/d " + promo.getSelesaiTgl());
            }
        }

        // INFO SYARAT KETERANGAN PROMO
        if (holder.tvSyaratPromo != null) {
            StringBuilder syaratBuilder = new StringBuilder();
            // The minimum-purchase line is always present. The free-text condition is added only
            // when it is non-blank, and the upload line only when the flag equals exactly 1.
            syaratBuilder.append("• Min. Transaksi Rp").append(df.format(promo.getMinPembelian()).replace(",", "."));

            if (promo.getSyarat() != null && !promo.getSyarat().trim().isEmpty()) {
                syaratBuilder.append("\n• ").append(promo.getSyarat());
            }

            if (promo.getWajibUpload() == 1) {
                syaratBuilder.append("\n• Wajib melampirkan foto dokumen validasi");
            }
            holder.tvSyaratPromo.setText(syaratBuilder.toString());
        }

        // LOGIKA TOMBOL SALIN
        if (holder.btnSalinKode != null) {
            // The listener is assigned on every bind, so the lambda captures the promo at the
            // current position and replaces any listener left on a recycled holder.
            holder.btnSalinKode.setOnClickListener(v -> {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("Kode Promo", promo.getKode());
                clipboard.setPrimaryClip(clip);

                Toast.makeText(context, "Kode " + promo.getKode() + " disalin!", Toast.LENGTH_SHORT).show();
            });
        }
    }

    // Helper untuk warna tema promo
    private void setPromoTheme(PromoViewHolder holder, String iconBg, String iconStroke, String labelBg, String labelText) {
        // Each color is a hex string passed to Color.parseColor. labelText tints the icon and
        // colors the label stroke and both the type and value text. Each view is skipped when its
        // lookup in the holder returned null.
        if (holder.cardIconPromo != null) {
            holder.cardIconPromo.setCardBackgroundColor(Color.parseColor(iconBg));
            holder.cardIconPromo.setStrokeColor(ColorStateList.valueOf(Color.parseColor(iconStroke)));
        }
        if (holder.iconPromo != null) {
            holder.iconPromo.setColorFilter(Color.parseColor(labelText));
        }
        if (holder.cardTipePromo != null) {
            holder.cardTipePromo.setCardBackgroundColor(Color.parseColor(labelBg));
            holder.cardTipePromo.setStrokeColor(ColorStateList.valueOf(Color.parseColor(labelText)));
        }
        if (holder.tvTipePromo != null) {
            holder.tvTipePromo.setTextColor(Color.parseColor(labelText));
        }
        if (holder.tvNilaiPromo != null) {
            holder.tvNilaiPromo.setTextColor(Color.parseColor(labelText));
        }
    }

    @Override
    public int getItemCount() {
        return promoList.size();
    }

    /**
     * Holds view references found once per inflated card. Where a field has two candidate IDs, the
     * second is tried only when the first lookup returned null, so one holder fits layouts using
     * either naming. A view found under neither ID stays null, which is why binding checks every
     * field before use.
     */
    public static class PromoViewHolder extends RecyclerView.ViewHolder {
        TextView tvNilaiPromo, tvTipePromo, tvNamaPromo, tvMasaBerlaku, tvSyaratPromo, tvKodePromo;
        View btnSalinKode;
        ImageView iconPromo;
        MaterialCardView cardIconPromo, cardTipePromo;

        public PromoViewHolder(@NonNull View itemView) {
            super(itemView);

            // Binding view, dengan ID alternatif bila ID utama tidak ada di layout
            tvNilaiPromo = itemView.findViewById(R.id.tv_item_nilai_promo);
            if (tvNilaiPromo == null) {
                tvNilaiPromo = itemView.findViewById(R.id.tv_item_promo_potongan);
            }
            tvTipePromo = itemView.findViewById(R.id.tv_item_tipe_promo);
            if (tvTipePromo == null) {
                tvTipePromo = itemView.findViewById(R.id.tv_item_promo_status);
            }
            tvNamaPromo = itemView.findViewById(R.id.tv_item_nama_promo);
            tvMasaBerlaku = itemView.findViewById(R.id.tv_item_masa_berlaku);
            if (tvMasaBerlaku == null) {
                tvMasaBerlaku = itemView.findViewById(R.id.tv_item_promo_tgl);
            }
            tvSyaratPromo = itemView.findViewById(R.id.tv_item_syarat_promo);
            tvKodePromo = itemView.findViewById(R.id.tv_item_promo_kode);
            if (tvKodePromo == null) {
                tvKodePromo = itemView.findViewById(R.id.tv_item_kode_promo);
            }
            btnSalinKode = itemView.findViewById(R.id.btn_salin_kode);
            iconPromo = itemView.findViewById(R.id.icon_promo);
            if (iconPromo == null) {
                iconPromo = itemView.findViewById(R.id.icon_promo_img);
            }
            cardIconPromo = itemView.findViewById(R.id.card_icon_promo);
            if (cardIconPromo == null) {
                cardIconPromo = itemView.findViewById(R.id.icon_bg_promo);
            }
            cardTipePromo = itemView.findViewById(R.id.card_tipe_promo);
            if (cardTipePromo == null) {
                cardTipePromo = itemView.findViewById(R.id.card_status_promo);
            }
        }
    }
}
