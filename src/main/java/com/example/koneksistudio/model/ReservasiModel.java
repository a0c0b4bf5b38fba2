/*
 * Holds one reservation row of seven strings and an int finalHarga, fixed at construction and read
 * through getters.
 */
package com.example.koneksistudio.model;

public class ReservasiModel {
    private String reservasiId;
    private String invoice;
    /**
     * bookingTgl and bookingJam are separate strings, so sorting or comparing rows by time means
     * combining and parsing both in the caller.
     */
    private String bookingTgl;
    private String bookingJam;
    private String lengkapNm;
    private String paketNm;
    /**
     * An int, whereas TransaksiModel and LaporanModel hold finalHarga as a double, so moving a
     * value from those into this one needs an explicit cast.
     */
    private int finalHarga;
    private String reservasiSt;

    public ReservasiModel(String reservasiId, String invoice, String bookingTgl, String bookingJam, String lengkapNm, String paketNm, int finalHarga, String reservasiSt) {
        this.reservasiId = reservasiId;
        this.invoice = invoice;
        this.bookingTgl = bookingTgl;
        this.bookingJam = bookingJam;
        this.lengkapNm = lengkapNm;
        this.paketNm = paketNm;
        this.finalHarga = finalHarga;
        this.reservasiSt = reservasiSt;
    }

    public String getReservasiId() { return reservasiId; }
    public String getInvoice() { return invoice; }
    public String getBookingTgl() { return bookingTgl; }
    public String getBookingJam() { return bookingJam; }
    public String getLengkapNm() { return lengkapNm; }
    public String getPaketNm() { return paketNm; }
    public int getFinalHarga() { return finalHarga; }
    public String getReservasiSt() { return reservasiSt; }
}
