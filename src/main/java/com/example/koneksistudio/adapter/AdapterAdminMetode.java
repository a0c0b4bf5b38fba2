/*
 * Lists payment methods for the admin, one row per MetodeModel, with name, type, account number
 * (or "QRIS"), account holder and an active/inactive badge. The edit button opens
 * FormMetodeActivity with the model passed as the METODE_DATA extra. The delete button first asks
 * for confirmation through DialogHelper and only then calls hapusMetode, which sends the delete
 * request asynchronously through ApiConfig's service. On a "sukses" reply the adapter does not
 * touch its list; it runs the onDataChanged callback and leaves the reload to its owner.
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
import com.example.koneksistudio.config.ApiConfig;
import com.example.koneksistudio.model.MetodeModel;
import com.example.koneksistudio.ui.admin.FormMetodeActivity;
import com.example.koneksistudio.util.DialogHelper;
import com.example.koneksistudio.util.Toast;
import com.google.android.material.card.MaterialCardView;

import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AdapterAdminMetode extends RecyclerView.Adapter<AdapterAdminMetode.ViewHolder> {

    private final Context context;
    private final List<MetodeModel> listMetode;
    /**
     * Run after a successful delete. It may be null, in which case the list is not refreshed.
     */
    private final Runnable onDataChanged;

    public AdapterAdminMetode(Context context, List<MetodeModel> listMetode, Runnable onDataChanged) {
        this.context = context;
        this.listMetode = listMetode;
        this.onDataChanged = onDataChanged;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_admin_metode, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MetodeModel metode = listMetode.get(position);

        // Bind Data
        holder.tvNama.setText(metode.getNamaMetode());
        holder.tvTipe.setText(metode.getTipeMetode());
        // A rekening value of "-" marks a method without an account number and is displayed as
        // "QRIS".
        holder.tvRekening.setText(metode.getRekeningNo().equals("-") ? "QRIS" : metode.getRekeningNo());
        holder.tvAtasNama.setText(metode.getAtasNama());

        // Status Logic
        if (metode.getActiveSt() == 1) {
            // Only activeSt 1 counts as active; any other value, such as 0, gets the inactive
            // badge.
            holder.tvStatus.setText("Aktif");
            holder.tvStatus.setTextColor(Color.parseColor("#16A34A"));
            holder.cardStatus.setCardBackgroundColor(Color.parseColor("#DCFCE7"));
        } else {
            holder.tvStatus.setText("Tidak Aktif");
            holder.tvStatus.setTextColor(Color.parseColor("#DC2626"));
            holder.cardStatus.setCardBackgroundColor(Color.parseColor("#FEE2E2"));
        }

        // ACTION: EDIT
        holder.btnEdit.setOnClickListener(v -> {
            Intent intent = new Intent(context, FormMetodeActivity.class);
            // putExtra with a model object compiles only if MetodeModel is Serializable or
            // Parcelable.
            intent.putExtra("METODE_DATA", metode);
            context.startActivity(intent);
        });

        // ACTION: HAPUS
        holder.btnHapus.setOnClickListener(v -> {
            // The delete runs only from the dialog's confirm action. The lambda captures this
            // row's metode, so the id sent is the one bound when the button was set up.
            DialogHelper.show(context, "Hapus Metode Pembayaran",
                    "Yakin ingin menghapus metode " + metode.getNamaMetode() + "?",
                    android.R.drawable.ic_delete,
                    "#EF4444",
                    "Hapus",
                    () -> hapusMetode(metode.getMetodeId()));
        });
    }

    private void hapusMetode(String id) {
        // The response is taken as a raw ResponseBody and parsed as JSON by hand rather than
        // mapped to a model.
        ApiConfig.getApiService().hapusMetode(id, "Admin").enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // A null body, which Retrofit gives for non-2xx replies, ends the callback
                    // silently with no message to the user.
                    if (response.body() == null)
                        return;

                    JSONObject json = new JSONObject(response.body().string());
                    // The status field decides the outcome; on anything other than "sukses", the
                    // server's pesan text is shown.
                    if (json.getString("status").equals("sukses")) {
                        Toast.makeText(context, "Berhasil dihapus", Toast.LENGTH_SHORT).show();
                        if (onDataChanged != null)
                            onDataChanged.run();
                    } else {
                        Toast.makeText(context, json.getString("pesan"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Invalid JSON, a missing status or pesan field, or an I/O error while reading
                    // the body all end here.
                    Toast.makeText(context, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Reached on network-level failures such as no connection, not on HTTP error
                // codes.
                Toast.makeText(context, "Koneksi gagal", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return listMetode.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvNama, tvTipe, tvRekening, tvAtasNama, tvStatus;
        MaterialCardView cardStatus;
        View btnEdit, btnHapus;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvNama = itemView.findViewById(R.id.tv_item_metode_nama);
            tvTipe = itemView.findViewById(R.id.tv_item_metode_tipe);
            tvRekening = itemView.findViewById(R.id.tv_item_metode_rekening);
            tvAtasNama = itemView.findViewById(R.id.tv_item_metode_atas_nama);
            tvStatus = itemView.findViewById(R.id.tv_item_metode_status);
            cardStatus = itemView.findViewById(R.id.card_status_metode);
            btnEdit = itemView.findViewById(R.id.btn_edit_metode);
            btnHapus = itemView.findViewById(R.id.btn_hapus_metode);
        }
    }
}
