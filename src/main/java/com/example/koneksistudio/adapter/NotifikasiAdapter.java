/*
 * Shows notifications as rows with title, message, a short timestamp, read or unread styling and
 * an icon and colors picked by notification type; tapping a row passes its item to
 * OnItemClickListener. Each bind sets every styled property in both branches of each choice, so a
 * reused view carries no look over from an earlier row. formatTanggal turns the server timestamp
 * into a short day, month and time text using Indonesian month names. If the timestamp can't be
 * parsed, the raw text is shown instead.
 */
package com.example.koneksistudio.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.koneksistudio.R;
import com.example.koneksistudio.model.NotifikasiModel;
import com.google.android.material.card.MaterialCardView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NotifikasiAdapter extends RecyclerView.Adapter<NotifikasiAdapter.ViewHolder> {
    private Context context;
    /**
     * Held by reference and never replaced; the caller must notify the adapter after changing it.
     */
    private List<NotifikasiModel> list;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(NotifikasiModel notifikasi);
    }

    public NotifikasiAdapter(Context context, List<NotifikasiModel> list, OnItemClickListener listener) {
        this.context = context;
        this.list = list;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_notifikasi, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        NotifikasiModel item = list.get(position);
        holder.tvJudul.setText(item.getJudul());
        holder.tvPesan.setText(item.getPesan());
        // Goes through formatTanggal, so an unparseable value shows unchanged instead of failing
        // the bind.
        holder.tvWaktu.setText(formatTanggal(item.getCreatedAt()));

        // Tampilan dasar: belum vs sudah dibaca
        if (item.isRead()) {
            holder.layoutBg.setBackgroundColor(Color.parseColor("#FFFFFF")); // Warna Putih Bersih
            holder.dotUnread.setVisibility(View.GONE); // Sembunyikan titik penanda belum dibaca
            holder.tvJudul.setTextColor(Color.parseColor("#475569")); // Teks Abu-abu
        } else {
            holder.layoutBg.setBackgroundColor(Color.parseColor("#F8FAFC")); // Latar abu sangat muda
            holder.dotUnread.setVisibility(View.VISIBLE); // Munculkan titik penanda belum dibaca
            holder.tvJudul.setTextColor(Color.parseColor("#0F172A")); // Teks Hitam Tajam
        }

        // Pengaturan ikon berdasarkan tipe notifikasi
        String tipeNotif = item.getTipeNotif();
        // A null type, like an unknown one, falls through to the default icon.
        switch (String.valueOf(tipeNotif)) {
            case "paket":
                // Ikon galeri
                holder.imgIcon.setImageResource(android.R.drawable.ic_menu_gallery);
                holder.imgIcon.setColorFilter(Color.parseColor("#D97706")); // Warna Kuning Amber
                holder.cardIcon.setCardBackgroundColor(Color.parseColor("#FFFBEB"));
                holder.cardIcon.setStrokeColor(Color.parseColor("#FDE68A"));
                break;
            case "promo":
                // Ikon kalender
                holder.imgIcon.setImageResource(android.R.drawable.ic_menu_my_calendar);
                holder.imgIcon.setColorFilter(Color.parseColor("#16A34A")); // Warna Hijau Sukses
                holder.cardIcon.setCardBackgroundColor(Color.parseColor("#F0FDF4"));
                holder.cardIcon.setStrokeColor(Color.parseColor("#BBF7D0"));
                break;
            // Both types share one icon and color set through the fall-through from the first
            // case.
            case "transaksi":
            case "distribusi":
                // Ikon agenda
                holder.imgIcon.setImageResource(android.R.drawable.ic_menu_agenda);
                holder.imgIcon.setColorFilter(Color.parseColor("#1565C0")); // Warna Biru
                holder.cardIcon.setCardBackgroundColor(Color.parseColor("#EFF6FF"));
                holder.cardIcon.setStrokeColor(Color.parseColor("#BFDBFE"));
                break;
            default:
                // Ikon Peringatan Standar Bawaan Android
                holder.imgIcon.setImageResource(android.R.drawable.ic_popup_reminder);
                holder.imgIcon.setColorFilter(Color.parseColor("#94A3B8")); // Warna Abu Halus
                holder.cardIcon.setCardBackgroundColor(Color.parseColor("#F8FAFC"));
                holder.cardIcon.setStrokeColor(Color.parseColor("#E2E8F0"));
                break;
        }

        // Set on every bind so the click reports the record currently shown in this row.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(item));
    }

    @Override
    public int getItemCount() { return list.size(); }

    /**
     * Parses with the default locale and formats as "dd MMM, HH:mm" with Indonesian month
     * abbreviations. Only ParseException is caught, and on it the input is returned as is.
     */
    private String formatTanggal(String datetime) {
        try {
            SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // The Indonesian locale controls only the month name; the day and time fields are
            // plain numbers.
            SimpleDateFormat targetFormat = new SimpleDateFormat("dd MMM, HH:mm", new Locale("id", "ID"));
            Date date = originalFormat.parse(datetime);
            return targetFormat.format(date);
        } catch (ParseException e) {
            return datetime;
        }
    }

    /**
     * Not static, so each holder keeps a reference to its enclosing adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvJudul, tvPesan, tvWaktu;
        /**
         * Held as a plain View because only its visibility is changed.
         */
        View dotUnread;
        LinearLayout layoutBg;
        ImageView imgIcon; // Gambar ikon notifikasi
        MaterialCardView cardIcon; // Kartu pembungkus ikon

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvJudul = itemView.findViewById(R.id.tv_notif_judul);
            tvPesan = itemView.findViewById(R.id.tv_notif_pesan);
            tvWaktu = itemView.findViewById(R.id.tv_notif_waktu);
            dotUnread = itemView.findViewById(R.id.dot_notif_unread);
            layoutBg = itemView.findViewById(R.id.layout_bg_notif_item);

            // Kaitkan variabel kode Java dengan ID wadah desain XML item_notifikasi.xml
            imgIcon = itemView.findViewById(R.id.img_icon_notif);
            cardIcon = itemView.findViewById(R.id.card_icon_notif);
        }
    }
}
