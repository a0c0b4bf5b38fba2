/*
 * Shows queue entries, each with a status badge and a single action button whose role follows the
 * status: start a session, count one down, or finish it. A Handler scheduled in the constructor
 * rebinds every row once a second. On each rebind a "Proses" row reads its end time from the
 * TimerSesi SharedPreferences under END_TIME_ plus the reservation id, so the countdown advances
 * while the adapter itself holds no timer state. When the countdown reaches zero, the stored end
 * time is removed and the finish callback is fired once. Until stopTimer is called, the Handler
 * keeps reposting itself.
 */
package com.example.koneksistudio.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.koneksistudio.R;
import com.example.koneksistudio.model.AntreanModel;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.util.List;
import java.util.Locale;

public class AntreanAdapter extends RecyclerView.Adapter<AntreanAdapter.AntreanViewHolder> {

    // Handler/Runnable agar fungsinya berjalan sendiri dari dalam Adapter-nya
    private Handler timerHandler = new Handler();
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged(); // Mencetak ulang timer setiap detik!
            // Reposting from inside run keeps a fixed one-second cycle; only removeCallbacks in
            // stopTimer breaks it.
            timerHandler.postDelayed(this, 1000);
        }
    };

    private Context context;
    private List<AntreanModel> listAntrean;
    private OnAntreanActionClickListener listener;
    private SharedPreferences prefs;

    public interface OnAntreanActionClickListener {
        void onMulaiClicked(AntreanModel data);
        void onSelesaiClicked(AntreanModel data);
    }

    /**
     * The first tick is scheduled right here, so rebinding starts as soon as the adapter exists,
     * even before a RecyclerView is attached.
     */
    public AntreanAdapter(Context context, List<AntreanModel> listAntrean, OnAntreanActionClickListener listener) {
        this.context = context;
        this.listAntrean = listAntrean;
        this.listener = listener;

        // Buka penyimpanan waktu akhir sesi
        prefs = context.getSharedPreferences("TimerSesi", Context.MODE_PRIVATE);

        // Mulai timer saat adapternya baru dibuat
        timerHandler.postDelayed(timerRunnable, 1000);
    }

    // Fungsi untuk mematikan timer
    public void stopTimer() {
        // Drops only pending ticks of this runnable; rows then keep their last countdown text
        // until something else rebinds them.
        timerHandler.removeCallbacks(timerRunnable);
    }

    @NonNull
    @Override
    public AntreanViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_admin_antrean, parent, false);
        return new AntreanViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AntreanViewHolder holder, int position) {
        AntreanModel antrean = listAntrean.get(position);

        // Keeps the first five characters, so "09:00:00" shows as "09:00"; a shorter value is
        // shown unchanged, and a null one throws.
        String jamSesi = antrean.getJamSesi().length() >= 5 ? antrean.getJamSesi().substring(0, 5) : antrean.getJamSesi();
        holder.tvJam.setText(jamSesi);
        holder.tvNama.setText(antrean.getNamaPelanggan());
        holder.tvInvoice.setText(antrean.getNoInvoice());
        holder.tvPaket.setText("Paket: " + antrean.getPaketNama());

        String status = antrean.getStatus();

        // Exact "Menunggu" and "Proses" (any case) are the only special statuses; everything else
        // is treated as finished, and a null status throws.
        if (status.equalsIgnoreCase("Menunggu")) {
            setStatusBadge(holder, "#EFF6FF", "#BFDBFE", "#3B82F6", "Menunggu");
            holder.btnAksi.setText("Mulai Sesi Foto");
            holder.btnAksi.setEnabled(true);
            holder.btnAksi.setBackgroundColor(Color.parseColor("#1565C0"));
            holder.btnAksi.setOnClickListener(v -> listener.onMulaiClicked(antrean));

        } else if (status.equalsIgnoreCase("Proses")) {
            setStatusBadge(holder, "#FFFBEB", "#FDE68A", "#D97706", "Proses Foto");

            // CEK APAKAH ADA TIMER YANG BERJALAN DI SHARED PREFERENCES
            long endTime = prefs.getLong("END_TIME_" + antrean.getReservasiId(), 0);

            // 0 is the default for a missing key, so a Proses row without a stored end time goes
            // straight to the enabled finish button below.
            if (endTime > 0) {
                // Example: an end time 125000 ms ahead gives 125 s, so menit 2 and detik 5 display
                // as "02:05"; integer division means 125999 ms also shows "02:05".
                long sisaWaktu = endTime - System.currentTimeMillis();

                if (sisaWaktu > 0) {
                    // WAKTU MASIH ADA: tampilkan sisa waktu (MM:SS)
                    long menit = (sisaWaktu / 1000) / 60;
                    long detik = (sisaWaktu / 1000) % 60;
                    holder.btnAksi.setText(String.format(Locale.US, "%02d:%02d", menit, detik));
                    // Disabled during the countdown, so the session cannot be finished early from
                    // this button.
                    holder.btnAksi.setEnabled(false);
                    holder.btnAksi.setBackgroundColor(Color.parseColor("#D97706"));
                } else {
                    // WAKTU HABIS: AKTIFKAN TOMBOL SELESAI
                    holder.btnAksi.setText("Selesai Sesi Foto");
                    holder.btnAksi.setEnabled(true);
                    holder.btnAksi.setBackgroundColor(Color.parseColor("#16A34A"));

                    // Panggil listener otomatis (sekali saja), lalu hapus data di SharedPreferences
                    prefs.edit().remove("END_TIME_" + antrean.getReservasiId()).apply();
                    // Runs from inside onBindViewHolder, so the listener may be called during
                    // layout; the button gets this row's finish listener, not a recycled one.
                    holder.btnAksi.setOnClickListener(v -> listener.onSelesaiClicked(antrean));
                    // The key is removed before this call, so the next tick's rebind finds no end
                    // time, takes the plain finish branch and does not fire this callback again.
                    listener.onSelesaiClicked(antrean);
                }
            } else {
                holder.btnAksi.setText("Selesai Sesi Foto");
                holder.btnAksi.setEnabled(true);
                holder.btnAksi.setBackgroundColor(Color.parseColor("#16A34A"));
                holder.btnAksi.setOnClickListener(v -> listener.onSelesaiClicked(antrean));
            }

        } else {
            // Finished rows get a grey disabled button, and no click listener is set in this
            // branch.
            setStatusBadge(holder, "#F0FDF4", "#BBF7D0", "#16A34A", "Selesai");
            holder.btnAksi.setText("Selesai");
            holder.btnAksi.setEnabled(false);
            holder.btnAksi.setBackgroundColor(Color.parseColor("#94A3B8"));
        }
    }

    /**
     * Colours arrive as hex strings parsed on every call; a malformed string makes
     * Color.parseColor throw IllegalArgumentException.
     */
    private void setStatusBadge(AntreanViewHolder holder, String bg, String stroke, String text, String label) {
        holder.cardStatus.setCardBackgroundColor(Color.parseColor(bg));
        holder.cardStatus.setStrokeColor(Color.parseColor(stroke));
        holder.tvStatus.setTextColor(Color.parseColor(text));
        holder.tvStatus.setText(label);
    }

    @Override
    public int getItemCount() { return listAntrean.size(); }

    public static class AntreanViewHolder extends RecyclerView.ViewHolder {
        TextView tvJam, tvNama, tvInvoice, tvPaket, tvStatus;
        MaterialButton btnAksi;
        MaterialCardView cardStatus;

        public AntreanViewHolder(@NonNull View itemView) {
            super(itemView);
            tvJam = itemView.findViewById(R.id.tv_item_antrean_jam);
            tvNama = itemView.findViewById(R.id.tv_item_antrean_nama);
            tvInvoice = itemView.findViewById(R.id.tv_item_antrean_invoice);
            tvPaket = itemView.findViewById(R.id.tv_item_antrean_paket);
            tvStatus = itemView.findViewById(R.id.tv_item_antrean_status);
            btnAksi = itemView.findViewById(R.id.btn_item_antrean_selesai);
            cardStatus = itemView.findViewById(R.id.card_antrean_status);
        }
    }
}
