/*
 * Shows one reservation fetched from the server by the id in the launching intent, and maps its
 * status to a colored status card, countdown timers and two action buttons. Each time the screen
 * resumes, getDetailData fetches the record again, keeps the booking fields in instance fields,
 * fills the fixed text views and passes the status values to setDynamicUI. That method resets the
 * shared buttons and then rewires them for each branch. One countDownTimer field is shared by the
 * payment deadline and link-expiry countdowns. The cancel and reschedule calls re-run
 * getDetailData when they succeed, so the screen redraws from fresh server data.
 */
package com.example.koneksistudio.ui.customer;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.example.koneksistudio.R;
import com.example.koneksistudio.config.ApiConfig;
import com.example.koneksistudio.util.DialogHelper;
import com.example.koneksistudio.util.Toast;
import com.example.koneksistudio.util.VolleySingleton;
import com.example.koneksistudio.worker.GdriveExpiryWorker;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DetailRiwayatActivity extends AppCompatActivity {

    /**
     * View references are null until initViews runs in onCreate; every network callback below
     * writes into them.
     */
    private ImageButton btnBack;
    private TextView tvNoInvoice, tvStatusTitle, tvStatusDesc, tvNamaPaket, tvTanggal, tvJam, tvCatatan, tvMetode, tvDiskon, tvTotal, tvTimerGdrive;
    private ImageView imgStatusIcon;
    private MaterialCardView cardStatus, cardDistribusi;
    private MaterialButton btnBukaLink, btnHubungiAdmin, btnAksiPesanan, btnBatalkanPesanan;

    private final String WA_ADMIN = "6281234567890";
    /**
     * Read once from the RESERVASI_ID extra. It is the request parameter, the invoice text, the
     * cancel and reschedule id, and part of the unique WorkManager name.
     */
    private String reservasiId;

    /**
     * Stays empty until the first successful load, so a tap on Bayar Sekarang before then would
     * forward an empty id.
     */
    private String pembayaranId = "";

    /**
     * Only one timer exists at a time. Each branch that starts a countdown cancels the previous
     * one first, so a refresh never leaves two timers writing to the same views.
     */
    private CountDownTimer countDownTimer;

    // Data pesanan yang diteruskan ke BookingActivity saat reschedule
    private String paketId, paketNm, thumbnailFoto, sewaKostum, kodePromo, catatanTx, promoId;
    /**
     * These values default to 0 when the response lacks the key, and they are forwarded unchanged
     * by openRescheduleActivity.
     */
    private double normalHarga, finalHarga;
    private int durasiMenit, tambahanOrang;

    /**
     * Filled from the response with the fallback text Belum Dipilih; namaMetode is both displayed
     * and forwarded to the booking form.
     */
    private String namaMetode, metodeId;

    /**
     * Cancelling here stops onTick and onFinish from touching views of an activity that has
     * already been destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Only binds views; loading is left to onResume so that returning from payment or booking
     * shows the updated state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_detail_riwayat);

        reservasiId = getIntent().getStringExtra("RESERVASI_ID");

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first, so one request is made per return to the
        // screen.
        getDetailData();
    }

    /**
     * Sets a default WhatsApp listener on btnHubungiAdmin; setDynamicUI later replaces it in
     * branches where the button becomes a cancel button.
     */
    private void initViews() {
        btnBack = findViewById(R.id.btn_back_detail);
        tvNoInvoice = findViewById(R.id.tv_detail_no_invoice);
        tvStatusTitle = findViewById(R.id.tv_detail_status_title);
        tvStatusDesc = findViewById(R.id.tv_detail_status_desc);
        tvNamaPaket = findViewById(R.id.tv_detail_nama_paket);
        tvTanggal = findViewById(R.id.tv_detail_tanggal);
        tvJam = findViewById(R.id.tv_detail_jam);
        tvCatatan = findViewById(R.id.tv_detail_catatan);
        tvMetode = findViewById(R.id.tv_detail_metode);
        tvDiskon = findViewById(R.id.tv_detail_diskon);
        tvTotal = findViewById(R.id.tv_detail_total);
        tvTimerGdrive = findViewById(R.id.tv_timer_gdrive);

        imgStatusIcon = findViewById(R.id.img_detail_status_icon);
        cardStatus = findViewById(R.id.card_detail_status);
        cardDistribusi = findViewById(R.id.card_detail_distribusi);
        btnBukaLink = findViewById(R.id.btn_buka_link_foto);
        btnHubungiAdmin = findViewById(R.id.btn_hubungi_admin);
        btnAksiPesanan = findViewById(R.id.btn_aksi_pesanan);
        btnBatalkanPesanan = findViewById(R.id.btn_batalkan_pesanan);

        btnBack.setOnClickListener(v -> finish());
        btnHubungiAdmin.setOnClickListener(v -> openWhatsAppAdmin());
    }

    /**
     * Sends a POST with the form field reservasi_id. A JSON reply whose status is sukses is
     * applied to the screen; any other status shows the server's pesan, and a parse failure or
     * network error shows a toast. Volley delivers the callbacks on the main thread, so the views
     * can be updated directly.
     */
    private void getDetailData() {
        String url = ApiConfig.BASE_URL + "riwayat/get_detail_riwayat.php";
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject json = new JSONObject(response);
                if (json.getString("status").equals("sukses")) {
                    // Only the first element of the data array is used; an empty array throws here
                    // and ends in the format-error toast below.
                    JSONObject data = json.getJSONArray("data").getJSONObject(0);

                    // Mapping Variabel Global untuk Lempar Data ke BookingActivity
                    paketId = data.optString("paket_id", "");
                    // The fallbacks apply only when a key is missing. A JSON null comes back from
                    // optString as the text null, which is why later checks compare against that
                    // string.
                    paketNm = data.optString("paket_nm", "Paket Tidak Diketahui");
                    normalHarga = data.optDouble("normal_harga", 0);
                    durasiMenit = data.optInt("durasi_menit", 0);
                    thumbnailFoto = data.optString("thumbnail_foto", "");
                    tambahanOrang = data.optInt("tambahan_orang", 0);
                    sewaKostum = data.optString("sewa_kostum", "Tidak Sewa");
                    kodePromo = data.optString("kode_promo", "");
                    catatanTx = data.optString("catatan_tx", "");
                    finalHarga = data.optDouble("final_harga", 0);

                    namaMetode = data.optString("nama_metode", "Belum Dipilih");
                    metodeId = data.optString("metode_id", "");
                    promoId = data.optString("promo_id", "");
                    pembayaranId = data.optString("pembayaran_id", "");

                    // Set UI
                    tvNoInvoice.setText(reservasiId);
                    tvNamaPaket.setText(paketNm);
                    tvTanggal.setText(data.optString("booking_tgl", "-"));
                    tvJam.setText(data.optString("booking_jam", "-") + " WIB");
                    // The note shows as a dash when it is empty or holds the text null.
                    tvCatatan.setText(!catatanTx.isEmpty() && !catatanTx.equals("null") ? catatanTx : "-");
                    tvMetode.setText(namaMetode);

                    double nominalDiskon = data.optDouble("diskon_nominal", 0);
                    // With the Indonesian locale, the formatted amount uses dots between thousands
                    // and ends in ,00. For example, 150000 formats with a ,00 suffix that the
                    // replace removes. Only an exact ,00 is removed, so a value with other
                    // decimals keeps them.
                    Locale localeID = new Locale("id", "ID");

                    tvTotal.setText(NumberFormat.getCurrencyInstance(localeID).format(finalHarga).replace(",00", ""));

                    if (nominalDiskon > 0) {
                        tvDiskon.setText("- " + NumberFormat.getCurrencyInstance(localeID).format(nominalDiskon).replace(",00", ""));
                    } else {
                        // Used for both a zero discount and a missing one, because optDouble falls
                        // back to 0.
                        tvDiskon.setText("- Rp 0");
                    }

                    String status = data.optString("reservasi_st", "Pending");
                    String gdrive = data.optString("gdrive_link", "");
                    String bukti = data.optString("transfer_bukti", "");
                    String uploadTgl = data.optString("upload_tgl", "");

                    int rescheduleCount = data.optInt("reschedule_count", 0);
                    String bTgl = data.optString("booking_tgl", "");
                    String bJam = data.optString("booking_jam", "");
                    // Seconds left to pay. A missing value defaults to 0, which makes an unpaid
                    // pending order show as expired straight away.
                    long sisaDetik = data.optLong("sisa_detik", 0);

                    setDynamicUI(status, gdrive, bukti, uploadTgl, rescheduleCount, bTgl, bJam, sisaDetik);

                } else {
                    // optString returns an empty string when pesan is absent, so the toast may be
                    // blank.
                    Toast.makeText(this, json.optString("pesan"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(this, "Terjadi kesalahan format data.", Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(this, "Koneksi Gagal", Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // reservasiId comes straight from the intent extra and is sent as the only form
                // field.
                params.put("reservasi_id", reservasiId);
                return params;
            }
        };

        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Called after every successful load. Because the same views persist across refreshes, it
     * first restores a baseline, and each status branch then overrides only what it needs. The
     * branch order matters: Pending first, then the accepted statuses, and anything else falls to
     * the red branch.
     */
    private void setDynamicUI(String status, String gdriveLink, String bukti, String uploadTgl, int rescheduleCount, String bTgl, String bJam, long sisaDetik) {
        // The distribution card is hidden unless the branch with a photo link shows it again.
        cardDistribusi.setVisibility(View.GONE);
        // Hitung mundur dari tampilan sebelumnya (mis. sebelum dibatalkan) tidak boleh menimpa status baru.
        if (countDownTimer != null) countDownTimer.cancel();

        // Restores the bottom bar, button states and the blue admin colors, which earlier branches
        // may have hidden, disabled or turned red.
        findViewById(R.id.layout_bottom_action).setVisibility(View.VISIBLE);
        btnAksiPesanan.setEnabled(true);
        btnAksiPesanan.setVisibility(View.VISIBLE);
        btnHubungiAdmin.setVisibility(View.VISIBLE);
        btnHubungiAdmin.setEnabled(true);

        btnHubungiAdmin.setTextColor(Color.parseColor("#1565C0"));
        btnHubungiAdmin.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#1565C0")));

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date dDetail = sdf.parse(bTgl + " " + bJam);
            long diffJam = (dDetail.getTime() - new Date().getTime()) / (1000 * 60 * 60);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // KONDISI STATUS: PENDING
        boolean sudahBayar = !bukti.isEmpty() && !bukti.equals("null");
        // sudahBayar is true when transfer_bukti is non-empty and not the text null. For a Pending
        // order it chooses between the payment countdown and the verification wait.
        if (status.equalsIgnoreCase("Pending")) {
            tvStatusTitle.setTextColor(Color.parseColor("#D97706"));
            tvStatusDesc.setTextColor(Color.parseColor("#B45309"));
            cardStatus.setCardBackgroundColor(Color.parseColor("#FEF3C7"));
            cardStatus.setStrokeColor(Color.parseColor("#FDE68A"));
            imgStatusIcon.setColorFilter(Color.parseColor("#D97706"));

            // CABANG A & B: Jika belum upload bukti (Masih Pending murni)
            if (!sudahBayar) {
                // PAKSA tombol TENGAH menjadi warning merah
                btnHubungiAdmin.setText("Batalkan");
                btnHubungiAdmin.setTextColor(Color.parseColor("#EF4444"));
                btnHubungiAdmin.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#EF4444")));
                // false selects the before-payment warning text in cancelBooking.
                btnHubungiAdmin.setOnClickListener(v -> cancelBooking(false));

                // PAKSA tombol KANAN sebagai Bayar
                btnAksiPesanan.setText("Bayar Sekarang");
                btnAksiPesanan.setEnabled(true);
                btnAksiPesanan.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#1565C0")));
                // Opens the payment screen with the payment id stored by the last load.
                btnAksiPesanan.setOnClickListener(v -> {
                    Intent intent = new Intent(this, PembayaranActivity.class);
                    intent.putExtra("EXTRA_PEMBAYARAN_ID", pembayaranId);
                    startActivity(intent);
                });

                // A positive server value starts a live countdown; zero or less goes straight to
                // the expired layout.
                if (sisaDetik > 0) {
                    tvStatusTitle.setText("Menunggu Pembayaran");

                    // A refresh in onResume reaches this point again, so the old timer must be
                    // stopped before the new one is created.
                    if (countDownTimer != null) countDownTimer.cancel();
                    // Server seconds are turned into milliseconds, with one tick per second; for
                    // example, 300 seconds gives a 300000 ms countdown.
                    countDownTimer = new CountDownTimer(sisaDetik * 1000, 1000) {
                        public void onTick(long millisUntilFinished) {
                            // Example: 125000 ms left gives 125 s, so mins is 2, secs is 5, and
                            // the text reads 02:05.
                            long mins = (millisUntilFinished / 1000) / 60; // Hitung menit
                            long secs = (millisUntilFinished / 1000) % 60; // Hitung detik
                            tvStatusDesc.setText("Silakan selesaikan pembayaran dalam " + String.format(Locale.getDefault(), "%02d:%02d", mins, secs) + " agar jadwalmu terkunci.");
                        }
                        // When the countdown ends, the layout is redrawn locally as expired
                        // without a new request; the next onResume fetch shows whatever the server
                        // then reports.
                        public void onFinish() {
                            setExpiredUI(); // Fungsi mengatur tampilan layar jika habis waktu
                        }
                    }.start();

                } else {
                    setExpiredUI();
                }
            }
            // CABANG C: Sudah Upload Bukti (Menunggu ACC Admin)
            else {
                tvStatusTitle.setText("Menunggu ACC Admin (Belum di ACC)");
                tvStatusDesc.setText("Bukti pembayaran sedang diverifikasi oleh admin. Harap tunggu.");

                btnHubungiAdmin.setText("Batalkan");
                btnHubungiAdmin.setTextColor(Color.parseColor("#EF4444"));
                btnHubungiAdmin.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#EF4444")));
                // true selects the no-refund warning, because proof of payment has already been
                // uploaded.
                btnHubungiAdmin.setOnClickListener(v -> cancelBooking(true));

                // Tombol KANAN Reschedule (Biru)
                if (rescheduleCount < 1) {
                    // A count below 1 allows exactly one reschedule; once the server reports 1 or
                    // more, the button is disabled and grey.
                    btnAksiPesanan.setText("Reschedule");
                    btnAksiPesanan.setEnabled(true);
                    btnAksiPesanan.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#1565C0")));
                    // Opens the booking form in reschedule mode, carrying the current date and
                    // time.
                    btnAksiPesanan.setOnClickListener(v -> openRescheduleActivity(bTgl, bJam));
                } else {
                    btnAksiPesanan.setText("Sudah Reschedule");
                    btnAksiPesanan.setEnabled(false);
                    btnAksiPesanan.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#94A3B8")));
                }
            }
        }

        // KONDISI STATUS: PROSES, VERIFIED & SELESAI
        else if (status.equalsIgnoreCase("Selesai") || status.equalsIgnoreCase("Selesai Sempurna") || status.equalsIgnoreCase("Verified") || status.equalsIgnoreCase("Proses")) {
            // Warna Area Status: HIJAU (Karena sudah ACC Admin)
            tvStatusTitle.setTextColor(Color.parseColor("#15803D"));
            // The green styling is shared by all four accepted statuses; the status text is
            // matched without regard to case.
            tvStatusDesc.setTextColor(Color.parseColor("#166534"));
            cardStatus.setCardBackgroundColor(Color.parseColor("#DCFCE7"));
            cardStatus.setStrokeColor(Color.parseColor("#BBF7D0"));
            imgStatusIcon.setColorFilter(Color.parseColor("#15803D"));

            // TAMPILKAN CARD DISTRIBUSI JIKA LINK G-DRIVE SUDAH ADA
            if (gdriveLink != null && !gdriveLink.isEmpty() && !gdriveLink.equals("null")) {
                // SUDAH ADA LINK G-DRIVE
                tvStatusTitle.setText("Foto Selesai (Sudah di ACC)");
                // This branch is taken only when gdrive_link is non-empty and not the text null.
                tvStatusDesc.setText("Yey! Hasil fotomu sudah siap diunduh.");

                // Munculkan Card Distribusi
                cardDistribusi.setVisibility(View.VISIBLE);
                btnBukaLink.setText("Unduh Hasil Foto");
                // The link is captured when the branch runs, so each refresh installs a listener
                // holding the latest value.
                btnBukaLink.setOnClickListener(v -> {
                    // Logika Anti-Crash membuka Link
                    String finalLink = gdriveLink;
                    if (!finalLink.startsWith("http://") && !finalLink.startsWith("https://")) {
                        finalLink = "https://" + finalLink;
                    }
                    // startActivity throws if no installed app can open the URI; the catch turns
                    // that into a toast instead of a crash.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalLink));
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(this, "Gagal membuka link!", Toast.LENGTH_SHORT).show();
                    }
                });

// =======================================================
// LOGIKA COUNTDOWN 7 HARI UNTUK LINK G-DRIVE
// =======================================================
                if (uploadTgl != null && !uploadTgl.isEmpty() && !uploadTgl.equals("null")) {
                    // upload_tgl must match yyyy-MM-dd HH:mm:ss. Any other format throws and lands
                    // in the catch, which shows a fixed seven-day text.
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        Date dateUpload = sdf.parse(uploadTgl);

                        long durasiAktif = DateUtils.WEEK_IN_MILLIS; // 7 hari
                        long durasiPengingat = DateUtils.DAY_IN_MILLIS; // Pengingat H-1 sebelum kedaluwarsa

                        // Example: an upload two days ago gives about five days until expiry, and
                        // the reminder delay computed below becomes about four days.
                        long waktuKedaluwarsa = dateUpload.getTime() + durasiAktif;
                        long now = new Date().getTime();
                        long diff = waktuKedaluwarsa - now;

                        // Only a link that has not expired gets a live countdown, a reminder and a
                        // visible button.
                        if (diff > 0) {
                            btnBukaLink.setVisibility(View.VISIBLE);

                            // This reuses the same timer field as the payment countdown, so only
                            // one of the two can run.
                            if (countDownTimer != null) countDownTimer.cancel();
                            countDownTimer = new CountDownTimer(diff, 1000) {
                                public void onTick(long millisUntilFinished) {
                                    // Each unit takes the remainder of the next larger unit; for
                                    // example, 90061000 ms shows as 01 day 01 hour 01 minute 01
                                    // second.
                                    long d = TimeUnit.MILLISECONDS.toDays(millisUntilFinished);
                                    long h = TimeUnit.MILLISECONDS.toHours(millisUntilFinished) % 24;
                                    long m = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60;
                                    long s = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60;

                                    tvTimerGdrive.setText(String.format(Locale.getDefault(), "Kedaluwarsa dalam: %02d Hari %02d Jam %02d Menit %02d Detik", d, h, m, s));
                                }
                                public void onFinish() {
                                    tvTimerGdrive.setText("Link sudah kedaluwarsa");
                                    btnBukaLink.setVisibility(View.GONE);
                                }
                            }.start();

                            // ==========================================
                            // JADWALKAN NOTIFIKASI PENGINGAT VIA WORKER
                            // ==========================================
                            long delayNotifikasi = diff - durasiPengingat;

                            // The reminder is due one day before expiry, so when less than a day
                            // remains no reminder is scheduled.
                            if (delayNotifikasi > 0) {
                                // The worker receives the reservation id under the INVOICE_NO key.
                                Data inputData = new Data.Builder()
                                        .putString("INVOICE_NO", reservasiId)
                                        .build();

                                OneTimeWorkRequest expiryRequest = new OneTimeWorkRequest.Builder(GdriveExpiryWorker.class)
                                        .setInitialDelay(delayNotifikasi, TimeUnit.MILLISECONDS)
                                        .setInputData(inputData)
                                        .build();

                                // A unique name per reservation with REPLACE means each refresh
                                // swaps in a request with a newly computed delay instead of adding
                                // duplicates.
                                WorkManager.getInstance(getApplicationContext())
                                        .enqueueUniqueWork(
                                                "gdrive_expiry_" + reservasiId,
                                                ExistingWorkPolicy.REPLACE,
                                                expiryRequest
                                        );
                            }
                            // ==========================================
                            // LOGIKA MINTA IZIN NOTIFIKASI
                            // ==========================================
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                                // On Android 13 and later, notifications need a runtime
                                // permission, so it is requested here with request code 101
                                // whenever this branch runs and the permission is not yet granted.
                                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 101);
                                }
                            }

                        } else {
                            // The link is past its seven days, so the download button is hidden
                            // and no timer or reminder is set.
                            tvTimerGdrive.setText("Link sudah kedaluwarsa");
                            btnBukaLink.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        // When the upload date cannot be parsed, the button stays usable and a
                        // fixed text is shown, with no timer or reminder.
                        tvTimerGdrive.setText("Kedaluwarsa dalam: 7 Hari");
                        btnBukaLink.setVisibility(View.VISIBLE);
                    }
                } else {
                    // An empty or null upload date is handled the same way as an unparsable one.
                    tvTimerGdrive.setText("Kedaluwarsa dalam: 7 Hari");
                    btnBukaLink.setVisibility(View.VISIBLE);
                }

                // TOMBOL TENGAH (Hubungi Admin) & KANAN (Selesai)
                btnHubungiAdmin.setText("Hubungi Admin");
                // Replaces any cancel listener that a previous pass may have installed on this
                // button.
                btnHubungiAdmin.setOnClickListener(v -> openWhatsAppAdmin());

                btnAksiPesanan.setText("Selesai");
                // The Selesai button is only a disabled marker; it has no listener in this branch.
                btnAksiPesanan.setEnabled(false); // Mati
                btnAksiPesanan.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#94A3B8"))); // Warna Mati Abu-abu

            }
            // SUDAH DI ACC ADMIN TAPI LINK GDRIVE KOSONG
            else {
                tvStatusTitle.setText("Pesanan Sudah di ACC");
                tvStatusDesc.setText("Pembayaran diverifikasi. Saat ini sedang Antre Foto.");

                btnHubungiAdmin.setText("Batalkan");
                btnHubungiAdmin.setEnabled(true);
                btnHubungiAdmin.setTextColor(Color.parseColor("#EF4444"));
                btnHubungiAdmin.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#EF4444")));
                // An accepted order that is still waiting for photos can be cancelled with the
                // no-refund warning.
                btnHubungiAdmin.setOnClickListener(v -> cancelBooking(true));

                // This uses the same single-reschedule rule as the Pending branch when proof has
                // been uploaded.
                if (rescheduleCount < 1) {
                    btnAksiPesanan.setText("Reschedule");
                    btnAksiPesanan.setEnabled(true);
                    btnAksiPesanan.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#1565C0")));
                    btnAksiPesanan.setOnClickListener(v -> openRescheduleActivity(bTgl, bJam));
                } else {
                    btnAksiPesanan.setText("Sudah Reschedule");
                    btnAksiPesanan.setEnabled(false);
                    btnAksiPesanan.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#94A3B8")));
                }
            }
        }


        // KONDISI STATUS: BATAL
        else {
            // Every status not matched above falls here, not only cancelled ones, and gets the red
            // styling.
            tvStatusTitle.setTextColor(Color.parseColor("#B91C1C"));
            tvStatusDesc.setTextColor(Color.parseColor("#991B1B"));
            cardStatus.setCardBackgroundColor(Color.parseColor("#FEE2E2"));
            cardStatus.setStrokeColor(Color.parseColor("#FECACA"));
            imgStatusIcon.setColorFilter(Color.parseColor("#B91C1C"));

            // Dibatalkan is treated as a rejected payment proof, and the buttons offer contact
            // with the admin and a new booking.
            if (status.equalsIgnoreCase("Dibatalkan")) {
                // Kasus: Admin Reject Bukti
                tvStatusTitle.setText("Pembayaran Ditolak Admin");
                tvStatusDesc.setText("Bukti pembayaran Anda ditolak karena tidak memenuhi syarat atau nominal tidak sesuai. Silakan hubungi admin jika ada yang ingin ditanyakan.");

                findViewById(R.id.layout_bottom_action).setVisibility(View.VISIBLE);

                btnHubungiAdmin.setVisibility(View.VISIBLE);
                btnHubungiAdmin.setText("Hubungi Admin");
                btnHubungiAdmin.setTextColor(Color.parseColor("#1565C0")); // Warna Hubungi Admin (Biru)
                btnHubungiAdmin.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#1565C0")));
                btnHubungiAdmin.setOnClickListener(v -> openWhatsAppAdmin());

                btnAksiPesanan.setVisibility(View.VISIBLE);
                btnAksiPesanan.setEnabled(true); // Tombol AKTIF
                btnAksiPesanan.setText("Booking Ulang");
                btnAksiPesanan.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#1565C0")));
                btnAksiPesanan.setOnClickListener(v -> {
                    // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivityCustomer on the
                    // back stack and removes the activities above it. NAVIGATE_TO tells it to open
                    // the package list, and finish closes this screen.
                    Intent intent = new Intent(this, MainActivityCustomer.class);
                    intent.putExtra("NAVIGATE_TO", "PAKET");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                });
            } else {
                // Kasus: Batal lainnya (sudah atau belum bayar)
                if (sudahBayar) {
                    // A paid order that was cancelled for any other reason offers only the admin
                    // contact; the right-hand action is hidden.
                    tvStatusTitle.setText("Pesanan Hangus (No Refund)");
                    tvStatusDesc.setText("Jadwal dibatalkan. Uang pembayaran Anda hangus sesuai kebijakan.");

                    findViewById(R.id.layout_bottom_action).setVisibility(View.VISIBLE);

                    btnHubungiAdmin.setVisibility(View.VISIBLE);
                    btnHubungiAdmin.setText("Hubungi Admin");
                    btnHubungiAdmin.setTextColor(Color.parseColor("#1565C0"));
                    btnHubungiAdmin.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#1565C0")));
                    btnHubungiAdmin.setOnClickListener(v -> openWhatsAppAdmin());

                    // Sembunyikan tombol kanan (Aksi Pesanan)
                    btnAksiPesanan.setVisibility(View.GONE);
                } else {
                    // An unpaid cancelled order shows the same layout that setExpiredUI produces
                    // after the countdown.
                    tvStatusTitle.setText("Batas Waktu Pembayaran Habis");
                    tvStatusDesc.setText("Waktu pembayaran telah habis. Jadwal telah dibatalkan.");

                    findViewById(R.id.layout_bottom_action).setVisibility(View.VISIBLE);

                    btnHubungiAdmin.setVisibility(View.GONE);

                    btnAksiPesanan.setVisibility(View.VISIBLE);
                    btnAksiPesanan.setEnabled(true);
                    btnAksiPesanan.setText("Booking Ulang");
                    btnAksiPesanan.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#1565C0")));
                    btnAksiPesanan.setOnClickListener(v -> {
                        Intent intent = new Intent(this, MainActivityCustomer.class);
                        intent.putExtra("NAVIGATE_TO", "PAKET");
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        finish();
                    });
                }
            }
        }
    }
    /**
     * Called when the payment timer finishes or when no seconds remain. It leaves the bottom bar
     * visible as the baseline set it, and swaps the right button to Booking Ulang.
     */
    private void setExpiredUI() {
        tvStatusTitle.setText("Batas Waktu Pembayaran Habis");
        tvStatusDesc.setText("Waktu pembayaran telah habis. Jadwal telah dibatalkan.");
        tvStatusTitle.setTextColor(Color.parseColor("#B91C1C"));
        tvStatusDesc.setTextColor(Color.parseColor("#991B1B"));
        cardStatus.setCardBackgroundColor(Color.parseColor("#FEE2E2"));
        cardStatus.setStrokeColor(Color.parseColor("#FECACA"));
        imgStatusIcon.setColorFilter(Color.parseColor("#B91C1C"));

        btnHubungiAdmin.setVisibility(View.GONE);
        btnAksiPesanan.setVisibility(View.VISIBLE);
        btnAksiPesanan.setEnabled(true);
        btnAksiPesanan.setText("Booking Ulang");
        btnAksiPesanan.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#1565C0")));

        btnAksiPesanan.setOnClickListener(v -> {
            Intent intent = new Intent(this, MainActivityCustomer.class);
            intent.putExtra("NAVIGATE_TO", "PAKET");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        });
    }

    /**
     * The two dialogs differ only in warning text and button labels; both run executeCancel when
     * confirmed.
     */
    private void cancelBooking(boolean isAfterPayment) {
        String pesanWarning = isAfterPayment
                ? "Apakah Anda yakin ingin membatalkan pesanan? Sesuai kebijakan studio, uang yang sudah dibayar tidak dapat dikembalikan (No Refund)."
                : "Apakah Anda yakin ingin membatalkan pesanan ini? Jadwal sesi foto yang telah Anda pilih akan dilepas dan dapat dipesan oleh orang lain.";

        if (isAfterPayment) {
            // Tampilan Setelah Bayar
            DialogHelper.show(this, "Batalkan Pesanan", pesanWarning,
                    android.R.drawable.ic_dialog_alert, "#EF4444", "Iya, Setuju", "Batalkan", this::executeCancel);
        } else {
            // Tampilan Sebelum Bayar
            DialogHelper.show(this, "Batalkan Pesanan", pesanWarning,
                    android.R.drawable.ic_dialog_alert, "#EF4444", "Ya, Batalkan", "Batal", this::executeCancel);
        }
    }

    /**
     * The cancel counts as done only with an HTTP success, a non-null body and status sukses; it
     * then reloads the detail so the screen shows the new status.
     */
    private void executeCancel() {
        ApiConfig.getApiService().batalkanReservasi(reservasiId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        // A Retrofit ResponseBody can be read only once, so it is turned into a
                        // string a single time here.
                        JSONObject json = new JSONObject(response.body().string());
                        if (json.getString("status").equals("sukses")) {
                            Toast.makeText(DetailRiwayatActivity.this, "Pesanan berhasil dibatalkan!", Toast.LENGTH_SHORT).show();
                            getDetailData();
                        } else {
                            Toast.makeText(DetailRiwayatActivity.this, json.getString("pesan"), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(DetailRiwayatActivity.this, "Gagal membatalkan pesanan.", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(DetailRiwayatActivity.this, "Terjadi kesalahan respon server.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The message includes the Throwable text, which can be null and then appears as
                // the word null.
                Toast.makeText(DetailRiwayatActivity.this, "Koneksi gagal: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    // --- LOGIKA RESCHEDULE ---
    private void showReschedulePicker(String currentTgl) {
        // Opens the picker on the current booking date; if that date cannot be parsed as
        // yyyy-MM-dd, the picker starts on today.
        Calendar calendar = Calendar.getInstance();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date d = sdf.parse(currentTgl);
            if (d != null) calendar.setTime(d);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // MIN DATE H+1 (Besok / 24 Jam dari sekarang)
        long minDate = System.currentTimeMillis() + (24 * 60 * 60 * 1000);

        // DatePicker months start at zero, so 1 is added; for example, year 2025, month 2, day 5
        // becomes 2025-03-05.
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
            String selectedDate = String.format(Locale.US, "%d-%02d-%02d", year, month + 1, dayOfMonth);
            showTimePicker(selectedDate);
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // The minimum is 24 hours from now; 86400000 fits in an int, so the int multiplication
        // does not overflow.
        datePickerDialog.getDatePicker().setMinDate(minDate);
        datePickerDialog.show();
    }

    private void showTimePicker(String selectedDate) {
        // The dialog opens at 10:00 in 24-hour mode, and seconds are fixed at 00 to match the
        // HH:mm:ss form of booking times.
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, (view, hour, minute) -> {
            String selectedTime = String.format(Locale.US, "%02d:%02d:00", hour, minute);
            confirmAndExecuteReschedule(selectedDate, selectedTime);
        }, 10, 0, true);
        timePickerDialog.show();
    }

    private void confirmAndExecuteReschedule(String selectedDate, String selectedTime) {
        // The reschedule request is sent only when the user confirms this dialog.
        DialogHelper.show(this, "Konfirmasi Reschedule",
                "Apakah Anda yakin ingin memindahkan jadwal pemotretan ke tanggal " + selectedDate + " pukul " + selectedTime + "?",
                android.R.drawable.ic_dialog_info, "#1565C0", "Ya, Pindahkan", () -> executeReschedule(selectedDate, selectedTime));
    }

    /**
     * Follows the same reply handling as executeCancel and reloads the detail when the server
     * reports sukses.
     */
    private void executeReschedule(String tgl, String jam) {
        ApiConfig.getApiService().rescheduleReservasi(reservasiId, tgl, jam).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        JSONObject json = new JSONObject(response.body().string());
                        if (json.getString("status").equals("sukses")) {
                            Toast.makeText(DetailRiwayatActivity.this, "Jadwal berhasil dipindahkan!", Toast.LENGTH_SHORT).show();
                            getDetailData();
                        } else {
                            Toast.makeText(DetailRiwayatActivity.this, json.getString("pesan"), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(DetailRiwayatActivity.this, "Gagal mereschedule pesanan.", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(DetailRiwayatActivity.this, "Terjadi kesalahan respon server.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(DetailRiwayatActivity.this, "Koneksi gagal: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    // --- FUNGSI WHATSAPP DENGAN FOKUS INVOICE ---
    private void openWhatsAppAdmin() {
        SharedPreferences sp = getSharedPreferences("KoneksiSession", MODE_PRIVATE);
        // The customer name comes from the KoneksiSession preferences and falls back to Pelanggan
        // when it is not stored.
        String nama = sp.getString("lengkap_nm", "Pelanggan");

        // The invoice, date and time are read from the text views, so they reflect the last
        // successful load.
        String invoiceNo = tvNoInvoice.getText().toString();

        String nomorAdmin = "+6281234567890";

        // Pesan menggunakan nomor invoice asli untuk referensi cepat
        String textAwal = "Halo Admin Koneksi Studio, saya " + nama + " ingin bertanya terkait pesanan dengan nomor invoice " + invoiceNo + " (" + paketNm + " pada tanggal " + tvTanggal.getText().toString() + " jam " + tvJam.getText().toString() + ").\n\n";

        String textFinal;
        try {
            // URLEncoder turns spaces into plus signs and the trailing blank lines into %0A, so
            // the text can sit in a query parameter.
            textFinal = URLEncoder.encode(textAwal, "UTF-8");
        } catch (Exception e) {
            // The fallback is already percent-encoded and carries only the invoice number.
            textFinal = "Halo%20Admin%20Koneksi%20Studio,%20saya%20mau%20bertanya%20terkait%20pesanan%20" + invoiceNo;
        }

        // The plus sign is removed because the chat URL expects the number as digits only.
        String url = "https://wa.me/" + nomorAdmin.replace("+", "") + "?text=" + textFinal;
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    // Buka BookingActivity dalam mode Reschedule
    private void openRescheduleActivity(String bTgl, String bJam) {
        // Opens the booking form in reschedule mode, prefilled with the values saved by the last
        // successful load.
        Intent intent = new Intent(this, BookingActivity.class);

        // Tandai mode Reschedule
        intent.putExtra("EXTRA_IS_RESCHEDULE", true);
        intent.putExtra("EXTRA_RESERVASI_ID", reservasiId);

        // Pump data ke form booking
        intent.putExtra("EXTRA_PAKET_ID", paketId);
        intent.putExtra("EXTRA_PAKET_NAMA", paketNm);
        intent.putExtra("EXTRA_HARGA", normalHarga);
        intent.putExtra("EXTRA_DURASI", durasiMenit);

        String formattedImageUrl = "";
        if (thumbnailFoto != null && !thumbnailFoto.isEmpty() && !thumbnailFoto.equals("null")) {
            // Names starting with koneksi are treated as bundled drawables, and http values are
            // kept as they are. Any other name is joined to the server uploads folder; for
            // example, foto.jpg becomes that folder path followed by foto.jpg.
            if (thumbnailFoto.startsWith("koneksi")) {
                formattedImageUrl = "android.resource://" + getPackageName() + "/drawable/" + thumbnailFoto;
            } else {
                formattedImageUrl = thumbnailFoto.startsWith("http") ? thumbnailFoto : ApiConfig.BASE_URL + "uploads/" + thumbnailFoto;
            }
        }
        // An empty or null thumbnail, or the text null, forwards an empty string.
        intent.putExtra("EXTRA_IMAGE_URL", formattedImageUrl);

        // Lempar Tgl & Jam Lama
        intent.putExtra("EXTRA_TANGGAL", bTgl);
        // The old date and time are forwarded so the form can show the current slot.
        intent.putExtra("EXTRA_JAM", bJam);

        // Lempar Opsi Tambahan Lama
        intent.putExtra("EXTRA_TAMBAHAN_ORANG", tambahanOrang);
        intent.putExtra("EXTRA_SEWA_KOSTUM", sewaKostum);
        intent.putExtra("EXTRA_KODE_PROMO", kodePromo);
        intent.putExtra("EXTRA_FINAL_HARGA", finalHarga);
        intent.putExtra("EXTRA_CATATAN", catatanTx);

        // Only the method name is forwarded; metodeId and promoId are loaded but not placed in
        // this intent.
        intent.putExtra("EXTRA_METODE_NAMA", namaMetode);

        startActivity(intent);
    }
}
