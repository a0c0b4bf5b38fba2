/*
 * Lets a customer set up a studio booking for one package and submit it, or move an existing
 * reservation to a new date and time. The booking covers a date, a half-hour slot, extra people,
 * costume rental, a promo code and a payment method. onCreate reads the package extras and binds
 * the views, then starts two background loads: closed dates, which feed the date picker's
 * validator, and active payment methods, which fill the dropdown. Booked times are fetched only
 * when the time button is pressed, after a date is set. Changes to people, costume or promo all go
 * through hitungHargaDinamis, which keeps currentHarga and the total label in step, and the submit
 * path sends that same value. When launched for a reschedule, the price and every input except
 * date, time and notes are locked to the values passed in the intent.
 */
package com.example.koneksistudio.ui.customer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.example.koneksistudio.R;
import com.example.koneksistudio.config.ApiConfig;
import com.example.koneksistudio.model.MetodeModel;
import com.example.koneksistudio.util.DialogHelper;
import com.example.koneksistudio.util.Toast;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BookingActivity extends AppCompatActivity {

    private TextView tvJam, tvTotal, tvTanggal, tvNamaPaket, tvDurasi;
    private LinearLayout layoutUploadSyarat;
    private MaterialCardView btnUploadSyarat;
    private ImageView imgPreviewSyarat;
    private EditText etCatatan, etKodePromo;
    private AutoCompleteTextView dropdownMetode, dropdownTambahanOrang;
    private RadioGroup rgKostum;
    private MaterialButton btnTerapkanPromo, btnBuatPesanan;

    /**
     * Set from the promo response's wajib_upload flag. While it is true, prosesSimpanBooking
     * refuses to submit until selectedImageUri holds a picked image, and then sends that image as
     * the foto_syarat part.
     */
    private boolean isWajibUpload = false;
    /**
     * Content URI returned by the image picker. It is cleared when a promo without the upload
     * requirement is accepted or when a code is rejected.
     */
    private Uri selectedImageUri = null;
    /**
     * maksPotonganPromo caps a percentage discount, and 0 means no cap. baseHarga is the package
     * price from the launching intent and the starting point of every price calculation.
     */
    private double maksPotonganPromo = 0, baseHarga;
    /**
     * Value shown in the total label and sent as the final price. In reschedule mode it is the old
     * order's price from the intent and is never recomputed.
     */
    private double currentHarga;
    private View layoutPlaceholderUpload;
    private TextView tvInstruksiSyaratPromo;
    /**
     * selectedDate is held as yyyy-MM-dd and selectedTime as HH:mm:ss. An empty string means not
     * chosen yet, which the submit and time-button checks rely on.
     */
    private String selectedDate = "", selectedTime = "", paketId = "";
    /**
     * selectedPromoId stays null until the server accepts a code, and hitungHargaDinamis applies a
     * discount only while it is non-null.
     */
    private String selectedMetodeId = "", selectedPromoId = null;
    /**
     * Extra people beyond the package, from 0 to 40, each adding 19000 to the price.
     */
    private int selectedTambahanOrang = 0;
    /**
     * One of 0, 10000, 20000 or 25000, always set together with selectedNamaKostum, which is the
     * text sent to the server.
     */
    private int selectedHargaKostum = 0;
    private String selectedNamaKostum = "Tidak Sewa";
    /**
     * A percentage when isPromoPersen is true; otherwise a fixed rupiah amount subtracted as it
     * is.
     */
    private double potonganPromoNominal = 0;
    private boolean isPromoPersen = false;

    /**
     * UTC-midnight millis of closed days. They are compared by exact equality with the
     * UTC-midnight values the date picker hands to its validator.
     */
    private List<Long> blockedDatesMillis = new ArrayList<>();
    /**
     * Built in the same loop and order as the payment dropdown's labels, so a dropdown position
     * indexes straight into this list.
     */
    private List<MetodeModel> listMetode = new ArrayList<>();

    // RESCHEDULE VARIABLES
    private boolean isRescheduleMode = false;
    /**
     * Reservation to move, read only when isRescheduleMode is true.
     */
    private String reservasiId = "";

    private ImageView imgSummary;

    /**
     * Registered as a field initializer so that registration happens before the activity starts,
     * as the Activity Result API requires. A successful pick shows the preview in place of the
     * placeholder; a cancelled pick leaves the previous choice as it was.
     */
    private final ActivityResultLauncher<Intent> imagePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    selectedImageUri = result.getData().getData();
                    imgPreviewSyarat.setVisibility(View.VISIBLE);
                    layoutPlaceholderUpload.setVisibility(View.GONE);
                    Glide.with(this).load(selectedImageUri).into(imgPreviewSyarat);
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_booking);

        // Views must be bound before the extras below are written into them.
        initViews();
        paketId = getIntent().getStringExtra("EXTRA_PAKET_ID");
        // Defaults to 0 when the extra is missing, so the total then consists only of extra people
        // and costumes.
        baseHarga = getIntent().getDoubleExtra("EXTRA_HARGA", 0);
        String namaPaket = getIntent().getStringExtra("EXTRA_PAKET_NAMA");
        String imageUrl = getIntent().getStringExtra("EXTRA_IMAGE_URL");
        int durasi = getIntent().getIntExtra("EXTRA_DURASI", 0);

        tvNamaPaket.setText(namaPaket);
        tvDurasi.setText("Durasi: " + durasi + " Menit");

        if (imageUrl != null && !imageUrl.isEmpty()) {
            int fallbackRes = R.drawable.koneksi1;
            // A reference ending in drawable/name is resolved to a local drawable, which serves as
            // both the placeholder and the error image. getIdentifier returns 0 when no such
            // drawable exists, and then koneksi1 is kept.
            if (imageUrl.contains("drawable/")) {
                String resName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
                int resId = getResources().getIdentifier(resName, "drawable", getPackageName());
                if (resId != 0)
                    fallbackRes = resId;
            }
            Glide.with(this).load(imageUrl).placeholder(fallbackRes).error(fallbackRes).into(imgSummary);
        }

        currentHarga = baseHarga;
        // Runs before the reschedule flag is read, so the label first shows the normal price;
        // initRescheduleMode later overwrites it with the old order's price.
        hitungHargaDinamis();
        setupListeners();
        setupDropdowns();
        // Both requests run asynchronously, and their results reach blockedDatesMillis and the
        // payment dropdown whenever the responses arrive.
        fetchBlockedDates();
        fetchMetodePembayaran();

        // --- DETEKSI MODE RESCHEDULE ---
        isRescheduleMode = getIntent().getBooleanExtra("EXTRA_IS_RESCHEDULE", false);
        reservasiId = getIntent().getStringExtra("EXTRA_RESERVASI_ID");

        // The flag must already be true here. Checking a costume radio inside initRescheduleMode
        // fires its listener, and hitungHargaDinamis leaves the copied price alone only once the
        // flag is set.
        if (isRescheduleMode) {
            initRescheduleMode();
        }
    }

    /**
     * Fills blockedDatesMillis from the closed-schedule endpoint. Each tanggal is parsed as
     * yyyy-MM-dd in UTC so that it equals the picker's UTC-midnight value for the same day. An
     * entry that cannot be parsed is skipped without stopping the loop, and a non-sukses status
     * shows the server's pesan.
     */
    private void fetchBlockedDates() {
        ApiConfig.getApiService().getJadwalTerisi().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.body() != null) {
                        // string() consumes the body, so it is read once into a local string
                        // before parsing.
                        String jsonString = response.body().string();
                        JSONObject jsonObject = new JSONObject(jsonString);

                        if (jsonObject.getString("status").equals("sukses")) {
                            JSONArray dataArray = jsonObject.getJSONArray("data");
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject item = dataArray.getJSONObject(i);
                                String tanggal = item.getString("tanggal");

                                try {
                                    long timeInMillis = sdf.parse(tanggal).getTime();
                                    blockedDatesMillis.add(timeInMillis);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            Toast.makeText(BookingActivity.this,
                                    "Gagal mengambil jadwal tutup: " + jsonObject.getString("pesan"),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(BookingActivity.this, "Gagal mengolah data jadwal: " + e.getMessage(),
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(BookingActivity.this,
                        "Koneksi gagal saat mengambil jadwal tutup. Jadwal mungkin tidak akurat.", Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    /**
     * Loads the active payment methods into listMetode and builds the dropdown labels, as name
     * (type), in the same pass. The list is cleared first so that a repeated load does not append
     * duplicates. Only picking an entry sets selectedMetodeId; typed text leaves it unchanged.
     */
    private void fetchMetodePembayaran() {
        ApiConfig.getApiService().getMetodeAktif().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.body() != null) {
                        String jsonString = response.body().string();
                        JSONObject jsonObject = new JSONObject(jsonString);

                        if (jsonObject.getString("status").equals("sukses")) {
                            JSONArray dataArray = jsonObject.getJSONArray("data");
                            List<String> metodeNames = new ArrayList<>();

                            listMetode.clear();

                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject item = dataArray.getJSONObject(i);

                                MetodeModel model = new MetodeModel(
                                        item.getString("metode_id"),
                                        item.getString("tipe_metode"),
                                        item.getString("nama_metode"),
                                        item.optString("rekening_no", ""),
                                        item.optString("atas_nama", ""),
                                        item.optString("qris_gambar_url", ""),
                                        1);

                                listMetode.add(model);
                                metodeNames.add(model.getNamaMetode() + " (" + model.getTipeMetode() + ")");
                            }

                            ArrayAdapter<String> metodeAdapter = new ArrayAdapter<>(BookingActivity.this,
                                    android.R.layout.simple_list_item_1, metodeNames);
                            dropdownMetode.setAdapter(metodeAdapter);

                            // Opens the full list on press instead of waiting for typed text.
                            // Returning false lets the view still handle the touch as usual.
                            dropdownMetode.setOnTouchListener((v, event) -> {
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    dropdownMetode.showDropDown();
                                }
                                return false;
                            });

                            dropdownMetode.setOnItemClickListener((p, v, pos, id) -> {
                                selectedMetodeId = listMetode.get(pos).getMetodeId();
                                // Passing false sets the label without running the adapter's
                                // filter, so the list is not narrowed to the chosen entry the next
                                // time it opens.
                                dropdownMetode.setText(metodeNames.get(pos), false);
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(BookingActivity.this, "Gagal memuat metode pembayaran", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(BookingActivity.this, "Gagal memuat metode pembayaran", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Binds the views and the header and picker buttons. The time button needs a date first
     * because fetchBookedTimesAndShowPicker queries by selectedDate.
     */
    private void initViews() {
        // Tombol Back Header manual
        findViewById(R.id.btn_back_booking).setOnClickListener(v -> handleBackPress());

        tvTanggal = findViewById(R.id.tv_tanggal_terpilih);
        tvJam = findViewById(R.id.tv_jam_terpilih);
        tvTotal = findViewById(R.id.tv_total_tagihan);
        tvNamaPaket = findViewById(R.id.tv_summary_nama);
        tvDurasi = findViewById(R.id.tv_summary_durasi);
        imgSummary = findViewById(R.id.img_summary_paket);

        etCatatan = findViewById(R.id.et_catatan_booking);
        etKodePromo = findViewById(R.id.et_kode_promo);
        dropdownMetode = findViewById(R.id.dropdown_metode_bayar);
        dropdownTambahanOrang = findViewById(R.id.dropdown_tambahan_orang);
        rgKostum = findViewById(R.id.rg_kostum);
        btnTerapkanPromo = findViewById(R.id.btn_terapkan_promo);
        btnBuatPesanan = findViewById(R.id.btn_lanjut_pembayaran);

        layoutUploadSyarat = findViewById(R.id.layout_upload_syarat);
        btnUploadSyarat = findViewById(R.id.btn_upload_syarat);
        imgPreviewSyarat = findViewById(R.id.img_preview_syarat);
        layoutPlaceholderUpload = findViewById(R.id.layout_placeholder_upload);
        tvInstruksiSyaratPromo = findViewById(R.id.tv_instruksi_syarat_promo);

        findViewById(R.id.btn_pilih_tanggal).setOnClickListener(v -> showDatePicker());
        findViewById(R.id.btn_pilih_jam).setOnClickListener(v -> {
            if (selectedDate.isEmpty()) {
                Toast.makeText(this, "Pilih tanggal dulu!", Toast.LENGTH_SHORT).show();
                return;
            }
            fetchBookedTimesAndShowPicker();
        });
    }

    /**
     * Turns the picked content URI into a file path for the multipart upload, by first asking the
     * media store for the DATA column. Returns null if the query gives no cursor, or if the cache
     * copy throws and no path was found. prosesSimpanBooking reports a null path as an unreadable
     * photo.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor == null)
            return null;
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String path = cursor.getString(column_index);
        cursor.close();
        // Newer storage gives no file path; the picked photo is then copied into the cache.
        if (path == null) {
            try (InputStream in = getContentResolver().openInputStream(contentUri)) {
                File salinan = File.createTempFile("syarat_", ".jpg", getCacheDir());
                try (OutputStream out = new FileOutputStream(salinan)) {
                    byte[] buf = new byte[8192];
                    // Copies in 8 KB chunks until read signals the end of the stream.
                    for (int len; (len = in.read(buf)) > 0; ) out.write(buf, 0, len);
                }
                path = salinan.getPath();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return path;
    }

    /**
     * True only when every typed or picked value is still unset. The payment method is not part of
     * the check, so after choosing only a method, back still exits without a prompt.
     */
    private boolean isFormEmpty() {
        return selectedDate.isEmpty() &&
                selectedTime.isEmpty() &&
                selectedTambahanOrang == 0 &&
                selectedHargaKostum == 0 &&
                etCatatan.getText().toString().trim().isEmpty() &&
                etKodePromo.getText().toString().trim().isEmpty();
    }

    /**
     * Shared by the header back button and the system back key. Reschedule mode always asks before
     * leaving, a blank form closes at once, and any other state asks for confirmation.
     */
    private void handleBackPress() {
        if (isRescheduleMode) {
            DialogHelper.show(this,
                    "Batalkan Reschedule?",
                    "Perubahan jadwal belum disimpan. Yakin ingin kembali?",
                    android.R.drawable.ic_dialog_alert, "#EA580C", "Ya, Kembali", this::finish);
        } else if (isFormEmpty()) {
            finish();
        } else {
            showConfirmExitDialog();
        }
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    private void showConfirmExitDialog() {
        DialogHelper.show(this,
                "Batalkan Booking?",
                "Data yang telah diisi akan hilang. Yakin ingin kembali?",
                android.R.drawable.ic_dialog_alert, "#EA580C", "Ya, Kembali", this::finish);
    }

    private void setupListeners() {
        // Each radio maps to a fixed price and to the name sent as sewa_kostum, and the total is
        // recomputed after every change. An id outside these four leaves the previous values in
        // place.
        rgKostum.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.rb_kostum_0) {
                selectedHargaKostum = 0;
                selectedNamaKostum = "Tidak Sewa";
            } else if (checkedId == R.id.rb_kostum_1) {
                selectedHargaKostum = 10000;
                selectedNamaKostum = "1 Kostum";
            } else if (checkedId == R.id.rb_kostum_2) {
                selectedHargaKostum = 20000;
                selectedNamaKostum = "2 Kostum";
            } else if (checkedId == R.id.rb_kostum_3) {
                selectedHargaKostum = 25000;
                selectedNamaKostum = "3 Kostum";
            }
            hitungHargaDinamis();
        });

        btnUploadSyarat.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            imagePickerLauncher.launch(intent);
        });

        btnTerapkanPromo.setOnClickListener(v -> {
            String promoCode = etKodePromo.getText().toString().trim();
            if (promoCode.isEmpty()) {
                Toast.makeText(this, "Masukkan kode promo!", Toast.LENGTH_SHORT).show();
            } else {
                prosesCekPromo(promoCode);
            }
        });

        // A reschedule needs only a date and time, because the method and the other inputs are
        // locked to the original order. A new booking also needs a payment method.
        btnBuatPesanan.setOnClickListener(v -> {
            if (isRescheduleMode) {
                if (selectedDate.isEmpty() || selectedTime.isEmpty()) {
                    Toast.makeText(this, "Jadwal wajib diisi!", Toast.LENGTH_LONG).show();
                } else {
                    prosesSimpanReschedule();
                }
            } else {
                if (selectedDate.isEmpty() || selectedTime.isEmpty() || selectedMetodeId.isEmpty()) {
                    Toast.makeText(this, "Jadwal dan Metode Pembayaran wajib diisi!", Toast.LENGTH_LONG).show();
                } else {
                    prosesSimpanBooking();
                }
            }
        });
    }

    /**
     * Builds 41 entries: index 0 for no extra people, and index n for n people.
     */
    private void setupDropdowns() {
        List<String> orangList = new ArrayList<>();
        orangList.add("Tidak ada tambahan (Sesuai Paket)");
        for (int i = 1; i <= 40; i++) {
            orangList.add(i + " Orang");
        }

        ArrayAdapter<String> orangAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, orangList);
        dropdownTambahanOrang.setAdapter(orangAdapter);

        dropdownTambahanOrang.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                dropdownTambahanOrang.showDropDown();
            }
            return false;
        });

        dropdownTambahanOrang.setOnItemClickListener((p, v, pos, id) -> {
            // Position 0 gives 0 and any other position gives the same number, so position 3,
            // labelled 3 Orang, sets 3.
            selectedTambahanOrang = (pos == 0) ? 0 : pos;
            dropdownTambahanOrang.setText(orangList.get(pos), false);
            hitungHargaDinamis();
        });
    }

    /**
     * Recomputes currentHarga from the selections and any accepted promo. For example, base 150000
     * with 2 extra people and 1 costume gives 150000 + 2 × 19000 + 10000 = 198000. A 10% promo
     * with a cap of 15000 computes 19800, which is capped to 15000, giving 183000. A fixed promo
     * is subtracted whole, and the result never goes below 0.
     */
    private void hitungHargaDinamis() {
        // Mode reschedule memakai harga dari pesanan lama
        if (isRescheduleMode)
            return;

        double hargaDasar = baseHarga + (selectedTambahanOrang * 19000) + selectedHargaKostum;

        if (selectedPromoId != null) {
            double potongan;
            if (isPromoPersen) {
                potongan = (potonganPromoNominal / 100.0) * hargaDasar;
                if (maksPotonganPromo > 0 && potongan > maksPotonganPromo) {
                    potongan = maksPotonganPromo;
                }
            } else {
                potongan = potonganPromoNominal;
            }
            currentHarga = hargaDasar - potongan;
        } else {
            currentHarga = hargaDasar;
        }

        if (currentHarga < 0)
            currentHarga = 0;

        // Truncates to int and groups thousands, forcing dots as separators, so 183000 is shown as
        // Rp 183.000.
        tvTotal.setText("Rp " + String.format(new Locale("id", "ID"), "%,d", (int) currentHarga).replace(",", "."));
    }

    /**
     * Limits the picker to a range from today through 30 days ahead, minus closed days. From 16:00
     * local time onward the range starts tomorrow instead. The 16:00 cutoff is sampled once, when
     * the picker opens.
     */
    private void showDatePicker() {
        CalendarConstraints.Builder constraintsBuilder = new CalendarConstraints.Builder();

        final boolean isPast16 = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 16;

        constraintsBuilder.setValidator(new CalendarConstraints.DateValidator() {
            @Override
            public boolean isValid(long date) {
                // The picker passes UTC-midnight millis, so the lower bound is taken in the same
                // UTC frame.
                long minDate = MaterialDatePicker.todayInUtcMilliseconds();
                if (isPast16) {
                    minDate += DateUtils.DAY_IN_MILLIS;
                }

                // The upper bound is the current UTC instant plus 30 days rather than a midnight.
                // The day exactly 30 days ahead therefore still passes, because its midnight falls
                // on or before that instant.
                Calendar calendarMax = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calendarMax.add(Calendar.DAY_OF_YEAR, 30);
                long maxDate = calendarMax.getTimeInMillis();

                if (date < minDate)
                    return false;
                if (date > maxDate)
                    return false;

                // The list is read on every call, so closed dates that arrive after the picker
                // opens apply to later checks.
                for (Long blockedDate : blockedDatesMillis) {
                    if (blockedDate.equals(date)) {
                        return false;
                    }
                }

                return true;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
            }
        });

        // Preselects the first allowed day, so the initial selection meets the validator's lower
        // bound.
        long selectionDate = MaterialDatePicker.todayInUtcMilliseconds();
        if (isPast16) {
            selectionDate += DateUtils.DAY_IN_MILLIS;
        }

        MaterialDatePicker<Long> datePicker = MaterialDatePicker.Builder.datePicker()
                .setTitleText("Pilih Jadwal Sesi")
                .setCalendarConstraints(constraintsBuilder.build())
                .setSelection(selectionDate)
                .build();

        // The selection is read back in UTC so that the chosen day does not shift in time zones
        // behind UTC. Picking a date also clears the time, since slot availability is per date.
        datePicker.addOnPositiveButtonClickListener(selection -> {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis(selection);

            int y = calendar.get(Calendar.YEAR);
            int m = calendar.get(Calendar.MONTH);
            int d = calendar.get(Calendar.DAY_OF_MONTH);

            // Calendar months are zero-based, hence the +1.
            selectedDate = String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d);
            tvTanggal.setText(selectedDate);

            selectedTime = "";
            tvJam.setText("Pilih Jam");
        });
        datePicker.show(getSupportFragmentManager(), "DATE_PICKER");
    }

    /**
     * Asks the server which times are taken on selectedDate, then always opens the picker. A
     * failed request, bad JSON or a non-sukses status each fall back to an empty booked list, so
     * every future slot is offered.
     */
    private void fetchBookedTimesAndShowPicker() {
        ApiConfig.getApiService().getBookedTimes(selectedDate).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                List<String> bookedTimes = new ArrayList<>();
                try {
                    if (response.body() != null) {
                        String jsonString = response.body().string();
                        JSONObject jsonObject = new JSONObject(jsonString);
                        if (jsonObject.getString("status").equals("sukses")) {
                            JSONArray dataArray = jsonObject.getJSONArray("data");
                            for (int i = 0; i < dataArray.length(); i++) {
                                bookedTimes.add(dataArray.getString(i));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showCustomTimePickerFiltered(bookedTimes);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                showCustomTimePickerFiltered(new ArrayList<>());
            }
        });
    }

    /**
     * Offers half-hour slots from 09:00 to 16:00, 15 in all because 16:30 is skipped. It drops any
     * slot whose start on the chosen day is not later than now in device local time, and any slot
     * found booked. For example, on today's date at 10:10 the list starts at 10:30.
     */
    private void showCustomTimePickerFiltered(List<String> bookedTimes) {
        List<String> times = new ArrayList<>();
        SimpleDateFormat dateSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        try {
            // If parsing fails the loop never runs, and the no-slots message is shown.
            Date selDate = dateSdf.parse(selectedDate);
            Calendar selCal = Calendar.getInstance();
            selCal.setTime(selDate);

            for (int h = 9; h <= 16; h++) {
                selCal.set(Calendar.HOUR_OF_DAY, h);
                selCal.set(Calendar.MINUTE, 0);
                selCal.set(Calendar.SECOND, 0);

                long diffMs = selCal.getTimeInMillis() - System.currentTimeMillis();

                if (diffMs > 0) {
                    String slot = String.format(Locale.US, "%02d:00", h);
                    if (!isTimeBooked(slot, bookedTimes)) {
                        times.add(slot);
                    }
                }

                if (h != 16) {
                    selCal.set(Calendar.HOUR_OF_DAY, h);
                    selCal.set(Calendar.MINUTE, 30);
                    selCal.set(Calendar.SECOND, 0);

                    diffMs = selCal.getTimeInMillis() - System.currentTimeMillis();

                    if (diffMs > 0) {
                        String slot = String.format(Locale.US, "%02d:30", h);
                        if (!isTimeBooked(slot, bookedTimes)) {
                            times.add(slot);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (times.isEmpty()) {
            Toast.makeText(this, "Tidak ada slot jam yang tersedia untuk tanggal ini.", Toast.LENGTH_LONG).show();
            return;
        }

        new MaterialAlertDialogBuilder(this)
                .setTitle("Pilih Jam Sesi")
                .setItems(times.toArray(new String[0]), (d, which) -> {
                    // The server gets HH:mm:00 while the label shows HH:mm.
                    selectedTime = times.get(which) + ":00";
                    tvJam.setText(times.get(which));
                })
                .show();
    }

    /**
     * Matches by prefix, so slot 09:30 matches a booked entry 09:30:00; null entries are skipped.
     */
    private boolean isTimeBooked(String slot, List<String> bookedTimes) {
        for (String booked : bookedTimes) {
            if (booked != null && booked.startsWith(slot)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the code against the price before discount. On sukses it stores the promo id, the
     * amount, the cap and whether the discount is a percentage, then shows or hides the upload
     * section. The discount itself is applied by hitungHargaDinamis, so it follows later changes
     * to people or costumes. On rejection the promo and the upload requirement are cleared. In
     * both cases the server's pesan is shown, while a null body is ignored without a message.
     */
    private void prosesCekPromo(String code) {
        double hargaDasar = baseHarga + (selectedTambahanOrang * 19000) + selectedHargaKostum;

        ApiConfig.getApiService().cekPromo(code, hargaDasar).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.body() == null)
                        return;
                    JSONObject json = new JSONObject(response.body().string());
                    if (json.getString("status").equals("sukses")) {
                        JSONObject data = json.getJSONObject("data");

                        selectedPromoId = data.getString("promo_id");
                        potonganPromoNominal = data.getDouble("potongan");
                        maksPotonganPromo = data.getDouble("maks_potongan");
                        isPromoPersen = data.getString("tipe_potongan").equalsIgnoreCase("persen");

                        isWajibUpload = data.getInt("wajib_upload") == 1;

                        if (isWajibUpload) {
                            String instruksi = data.optString("instruksi_syarat",
                                    "Promo ini mewajibkan kamu mengunggah bukti/screenshot untuk dapat digunakan.");
                            // A JSON null can come back from optString as the text null, so that
                            // text and an empty string both fall back to the default instruction.
                            if (instruksi.isEmpty() || instruksi.equals("null")) {
                                instruksi = "Promo ini mewajibkan kamu mengunggah bukti/screenshot untuk dapat digunakan.";
                            }
                            tvInstruksiSyaratPromo.setText(instruksi);
                            layoutUploadSyarat.setVisibility(View.VISIBLE);
                        } else {
                            layoutUploadSyarat.setVisibility(View.GONE);
                            selectedImageUri = null;
                        }

                        hitungHargaDinamis();
                    } else {
                        selectedPromoId = null;
                        potonganPromoNominal = 0;
                        isWajibUpload = false;

                        layoutUploadSyarat.setVisibility(View.GONE);
                        selectedImageUri = null;

                        hitungHargaDinamis();
                    }
                    Toast.makeText(BookingActivity.this, json.getString("pesan"), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(BookingActivity.this, "Gagal koneksi", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Restores the submit button after a failed booking attempt; reschedule failures restore it
     * with their own label.
     */
    private void resetButton() {
        btnBuatPesanan.setEnabled(true);
        btnBuatPesanan.setText("Buat Pesanan");
    }

    /**
     * Sends a new booking as multipart text fields plus an optional photo. The upload requirement
     * is checked before the button is disabled, so a refusal leaves the button usable. Every
     * failure path calls resetButton. Success opens PembayaranActivity with the returned
     * pembayaran_id and finishes this screen, so back does not return to the submitted form.
     */
    private void prosesSimpanBooking() {
        if (isWajibUpload && selectedImageUri == null) {
            Toast.makeText(this, "Anda diwajibkan mengupload foto syarat promo!", Toast.LENGTH_LONG).show();
            return;
        }

        btnBuatPesanan.setEnabled(false);
        btnBuatPesanan.setText("Memproses...");

        SharedPreferences sharedPref = getSharedPreferences("KoneksiSession", MODE_PRIVATE);
        // An empty string when the session holds no user_id.
        String userId = sharedPref.getString("user_id", "");
        String catatan = etCatatan.getText().toString().trim();

        RequestBody rbUserId = RequestBody.create(MediaType.parse("text/plain"), userId);
        RequestBody rbPaketId = RequestBody.create(MediaType.parse("text/plain"), paketId);
        // Sent as an empty field when no promo was accepted.
        RequestBody rbPromoId = selectedPromoId != null ? RequestBody.create(MediaType.parse("text/plain"), selectedPromoId)
                : RequestBody.create(MediaType.parse("text/plain"), "");

        // The discount is the pre-discount price minus currentHarga, so it reflects both the cap
        // and the floor at 0. For example, a fixed 50000 promo on a 30000 total leaves
        // currentHarga at 0 and sends a discount of 30000.
        double diskonApplied = ((baseHarga + (selectedTambahanOrang * 19000) + selectedHargaKostum) - currentHarga);
        if (diskonApplied < 0)
            diskonApplied = 0;

        RequestBody rbDiskonNominal = RequestBody.create(MediaType.parse("text/plain"),
                String.valueOf(diskonApplied));
        RequestBody rbBookingTgl = RequestBody.create(MediaType.parse("text/plain"), selectedDate);
        RequestBody rbBookingJam = RequestBody.create(MediaType.parse("text/plain"), selectedTime);
        RequestBody rbTambahanOrang = RequestBody.create(MediaType.parse("text/plain"),
                String.valueOf(selectedTambahanOrang));
        RequestBody rbSewaKostum = RequestBody.create(MediaType.parse("text/plain"), selectedNamaKostum);
        // The cast drops any fraction, matching the amount shown in the total label.
        RequestBody rbFinalHarga = RequestBody.create(MediaType.parse("text/plain"), String.valueOf((int) currentHarga));
        RequestBody rbCatatan = RequestBody.create(MediaType.parse("text/plain"), catatan);
        RequestBody rbMetodeId = RequestBody.create(MediaType.parse("text/plain"), selectedMetodeId);

        MultipartBody.Part bodyFotoSyarat = null;
        // The photo is attached only while the accepted promo requires it; otherwise the part is
        // passed as null.
        if (isWajibUpload && selectedImageUri != null) {
            String filePath = getRealPathFromURI(selectedImageUri);
            if (filePath != null) {
                File file = new File(filePath);
                RequestBody reqFile = RequestBody.create(MediaType.parse("image/*"), file);
                bodyFotoSyarat = MultipartBody.Part.createFormData("foto_syarat", file.getName(), reqFile);
            } else {
                Toast.makeText(this, "Foto syarat promo gagal dibaca, silakan pilih ulang.", Toast.LENGTH_LONG).show();
                resetButton();
                return;
            }
        }

        ApiConfig.getApiService().tambahBooking(rbUserId, rbPaketId, rbPromoId, rbDiskonNominal, rbBookingTgl,
                rbBookingJam, rbTambahanOrang, rbSewaKostum, rbFinalHarga,
                rbCatatan, rbMetodeId, bodyFotoSyarat).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            if (response.body() != null) {
                                String result = response.body().string();
                                Log.d("BOOKING_RESPONSE", result);

                                JSONObject json = new JSONObject(result);

                                if (json.getString("status").equals("sukses")) {
                                    String pembayaranId = json.getJSONObject("data").getString("pembayaran_id");
                                    Intent it = new Intent(BookingActivity.this, PembayaranActivity.class);
                                    it.putExtra("EXTRA_PEMBAYARAN_ID", pembayaranId);
                                    startActivity(it);
                                    finish();
                                } else {
                                    Toast.makeText(BookingActivity.this, json.getString("pesan"), Toast.LENGTH_LONG)
                                            .show();
                                    resetButton();
                                }
                            } else {
                                Toast.makeText(BookingActivity.this, "Response server kosong", Toast.LENGTH_LONG).show();
                                resetButton();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(BookingActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                            resetButton();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Toast.makeText(BookingActivity.this, "Gagal terhubung ke server. Silakan coba lagi.",
                                Toast.LENGTH_LONG).show();
                        resetButton();
                    }
                });
    }

    /**
     * Prefills the form from the reservation extras and locks everything except date, time and
     * notes. The costume name maps back to its price with the same table as the radio listener,
     * and a name that matches none keeps price 0.
     */
    private void initRescheduleMode() {
        MaterialCardView cardInfo = findViewById(R.id.card_info_reschedule);
        TextView tvInfoText = findViewById(R.id.tv_info_reschedule_text);

        if (cardInfo != null)
            cardInfo.setVisibility(View.VISIBLE);
        if (tvInfoText != null) {
            tvInfoText.setText(
                    "Ketentuan Reschedule:\n• Reschedule maksimal 1 kali.\n• Paket, promo, jumlah orang, dan sewa kostum tidak dapat diubah.\n• Jika dibatalkan atau tidak hadir, pembayaran hangus (No Refund).");
        }

        // Isi Data Lama
        selectedDate = getIntent().getStringExtra("EXTRA_TANGGAL");
        selectedTime = getIntent().getStringExtra("EXTRA_JAM");
        selectedTambahanOrang = getIntent().getIntExtra("EXTRA_TAMBAHAN_ORANG", 0);
        selectedNamaKostum = getIntent().getStringExtra("EXTRA_SEWA_KOSTUM");
        // A missing extra and the text null both count as no rental.
        if (selectedNamaKostum == null || selectedNamaKostum.equals("null")) {
            selectedNamaKostum = "Tidak Sewa";
        }
        if (selectedNamaKostum.equalsIgnoreCase("Tidak Sewa"))
            selectedHargaKostum = 0;
        else if (selectedNamaKostum.equalsIgnoreCase("1 Kostum"))
            selectedHargaKostum = 10000;
        else if (selectedNamaKostum.equalsIgnoreCase("2 Kostum"))
            selectedHargaKostum = 20000;
        else if (selectedNamaKostum.equalsIgnoreCase("3 Kostum"))
            selectedHargaKostum = 25000;

        String promoCode = getIntent().getStringExtra("EXTRA_KODE_PROMO");
        double finalHarga = getIntent().getDoubleExtra("EXTRA_FINAL_HARGA", 0);
        String catatan = getIntent().getStringExtra("EXTRA_CATATAN");
        String metodeNama = getIntent().getStringExtra("EXTRA_METODE_NAMA");

        // Update UI & Lock View
        tvTanggal.setText(selectedDate);

        // The stored time is HH:mm:ss, and the label shows only HH:mm.
        if (selectedTime != null && selectedTime.length() >= 5) {
            tvJam.setText(selectedTime.substring(0, 5));
        } else {
            tvJam.setText(selectedTime);
        }

        if (catatan != null && !catatan.equals("null")) {
            etCatatan.setText(catatan);
        } else {
            etCatatan.setText("");
        }
        etCatatan.setEnabled(true);

        // Promo
        if (promoCode != null && !promoCode.isEmpty() && !promoCode.equals("null")) {
            etKodePromo.setText(promoCode);
        }
        // The promo controls are locked whether or not a code was passed.
        etKodePromo.setEnabled(false);
        btnTerapkanPromo.setEnabled(false);

        // Tambahan Orang
        String extraOrangText;
        if (selectedTambahanOrang == 0) {
            extraOrangText = "Tidak ada tambahan (Sesuai Paket)";
        } else {
            extraOrangText = selectedTambahanOrang + " Orang";
        }
        dropdownTambahanOrang.setText(extraOrangText, false);
        dropdownTambahanOrang.setEnabled(false);

        // Kostum
        if (selectedNamaKostum.equalsIgnoreCase("Tidak Sewa")) {
            rgKostum.check(R.id.rb_kostum_0);
        } else if (selectedNamaKostum.equalsIgnoreCase("1 Kostum")) {
            rgKostum.check(R.id.rb_kostum_1);
        } else if (selectedNamaKostum.equalsIgnoreCase("2 Kostum")) {
            rgKostum.check(R.id.rb_kostum_2);
        } else if (selectedNamaKostum.equalsIgnoreCase("3 Kostum")) {
            rgKostum.check(R.id.rb_kostum_3);
        }
        // Disabling a RadioGroup does not disable its buttons, so each child is disabled on its
        // own.
        for (int i = 0; i < rgKostum.getChildCount(); i++) {
            rgKostum.getChildAt(i).setEnabled(false);
        }

        // Metode Bayar
        dropdownMetode.setText(metodeNama, false);
        // Only the method name is shown. selectedMetodeId stays empty, which the reschedule submit
        // path does not check.
        dropdownMetode.setEnabled(false);

        // Harga & Tombol
        currentHarga = finalHarga;
        // Shows the old order's price, which stays because hitungHargaDinamis does nothing in this
        // mode.
        tvTotal.setText(
                "Rp " + String.format(new Locale("id", "ID"), "%,d", (int) currentHarga).replace(",", "."));
        btnBuatPesanan.setText("Reschedule");
    }

    /**
     * Sends the reservation id with the new date and time, and success finishes the screen. Every
     * failure path re-enables the button with the Reschedule label rather than calling
     * resetButton, whose label belongs to the booking flow.
     */
    private void prosesSimpanReschedule() {
        btnBuatPesanan.setEnabled(false);
        btnBuatPesanan.setText("Memproses...");

        ApiConfig.getApiService().rescheduleReservasi(reservasiId, selectedDate, selectedTime).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.body() != null) {
                        String result = response.body().string();
                        JSONObject json = new JSONObject(result);

                        if (json.getString("status").equals("sukses")) {
                            Toast.makeText(BookingActivity.this, "Jadwal berhasil dipindahkan!", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(BookingActivity.this, json.getString("pesan"), Toast.LENGTH_LONG).show();
                            btnBuatPesanan.setEnabled(true);
                            btnBuatPesanan.setText("Reschedule");
                        }
                    } else {
                        Toast.makeText(BookingActivity.this, "Response server kosong", Toast.LENGTH_LONG).show();
                        btnBuatPesanan.setEnabled(true);
                        btnBuatPesanan.setText("Reschedule");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(BookingActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    btnBuatPesanan.setEnabled(true);
                    btnBuatPesanan.setText("Reschedule");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(BookingActivity.this, "Gagal terhubung ke server. Silakan coba lagi.", Toast.LENGTH_LONG).show();
                btnBuatPesanan.setEnabled(true);
                btnBuatPesanan.setText("Reschedule");
            }
        });
    }
}
