/*
 * Shows closing-schedule entries as RecyclerView rows with their date and note, and forwards
 * delete taps to a listener supplied by the caller. The adapter never removes a row itself, so the
 * caller has to change the shared list and notify the adapter for a deletion to appear.
 */
package com.example.koneksistudio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.koneksistudio.R;
import com.example.koneksistudio.model.JadwalTutupModel;

import java.util.List;

public class AdapterJadwalTutup extends RecyclerView.Adapter<AdapterJadwalTutup.ViewHolder> {

    private Context context;
    private List<JadwalTutupModel> list;
    /**
     * Called in each row's click handler without a null check, so a null listener throws on the
     * first delete tap.
     */
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onDeleteClick(JadwalTutupModel data);
    }

    public AdapterJadwalTutup(Context context, List<JadwalTutupModel> list, OnItemClickListener listener) {
        this.context = context;
        this.list = list;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_jadwal_tutup, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        JadwalTutupModel model = list.get(position);

        holder.tvTgl.setText(model.getTglTutup());
        holder.tvKet.setText(model.getKeterangan());

        // The lambda captures this position's model, so rebinding a recycled holder replaces it
        // with the new item's handler.
        holder.btnHapus.setOnClickListener(v -> {
            listener.onDeleteClick(model);
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTgl, tvKet;
        View btnHapus;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTgl = itemView.findViewById(R.id.tv_tgl_tutup);
            tvKet = itemView.findViewById(R.id.tv_keterangan);
            btnHapus = itemView.findViewById(R.id.btn_hapus);
        }
    }
}
