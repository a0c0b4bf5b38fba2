/*
 * Binds a list of AktivitasModel entries to RecyclerView rows that show the invoice, the message
 * and the update time with a "Diperbarui: " prefix. The row icon is picked by a case-insensitive
 * keyword search in the message, so the same message text drives both the description and the
 * icon.
 */
package com.example.koneksistudio.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.koneksistudio.R;
import com.example.koneksistudio.model.AktivitasModel;

import java.util.List;

public class AdapterAktivitas extends RecyclerView.Adapter<AdapterAktivitas.ViewHolder> {

    /**
     * Kept by reference and never copied, so the caller's later changes to this list only show
     * after the caller notifies the adapter.
     */
    private List<AktivitasModel> list;

    public AdapterAktivitas(List<AktivitasModel> list) {
        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself, while passing parent
        // still lets the layout's own size params apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_admin_aktivitas_studio, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AktivitasModel item = list.get(position);
        holder.tvId.setText(item.getInvoice());
        holder.tvPesan.setText(item.getPesan());
        holder.tvWaktu.setText("Diperbarui: " + item.getWaktu());

        // Ikon dipilih berdasarkan isi pesan
        if (item.getPesan().toLowerCase().contains("divalidasi")) {
            // The "divalidasi" check runs first, so a message containing both keywords gets the
            // agenda icon; a null getPesan() throws at toLowerCase.
            holder.ivIkon.setImageResource(android.R.drawable.ic_menu_agenda); // Icon Jadwal
        } else if (item.getPesan().toLowerCase().contains("distribusikan")) {
            holder.ivIkon.setImageResource(android.R.drawable.ic_menu_gallery); // Icon Upload Foto
        } else {
            // Any message matching neither keyword, an empty one included, falls back to the info
            // icon.
            holder.ivIkon.setImageResource(android.R.drawable.ic_menu_info_details); // Icon Default
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvId, tvPesan, tvWaktu;
        ImageView ivIkon;

        public ViewHolder(@NonNull View v) {
            super(v);
            tvId = v.findViewById(R.id.tv_id_pesanan_aktivitas);
            tvPesan = v.findViewById(R.id.tv_deskripsi_aktivitas);
            tvWaktu = v.findViewById(R.id.tv_waktu_aktivitas);
            ivIkon = v.findViewById(R.id.iv_ikon_aktivitas);
        }
    }
}
