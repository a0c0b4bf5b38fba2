/*
 * Declares the HTTP endpoints the app calls as a Retrofit interface. Each method returns a
 * Call<ResponseBody> that sends nothing until it is executed or enqueued. No response is mapped to
 * a type here, so the caller parses every raw body itself. Paths are relative to the base URL of
 * the Retrofit instance that builds this interface. Form methods send url-encoded fields,
 * multipart methods send named text parts plus one file part, and GET methods put their argument
 * in the query string.
 */
package com.example.koneksistudio.config;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * A Retrofit Call can run only once, so retrying a request needs clone() or a fresh call to the
 * method.
 */
public interface ApiService {
    @GET("customer/get_metode_aktif.php")
    Call<ResponseBody> getMetodeAktif();

    /**
     * The double is sent in its string form, so a total of 150000 goes out as "150000.0".
     */
    @FormUrlEncoded
    @POST("promo/cek_promo.php")
    Call<ResponseBody> cekPromo(
            @Field("kode_promo") String kodePromo,
            @Field("total_belanja") double totalBelanja
    );

    /**
     * Each text part is a RequestBody built by the caller, so the caller picks each part's media
     * type. fotoFile has no name in its annotation because a MultipartBody.Part already carries
     * its own form name and filename.
     */
    @Multipart
    @POST("reservasi/tambah_booking.php")
    Call<ResponseBody> tambahBooking(
            @Part("user_id") RequestBody userId,
            @Part("paket_id") RequestBody paketId,
            @Part("promo_id") RequestBody promoId,
            @Part("diskon_nominal") RequestBody diskonNominal,
            @Part("booking_tgl") RequestBody bookingTgl,
            @Part("booking_jam") RequestBody bookingJam,
            @Part("tambahan_orang") RequestBody tambahanOrang,
            @Part("sewa_kostum") RequestBody sewaKostum,
            @Part("final_harga") RequestBody finalHarga,
            @Part("catatan_tx") RequestBody catatanTx,
            @Part("metode_id") RequestBody metodeId,
            @Part MultipartBody.Part fotoFile
    );

    /**
     * tanggal is put into the query string as given; no date format is enforced on this side.
     */
    @GET("reservasi/get_booked_times.php")
    Call<ResponseBody> getBookedTimes(@Query("tanggal") String tanggal);

    @GET("reservasi/get_jadwal_terisi.php")
    Call<ResponseBody> getJadwalTerisi();

    @FormUrlEncoded
    @POST("customer/dashboard_summary.php")
    Call<ResponseBody> getDashboardSummary(@Field("user_id") String userId);

    @FormUrlEncoded
    @POST("pembayaran/detail_pembayaran.php")
    Call<ResponseBody> getDetailPembayaran(@Field("pembayaran_id") String pembayaranId);

    @FormUrlEncoded
    @POST("pembayaran/batalkan_otomatis.php")
    Call<ResponseBody> batalkanOtomatis(@Field("pembayaran_id") String pembayaranId);

    @FormUrlEncoded
    @POST("reservasi/batalkan_reservasi.php")
    Call<ResponseBody> batalkanReservasi(@Field("reservasi_id") String reservasiId);

    @FormUrlEncoded
    @POST("reservasi/reschedule_reservasi.php")
    Call<ResponseBody> rescheduleReservasi(
            @Field("reservasi_id") String reservasiId,
            @Field("booking_tgl") String bookingTgl,
            @Field("booking_jam") String bookingJam
    );

    /**
     * Uses the same multipart layout as tambahBooking: three named text parts and one self-named
     * file part.
     */
    @Multipart
    @POST("pembayaran/konfirmasi_bayar.php")
    Call<ResponseBody> konfirmasiPembayaran(
            @Part("pembayaran_id") RequestBody pembayaranId,
            @Part("pengirim_nm") RequestBody pengirimNm,
            @Part("asal_bank") RequestBody asalBank,
            @Part MultipartBody.Part fotoFile
    );

    @GET("notifikasi/cek_unread.php")
    Call<ResponseBody> cekUnreadNotif(@Query("user_id") String userId);

    @GET("pembayaran/get_metode.php")
    Call<ResponseBody> getMetodeDetail(@Query("metode_id") String metodeId);

    @GET("distribusi/get_distribusi.php")
    Call<ResponseBody> getDistribusi();

    @FormUrlEncoded
    @POST("distribusi/input_link.php")
    Call<ResponseBody> inputLink(
            @Field("reservasi_id") String reservasiId,
            @Field("gdrive_link") String gdriveLink,
            @Field("admin_name") String adminName
    );

    @FormUrlEncoded
    @POST("admin/tambah_jadwal_tutup.php")
    Call<ResponseBody> tambahJadwalTutup(
            @Field("tgl_tutup") String tglTutup,
            @Field("keterangan_tx") String keterangan
    );

    @GET("admin/get_jadwal_tutup.php")
    Call<ResponseBody> getJadwalTutupAdmin();

    @FormUrlEncoded
    @POST("admin/hapus_jadwal_tutup.php")
    Call<ResponseBody> hapusJadwalTutup(@Field("tutup_id") String tutupId);

    @FormUrlEncoded
    @POST("admin/metode/hapus_metode.php")
    Call<ResponseBody> hapusMetode(
            @Field("metode_id") String metodeId,
            @Field("admin_name") String adminName
    );
}
