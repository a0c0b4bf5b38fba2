/*
 * Holds one row that pairs a pembayaranId with its reservasiId, along with invoice, nama, paket,
 * tanggal, a double finalHarga and statusValidasi, all fixed at construction and read through
 * getters.
 */
package com.example.koneksistudio.model;

public class TransaksiModel {
    /**
     * Holds both ids, matching the two kinds of id that ApiService methods take: pembayaran_id and
     * reservasi_id.
     */
    private String pembayaranId;
    private String reservasiId;
    private String invoice;
    private String nama;
    private String paket;
    private String tanggal;
    private double finalHarga;
    /**
     * Stored as given; the constructor checks no allowed values.
     */
    private String statusValidasi;

    // Constructor
    public TransaksiModel(String pembayaranId, String reservasiId, String invoice,
                          String nama, String paket, String tanggal,
                          double finalHarga, String statusValidasi) {
        this.pembayaranId = pembayaranId;
        this.reservasiId = reservasiId;
        this.invoice = invoice;
        this.nama = nama;
        this.paket = paket;
        this.tanggal = tanggal;
        this.finalHarga = finalHarga;
        this.statusValidasi = statusValidasi;
    }

    // Getter
    public String getPembayaranId() { return pembayaranId; }
    public String getReservasiId() { return reservasiId; }
    public String getInvoice() { return invoice; }
    public String getNama() { return nama; }
    public String getPaket() { return paket; }
    public String getTanggal() { return tanggal; }
    public double getFinalHarga() { return finalHarga; }
    public String getStatusValidasi() { return statusValidasi; }
}
