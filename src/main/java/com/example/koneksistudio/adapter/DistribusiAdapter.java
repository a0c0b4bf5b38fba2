/*
 * Shows distribution records as cards with invoice, name, package, a sent or not-sent status badge
 * and two buttons whose clicks go to the caller's OnActionClickListener. For sent records that
 * have an upload time, it runs a per-row CountDownTimer counting down to seven days after upload.
 * The timer lives on the ViewHolder so that both a rebind and onViewRecycled cancel it before the
 * view shows another record. setFilteredList swaps the backing list and forces a full redraw.
 */
package com.example.koneksistudio.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.koneksistudio.R;
import com.example.koneksistudio.model.Distribusi;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DistribusiAdapter extends RecyclerView.Adapter<DistribusiAdapter.ViewHolder> {

    private Context context;
    /**
     * Held by reference, so the caller's later edits to this list show only after a notify call.
     */
    private List<Distribusi> distribusiList;
    private OnActionClickListener listener;

    /**
     * Each callback receives the record captured when the row was last bound.
     */
    public interface OnActionClickListener {
        void onDetailClick(Distribusi item);
        void onInputLinkClick(Distribusi item);
    }

    public DistribusiAdapter(Context context, List<Distribusi> distribusiList, OnActionClickListener listener) {
        this.context = context;
        this.distribusiList = distribusiList;
        this.listener = listener;
    }

    // Ganti isi daftar dengan hasil filter lalu muat ulang tampilan
    public void setFilteredList(List<Distribusi> filteredList) {
        // No diffing is done, so notifyDataSetChanged rebinds every visible row and RecyclerView
        // treats every row as changed.
        this.distribusiList = filteredList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so the XML layout params are applied.
        View view = LayoutInflater.from(context).inflate(R.layout.item_admin_distribusi, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Distribusi item = distribusiList.get(position);

        holder.tvInvoice.setText(item.getInvoiceNo());
        holder.tvNama.setText(item.getNamaLengkap());
        holder.tvPaket.setText(item.getPaketNm());

        // Bersihkan Timer lama untuk mencegah duplikasi countdown saat scrolling
        if (holder.countDownTimer != null) {
            holder.countDownTimer.cancel();
            holder.countDownTimer = null;
        }
        // Hidden by default so a reused view that showed a countdown before keeps nothing for an
        // unsent row or an unreadable date; only the sent branch with a parsed date shows it
        // again.
        holder.tvCountdown.setVisibility(View.GONE);

        // Pengaturan warna kartu sesuai status kirim
        if (item.getStatusKirim().equals("BELUM")) {
            holder.tvStatusText.setText("BELUM DIKIRIM");
            holder.tvStatusText.setTextColor(Color.parseColor("#D97706")); // Teks Amber Tua
            holder.cardStatus.setCardBackgroundColor(Color.parseColor("#FEF3C7")); // Background Amber Muda
            holder.cardStatus.setStrokeColor(Color.parseColor("#FDE68A")); // Garis Tepi Amber
            holder.btnInputLink.setText("Input Link");
            holder.btnInputLink.setIconTint(android.content.res.ColorStateList.valueOf(Color.WHITE));
            holder.btnInputLink.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.parseColor("#1565C0"))); // Biru
        } else {
            holder.tvStatusText.setText("SUDAH DIKIRIM");
            holder.tvStatusText.setTextColor(Color.parseColor("#16A34A")); // Teks Hijau
            holder.cardStatus.setCardBackgroundColor(Color.parseColor("#DCFCE7")); // Background Hijau Muda
            holder.cardStatus.setStrokeColor(Color.parseColor("#BBF7D0")); // Garis Tepi Hijau
            holder.btnInputLink.setText("Edit Link");
            holder.btnInputLink.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.parseColor("#475569"))); // Abu-abu Slate

            // --- LOGIKA COUNTDOWN 7 HARI ---
            String uploadTgl = item.getUploadTgl();
            // The literal text "null" counts as missing, the same as null or empty.
            if (uploadTgl != null && !uploadTgl.isEmpty() && !uploadTgl.equals("null")) {
                try {
                    // The text must fit this pattern; a mismatch throws and is caught below,
                    // leaving the countdown hidden.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    Date uploadDate = sdf.parse(uploadTgl);

                    // 7 * 24 * 60 * 60 is 604,800 as an int, and the trailing 1000L makes the
                    // product a long, 604,800,000 ms.
                    long sevenDaysInMillis = 7 * 24 * 60 * 60 * 1000L; // 7 Hari dalam Milidetik
                    long expirationTime = uploadDate.getTime() + sevenDaysInMillis;
                    long currentTime = new Date().getTime();
                    // Example: uploaded 2 days 3 hours ago gives 604,800,000 - 183,600,000 =
                    // 421,200,000 ms left, about 4 days 21 hours.
                    long timeRemaining = expirationTime - currentTime;

                    holder.tvCountdown.setVisibility(View.VISIBLE);

                    if (timeRemaining > 0) {
                        // Ticks every 1000 ms. The timer refers to this holder, so it has to be
                        // cancelled whenever the view is rebound or recycled, or it would keep
                        // writing into a row that now shows another record.
                        holder.countDownTimer = new CountDownTimer(timeRemaining, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                // Each unit is taken modulo the next larger one. Example:
                                // 421,200,000 ms gives 4 days, 117 % 24 = 21 hours, 7020 % 60 = 0
                                // minutes and 0 seconds, shown as "04 Hari 21 Jam 00 Menit 00
                                // Detik".
                                long days = TimeUnit.MILLISECONDS.toDays(millisUntilFinished);
                                long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished) % 24;
                                long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60;
                                long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60;

                                holder.tvCountdown.setText(String.format(Locale.getDefault(),
                                        "Kedaluwarsa dalam: %02d Hari %02d Jam %02d Menit %02d Detik", days, hours, minutes, seconds));
                                holder.tvCountdown.setTextColor(Color.parseColor("#D97706")); // Ganti ke Amber saat aktif
                            }

                            @Override
                            public void onFinish() {
                                holder.tvCountdown.setText("Link sudah kedaluwarsa");
                                holder.tvCountdown.setTextColor(Color.parseColor("#DC2626")); // Merah saat expired
                            }
                        }.start();
                    } else {
                        // Already past the deadline, so no timer is made and countDownTimer stays
                        // null.
                        holder.tvCountdown.setText("Link sudah kedaluwarsa");
                        holder.tvCountdown.setTextColor(Color.parseColor("#DC2626")); // Merah statis
                    }
                } catch (Exception e) {
                    // Covers parse errors and any other failure, so a bad timestamp only hides the
                    // countdown.
                    holder.tvCountdown.setVisibility(View.GONE);
                }
            }
        }

        // AKSI TOMBOL INTERAKSI
        holder.btnDetail.setOnClickListener(v -> listener.onDetailClick(item));
        // Both listeners are set again on every bind so the lambdas hold this row's current
        // record, not one from an earlier binding.
        holder.btnInputLink.setOnClickListener(v -> listener.onInputLinkClick(item));
    }

    // Hentikan timer milik item yang di-recycle
    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        // Stops a running countdown when the view leaves the screen, so it no longer ticks or
        // updates a detached row.
        super.onViewRecycled(holder);
        if (holder.countDownTimer != null) {
            holder.countDownTimer.cancel();
            holder.countDownTimer = null;
        }
    }

    @Override
    public int getItemCount() {
        return distribusiList.size();
    }

    /**
     * Static, so a holder keeps no reference to the adapter; all per-row state, including the
     * timer, lives here.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvInvoice, tvNama, tvPaket, tvStatusText, tvCountdown;
        MaterialCardView cardStatus;
        MaterialButton btnDetail, btnInputLink;
        CountDownTimer countDownTimer; // Penampung timer per item

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvInvoice = itemView.findViewById(R.id.tv_item_dist_invoice);
            tvNama = itemView.findViewById(R.id.tv_item_dist_nama);
            tvPaket = itemView.findViewById(R.id.tv_item_dist_paket);
            tvStatusText = itemView.findViewById(R.id.tv_item_dist_status_text);
            tvCountdown = itemView.findViewById(R.id.tv_item_dist_countdown);
            cardStatus = itemView.findViewById(R.id.card_item_dist_status);
            btnDetail = itemView.findViewById(R.id.btn_item_dist_detail);
            btnInputLink = itemView.findViewById(R.id.btn_item_dist_input_link);
        }
    }
}
