/*
 * Lists customers with their name, email and a one-letter initial avatar, and lets the admin open
 * a WhatsApp chat with each one. The WhatsApp button normalises the stored number to the 62
 * country-code form and builds a greeting addressed to the customer. It then URL-encodes the
 * greeting and starts an ACTION_VIEW intent on the api.whatsapp.com send link, which the system
 * hands to whichever app handles that URL. updateList replaces the shown list, for example after
 * filtering, and redraws all rows.
 */
package com.example.koneksistudio.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.koneksistudio.R;
import com.example.koneksistudio.model.PelangganModel;
import com.example.koneksistudio.util.Toast;

import java.net.URLEncoder;
import java.util.List;

public class AdapterAdminPelanggan extends RecyclerView.Adapter<AdapterAdminPelanggan.ViewHolder> {

    private Context context;
    private List<PelangganModel> pelangganList;

    public AdapterAdminPelanggan(Context context, List<PelangganModel> pelangganList) {
        this.context = context;
        this.pelangganList = pelangganList;
    }

    /**
     * Swaps in the given list by reference and redraws all rows, for example after filtering.
     */
    public void updateList(List<PelangganModel> filteredList) {
        this.pelangganList = filteredList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_admin_pelanggan, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PelangganModel pelanggan = pelangganList.get(position);

        holder.tvNama.setText(pelanggan.getNamaLengkap());
        holder.tvEmail.setText(pelanggan.getEmail());

        // Logika Inisial (Lingkaran Biru)
        String nama = pelanggan.getNamaLengkap();
        if (nama != null && !nama.isEmpty()) {
            // Takes the first character, upper-cased, e.g. "budi" gives "B"; a null or empty name
            // shows "-" instead, so a recycled row never keeps an old initial.
            String inisial = nama.substring(0, 1).toUpperCase();
            holder.tvInisial.setText(inisial);
        } else {
            holder.tvInisial.setText("-");
        }

        // --- INTEGRASI WHATSAPP TEMPLATE ---
        holder.btnWa.setOnClickListener(v -> {
            // Read at tap time from the model captured when the row was bound.
            String noWa = pelanggan.getWhatsappNo();
            String namaPelanggan = pelanggan.getNamaLengkap();

            if (noWa != null && !noWa.isEmpty()) {
                // 1. Bersihkan Nomor (Hilangkan spasi, strip, kurung)
                String formattedWa = noWa.replaceAll("[^0-9+]", "");

                // 2. Format Kode Negara Indonesia (62)
                if (formattedWa.startsWith("+62")) {
                    // Traces: "+62 812-3456" is cleaned to "+628123456" and becomes "628123456".
                    // "0812 3456" becomes "628123456" in the next branch, and a bare "8123456"
                    // gets 62 prepended. Numbers starting any other way, such as "62" already, are
                    // left as they are. A plus sign left over, as in "+1 555", is stripped next,
                    // giving "1555".
                    formattedWa = "62" + formattedWa.substring(3);
                } else if (formattedWa.startsWith("0")) {
                    formattedWa = "62" + formattedWa.substring(1);
                } else if (formattedWa.startsWith("8")) {
                    formattedWa = "62" + formattedWa;
                }

                // Hapus tanda plus biar validdd buat URL
                formattedWa = formattedWa.replace("+", "");

                // 3. Buat Pesan Template Cantik
                String pesan = "Halo Kak " + namaPelanggan + "! 👋\n\n" +
                        "Saya Admin dari *Foto Ceria*.\n" +
                        "Ingin menyampaikan informasi terkait...\n";

                // 4. Encode Pesan (Wajib biar spasi/enter nggak kacau di URL)
                try {
                    // Encoding turns spaces into "+", and newlines and the emoji into percent
                    // escapes, so the whole message fits in one query value. The checked
                    // UnsupportedEncodingException is why this sits in a try.
                    String pesanEncoded = URLEncoder.encode(pesan, "UTF-8");

                    String url = "https://api.whatsapp.com/send?phone=" + formattedWa + "&text=" + pesanEncoded;

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    // If no installed app handles the link, startActivity throws, and the catch
                    // shows a toast instead of crashing.
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Gagal memuat template pesan WA", Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(context, "Nomor WhatsApp belum terdaftar", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return pelangganList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvNama, tvEmail, tvInisial;
        ImageView btnWa;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvNama = itemView.findViewById(R.id.tv_item_nama_pelanggan);
            tvEmail = itemView.findViewById(R.id.tv_item_email_pelanggan);
            tvInisial = itemView.findViewById(R.id.tv_item_inisial_pelanggan);
            btnWa = itemView.findViewById(R.id.btn_wa_pelanggan);
        }
    }
}
