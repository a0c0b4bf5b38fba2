/*
 * Shows photo packages for the admin: name, description, duration in minutes, price in rupiah, an
 * active/inactive badge and a thumbnail. Edit and delete taps are not handled here but forwarded
 * to the OnActionClickListener given by the owner, edit with the whole PaketModel and delete with
 * only its id. updateList swaps in a new list, such as a filtered one, and redraws every row. Each
 * thumbnail path is resolved to a bundled drawable URI, a full URL or a server uploads path before
 * Glide loads it.
 */
package com.example.koneksistudio.adapter;

import android.content.Context;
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
import com.example.koneksistudio.model.PaketModel;
import com.google.android.material.card.MaterialCardView;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class AdapterAdminPaket extends RecyclerView.Adapter<AdapterAdminPaket.ViewHolder> {

    private Context context;
    private List<PaketModel> list;
    private OnActionClickListener listener;

    /**
     * Implemented by the owning screen; the adapter only forwards taps and performs no edit or
     * delete itself.
     */
    public interface OnActionClickListener {
        void onEditClick(PaketModel paket);
        void onDeleteClick(String id);
    }

    public AdapterAdminPaket(Context context, List<PaketModel> list, OnActionClickListener listener) {
        this.context = context;
        this.list = list;
        this.listener = listener;
    }

    /**
     * Keeps the given list by reference and redraws every row, since no per-item change is
     * computed; used to show, for example, a filtered subset.
     */
    public void updateList(List<PaketModel> filteredList) {
        this.list = filteredList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_admin_paket, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PaketModel item = list.get(position);

        // Set Teks
        holder.tvNama.setText(item.getPaketNm());
        holder.tvDeskripsi.setText(item.getDeskripsi());
        // Duration is shown as a bare number followed by "Menit", e.g. 60 gives "60 Menit".
        holder.tvDurasi.setText(item.getDurasi() + " Menit");

        NumberFormat formatRupiah = NumberFormat.getNumberInstance(new Locale("id", "ID"));
        // The Indonesian locale groups thousands with dots, e.g. 250000 shows as "Rp 250.000".
        holder.tvHarga.setText("Rp " + formatRupiah.format(item.getHarga()));

        // Warna Status
        if (item.getActiveSt() == 1) {
            // Only activeSt 1 is active. Text, colour, fill and stroke are all set in both
            // branches so that recycled rows do not keep the old badge.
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

        // --- LOGIC GAMBAR ---
        String pathGambar = item.getThumbnail();
        String urlGlide = null;

        // Null, blank and the literal "0" all mean no thumbnail and lead to the gallery icon
        // below.
        if (pathGambar != null && !pathGambar.trim().isEmpty() && !pathGambar.equals("0")) {
            if (pathGambar.startsWith("koneksi")) {
                // Resource Drawable Lokal
                urlGlide = "android.resource://" + context.getPackageName() + "/drawable/" + pathGambar;
            } else {
                // Cek apakah sudah URL lengkap atau belum
                if (pathGambar.startsWith("http")) {
                    // Values starting with "http" (https too) are used as they are. Anything else
                    // is a file name appended to BASE_URL + "uploads/" with no separator added, so
                    // BASE_URL must supply the slash before uploads.
                    urlGlide = pathGambar;
                } else {
                    // Tambah folder uploads/
                    urlGlide = ApiConfig.BASE_URL + "uploads/" + pathGambar;
                }
            }
        }

        if (urlGlide != null) {
            // A new spinning drawable is built on each bind and serves as the placeholder while
            // the image loads.
            CircularProgressDrawable progress = new CircularProgressDrawable(context);
            progress.setStrokeWidth(5f);
            progress.setCenterRadius(25f);
            progress.setColorSchemeColors(Color.parseColor("#1565C0"));
            progress.start();

            // Both the memory and disk caches are bypassed, so each bind fetches the image again,
            // and a file replaced under the same URL shows its new content. A failed load shows
            // the system report-image icon.
            Glide.with(context)
                    .load(urlGlide)
                    .placeholder(progress)
                    .error(android.R.drawable.ic_menu_report_image)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(holder.imgThumbnail);
        } else {
            // Set explicitly so that a recycled row does not keep the previous package's image.
            holder.imgThumbnail.setImageResource(android.R.drawable.ic_menu_gallery);
        }

        // Klik Listeners
        holder.btnEdit.setOnClickListener(v -> listener.onEditClick(item));
        // Delete passes only the id, while edit passes the whole model captured at this bind.
        holder.btnHapus.setOnClickListener(v -> listener.onDeleteClick(item.getPaketId()));
    }

    @Override
    public int getItemCount() { return list.size(); }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvNama, tvStatus, tvDeskripsi, tvHarga, tvDurasi;
        MaterialCardView cardStatus, btnEdit, btnHapus;
        ImageView imgThumbnail;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvNama = itemView.findViewById(R.id.tv_item_paket_nama);
            tvStatus = itemView.findViewById(R.id.tv_item_paket_status);
            tvDeskripsi = itemView.findViewById(R.id.tv_item_paket_deskripsi);
            tvHarga = itemView.findViewById(R.id.tv_item_paket_harga);
            tvDurasi = itemView.findViewById(R.id.tv_item_paket_durasi);
            cardStatus = itemView.findViewById(R.id.card_status_paket);
            imgThumbnail = itemView.findViewById(R.id.img_thumbnail);
            btnEdit = itemView.findViewById(R.id.card_btn_paket_edit);
            btnHapus = itemView.findViewById(R.id.card_btn_paket_hapus);
        }
    }
}
