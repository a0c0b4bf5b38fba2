/*
 * Shows one payment or reservation for admin review, lets the admin accept or reject it, and lets
 * the admin message the customer on WhatsApp. onCreate reads the ids under either of two extra
 * keys, binds the views, then loadDetailTransaksi fetches by payment id, or by reservation id when
 * the payment id is missing. The response fills the text views, loads the proof images with Glide,
 * and passes the status to updateStatusUI, which styles the status card and decides whether the
 * accept/reject bar shows. The confirm dialogs call prosesValidasi, which POSTs both ids with
 * "terima" or "tolak" and closes the screen on success. hubungiWhatsapp reads name, invoice and
 * package back from the views the load filled.
 */
package com.example.koneksistudio.ui.admin;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.example.koneksistudio.R;
import com.example.koneksistudio.config.ApiConfig;
import com.example.koneksistudio.util.DialogHelper;
import com.example.koneksistudio.util.Toast;
import com.example.koneksistudio.util.VolleySingleton;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class DetailTransaksiAdminActivity extends AppCompatActivity {

    /**
     * noWaCustomer is set only by the load, so it stays null until a successful response arrives.
     * reservasiId can be replaced by the server's value.
     */
    private String pembayaranId, reservasiId, noWaCustomer;
    private RequestQueue requestQueue;

    private TextView tvInvoice, tvStatusTitle, tvStatusDesc, tvNama, tvWa, tvPaket, tvTanggal, tvJam, tvTotal, tvInisial;
    private ImageView imgStatusIcon, imgBuktiBayar, imgBuktiPromo;
    private LinearLayout layoutBuktiPromo;
    private MaterialCardView cardStatus;
    private MaterialButton btnValidasiLunas, btnTolak;
    private CardView btnHubungiWa;
    private View layoutAction;
    /**
     * When true, initViews hides the accept and reject buttons. updateStatusUI still sets the
     * visibility of the bar that contains them.
     */
    private boolean isDistribusiMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_detail_transaksi);

        pembayaranId = getIntent().getStringExtra("EXTRA_PEMBAYARAN_ID");
        // The upper-case key is tried first, then the lower-case key if that value is null or
        // empty. Both can yield null.
        if (pembayaranId == null || pembayaranId.isEmpty()) pembayaranId = getIntent().getStringExtra("pembayaran_id");

        reservasiId = getIntent().getStringExtra("RESERVASI_ID");
        if (reservasiId == null || reservasiId.isEmpty()) reservasiId = getIntent().getStringExtra("reservasi_id");

        // Read before initViews, because initViews checks this flag to hide the buttons.
        isDistribusiMode = getIntent().getBooleanExtra("IS_DISTRIBUSI_MODE", false);
        // Assigned before loadDetailTransaksi, which adds its request to this queue.
        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();

        initViews();
        loadDetailTransaksi();
        findViewById(R.id.btn_back_admin_detail).setOnClickListener(v -> finish());
    }

    private void initViews() {
        tvInvoice = findViewById(R.id.tv_admin_detail_invoice);
        tvStatusTitle = findViewById(R.id.tv_admin_detail_status_title);
        tvStatusDesc = findViewById(R.id.tv_admin_detail_status_desc);
        tvNama = findViewById(R.id.tv_admin_detail_nama);
        tvWa = findViewById(R.id.tv_admin_detail_wa);
        tvPaket = findViewById(R.id.tv_admin_detail_paket);
        tvTanggal = findViewById(R.id.tv_admin_detail_tanggal);
        tvJam = findViewById(R.id.tv_admin_detail_jam);
        tvTotal = findViewById(R.id.tv_admin_detail_total);
        tvInisial = findViewById(R.id.tv_admin_detail_inisial);
        
        imgStatusIcon = findViewById(R.id.img_admin_detail_status_icon);
        imgBuktiBayar = findViewById(R.id.img_admin_detail_bukti_bayar);
        imgBuktiPromo = findViewById(R.id.img_admin_detail_bukti_promo);
        layoutBuktiPromo = findViewById(R.id.layout_admin_detail_bukti_promo);
        
        cardStatus = findViewById(R.id.card_admin_detail_status);
        
        btnHubungiWa = findViewById(R.id.btn_admin_hubungi_wa);
        btnTolak = findViewById(R.id.btn_admin_tolak_bayar);
        btnValidasiLunas = findViewById(R.id.btn_admin_terima_bayar);
        layoutAction = findViewById(R.id.layout_bottom_action_admin);

        if (isDistribusiMode) {
            btnTolak.setVisibility(View.GONE);
            btnValidasiLunas.setVisibility(View.GONE);
        }

        btnHubungiWa.setOnClickListener(v -> hubungiWhatsapp());
        // The lambda given as the last argument runs prosesValidasi with "tolak". The accept
        // button below passes "terima" the same way.
        btnTolak.setOnClickListener(v -> DialogHelper.show(this, "Tolak Transaksi", "Yakin tolak transaksi ini?", android.R.drawable.ic_menu_close_clear_cancel, "#DC2626", "Ya, Tolak", () -> prosesValidasi("tolak")));
        btnValidasiLunas.setOnClickListener(v -> DialogHelper.show(this, "Validasi Lunas", "Pastikan bukti transfer sesuai.", android.R.drawable.checkbox_on_background, "#1565C0", "Ya, Lunas", () -> prosesValidasi("terima")));
    }

    private void loadDetailTransaksi() {
        // A non-empty payment id takes precedence. Otherwise the reservation id from the intent is
        // appended as given.
        String url = (pembayaranId != null && !pembayaranId.isEmpty()) ? ApiConfig.BASE_URL + "admin/get_detail_transaksi.php?pembayaran_id=" + pembayaranId : ApiConfig.BASE_URL + "admin/get_detail_transaksi.php?reservasi_id=" + reservasiId;

        StringRequest request = new StringRequest(Request.Method.GET, url, response -> {
            try {
                JSONObject json = new JSONObject(response);
                if (json.getString("status").equals("sukses")) {
                    // Only the first element of "data" is used. An empty array throws a
                    // JSONException, which is caught below and shown as a toast.
                    JSONObject data = json.getJSONArray("data").getJSONObject(0);

                    String namaLengkap = data.optString("nama_lengkap", "").trim();
                    tvNama.setText(namaLengkap);
                    // Shows the first character of the trimmed name in upper case, e.g. "budi"
                    // gives "B". An empty name shows "-".
                    tvInisial.setText(!namaLengkap.isEmpty() ? namaLengkap.substring(0, 1).toUpperCase() : "-");

                    // If the key is absent the intent value is kept. Otherwise prosesValidasi
                    // later posts the server's reservation id.
                    reservasiId = data.optString("reservasi_id", reservasiId);
                    noWaCustomer = data.optString("no_hp", "");
                    tvInvoice.setText(data.optString("invoice", ""));
                    tvWa.setText(noWaCustomer);
                    tvPaket.setText(data.optString("nama_paket", ""));
                    tvTanggal.setText(data.optString("booking_tgl", ""));
                    tvJam.setText(data.optString("booking_jam", ""));

                    NumberFormat formatRupiah = NumberFormat.getCurrencyInstance(new Locale("id", "ID"));
                    formatRupiah.setMaximumFractionDigits(0);
                    // Uses Indonesian currency format with no fraction digits. The replace adds a
                    // space after the symbol, so a formatted "Rp150000" style value like
                    // "Rp150.000" becomes "Rp 150.000". A missing or non-numeric "final_harga"
                    // shows zero.
                    tvTotal.setText(formatRupiah.format(data.optDouble("final_harga", 0)).replace("Rp", "Rp "));

                    String buktiBayar = data.optString("transfer_bukti", "").trim();
                    // org.json optString returns the text "null" for a JSON null, so that literal
                    // is treated as no file, along with the empty string.
                    if (!buktiBayar.isEmpty() && !buktiBayar.equalsIgnoreCase("null")) {
                        String imageUrl = ApiConfig.BASE_URL + "uploads/bukti/" + buktiBayar;
                        Glide.with(this).load(imageUrl)
                                .placeholder(android.R.drawable.ic_menu_gallery)
                                .error(android.R.drawable.ic_menu_report_image)
                                .into(imgBuktiBayar);
                        imgBuktiBayar.setOnClickListener(v -> showImageZoom(imageUrl));
                    } else {
                        imgBuktiBayar.setImageResource(android.R.drawable.ic_menu_gallery);
                        // Removes any earlier zoom listener so tapping the placeholder opens
                        // nothing.
                        imgBuktiBayar.setOnClickListener(null);
                    }

                    // Logika Menampilkan Bukti Promo
                    String fotoPromo = data.optString("foto_syarat_promo", "").trim();
                    if (!fotoPromo.isEmpty() && !fotoPromo.equalsIgnoreCase("null")) {
                        layoutBuktiPromo.setVisibility(View.VISIBLE);
                        String imagePromoUrl = ApiConfig.BASE_URL + "uploads/syarat/" + fotoPromo;
                        Glide.with(this).load(imagePromoUrl)
                                .placeholder(android.R.drawable.ic_menu_gallery)
                                .error(android.R.drawable.ic_menu_report_image)
                                .into(imgBuktiPromo);
                        imgBuktiPromo.setOnClickListener(v -> showImageZoom(imagePromoUrl));
                    } else {
                        layoutBuktiPromo.setVisibility(View.GONE);
                    }

                    // The proof filename is passed along so a Pending status without an upload is
                    // shown as unpaid.
                    updateStatusUI(data.optString("validasi_st", ""), buktiBayar);

                } else {
                    Toast.makeText(this, json.optString("pesan", "Data tidak ditemukan"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Gagal memproses data detail: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }, error -> Toast.makeText(this, "Gagal memuat detail dari server", Toast.LENGTH_SHORT).show());

        requestQueue.add(request);
    }

    /**
     * Sends form parameters. A null id is posted as an empty string. The action is "terima" or
     * "tolak", depending on which confirm dialog called it.
     */
    private void prosesValidasi(String action) {
        String url = ApiConfig.BASE_URL + "admin/validasi_pembayaran.php";
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject json = new JSONObject(response);
                if (json.getString("status").equals("sukses")) {
                    Toast.makeText(this, "Status diperbarui", Toast.LENGTH_SHORT).show();
                    // The 1500 ms delay lets the success toast show before the activity closes.
                    new Handler(Looper.getMainLooper()).postDelayed(this::finish, 1500);
                } else {
                    Toast.makeText(this, json.optString("pesan", "Gagal memperbarui status"), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Format respon server tidak valid", Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(this, "Koneksi Bermasalah", Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> p = new HashMap<>();
                p.put("pembayaran_id", pembayaranId != null ? pembayaranId : ""); 
                p.put("reservasi_id", reservasiId != null ? reservasiId : "");
                p.put("action", action);
                return p;
            }
        };
        requestQueue.add(request);
    }

    private void updateStatusUI(String status, String bukti) {
        // Uses the same absent-file test as the load: null, blank or the text "null".
        boolean hasBukti = bukti != null && !bukti.trim().isEmpty() && !bukti.equalsIgnoreCase("null");
        // Only Pending with a proof file shows the action bar. Empty or "null" and Pending without
        // proof both show the grey unpaid state, and Verified shows green. Any other status,
        // whatever its text, falls to the red rejected style.
        if (status == null || status.isEmpty() || status.equalsIgnoreCase("null")) {
            layoutAction.setVisibility(View.GONE);
            updateStatusColors("#F3F4F6", "#E5E7EB", "#4B5563", "Belum Bayar", "Pelanggan belum mengunggah bukti pembayaran.");
        } else if (status.equalsIgnoreCase("Pending")) {
            if (!hasBukti) {
                layoutAction.setVisibility(View.GONE);
                updateStatusColors("#F3F4F6", "#E5E7EB", "#4B5563", "Belum Bayar", "Pelanggan belum mengunggah bukti pembayaran.");
            } else {
                layoutAction.setVisibility(View.VISIBLE);
                updateStatusColors("#FFFBEB", "#FDE68A", "#D97706", "Menunggu Verifikasi", "Pelanggan sudah mengunggah bukti bayar.");
            }
        } else if (status.equalsIgnoreCase("Verified")) {
            layoutAction.setVisibility(View.GONE);
            updateStatusColors("#DCFCE7", "#BBF7D0", "#15803D", "Pembayaran Selesai", "Pembayaran telah Anda verifikasi.");
        } else {
            layoutAction.setVisibility(View.GONE);
            updateStatusColors("#FEE2E2", "#FECACA", "#DC2626", "Dibatalkan / Ditolak", "Transaksi ini telah ditolak.");
        }
    }

    /**
     * Color.parseColor throws on a malformed string, so callers must pass "#RRGGBB" text. Every
     * caller here passes such constants. The stroke width is in pixels.
     */
    private void updateStatusColors(String bg, String stroke, String color, String title, String desc) {
        cardStatus.setCardBackgroundColor(Color.parseColor(bg));
        cardStatus.setStrokeColor(Color.parseColor(stroke));
        cardStatus.setStrokeWidth(3);
        tvStatusTitle.setText(title);
        tvStatusTitle.setTextColor(Color.parseColor(color));
        tvStatusDesc.setText(desc);
        tvStatusDesc.setTextColor(Color.parseColor(color));
        imgStatusIcon.setColorFilter(Color.parseColor(color));
    }

    /**
     * Opens a fullscreen dialog showing the image from the given URL. Tapping the image dismisses
     * it.
     */
    private void showImageZoom(String imageUrl) {
        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_image_zoom);
        ImageView imgFull = dialog.findViewById(R.id.img_full);
        Glide.with(this).load(imageUrl).into(imgFull);
        imgFull.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void hubungiWhatsapp() {
        if (noWaCustomer == null || noWaCustomer.isEmpty()) {
            Toast.makeText(this, "Nomor WhatsApp tidak tersedia", Toast.LENGTH_SHORT).show();
            return;
        }

        // 1. Format Nomor WA (Hapus karakter selain angka dan +, ganti awalan 0, +62 atau 8 menjadi 62)
        String formattedWa = noWaCustomer.replaceAll("[^0-9+]", "");
        if (formattedWa.startsWith("+62")) {
            formattedWa = "62" + formattedWa.substring(3);
        } else if (formattedWa.startsWith("0")) {
            formattedWa = "62" + formattedWa.substring(1);
        } else if (formattedWa.startsWith("8")) {
            formattedWa = "62" + formattedWa; 
        }
        
        // Pastikan tidak ada karakter + lagi jika tersisa
        formattedWa = formattedWa.replace("+", "");

        // 2. Susun Pesan Otomatis menggunakan tvNama
        String namaCustomer = tvNama.getText().toString().trim();
        String invoiceNo = tvInvoice.getText().toString().trim();
        String paket = tvPaket.getText().toString().trim();
        
        String pesan = "Halo " + namaCustomer + ", saya Admin dari Galeri Foto Lestari. " +
                "Ingin mengonfirmasi pesanan Anda dengan invoice " + invoiceNo +
                " (" + paket + ").\n\n";

        try {
            // URLEncoder turns spaces into "+" and the newlines into "%0A", so the message
            // survives as a query parameter.
            String encodedPesan = URLEncoder.encode(pesan, "UTF-8");
            
            // Buka WhatsApp dengan pesan yang sudah disusun
            String waUrl = "https://api.whatsapp.com/send?phone=" + formattedWa + "&text=" + encodedPesan;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(waUrl));
            startActivity(intent);

        } catch (Exception e) {
            // The catch is reached if encoding or the first startActivity throws, for example when
            // no app handles the link. It retries with only the phone number, and shows a toast if
            // that also fails.
            try {
                // Fallback tanpa teks pesan
                String fallbackUrl = "https://api.whatsapp.com/send?phone=" + formattedWa;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
                startActivity(intent);
            } catch (Exception ex) {
                Toast.makeText(this, "Tidak dapat membuka WhatsApp", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
