/*
 * Holds one row of seven strings fixed at construction. Even totalTagihan is text, so any
 * arithmetic on it needs parsing first.
 */
package com.example.koneksistudio.model;

public class RiwayatModel {
    private String reservasiId;
    private String tglTransaksi;
    private String status;
    private String namaPaket;
    private String jadwalSesi;
    /**
     * A String, unlike the numeric price fields in ReservasiModel and TransaksiModel, so sorting
     * rows by this value sorts text, and "90000" comes after "150000".
     */
    private String totalTagihan;
    private String imagePaket;

    public RiwayatModel(String reservasiId, String tglTransaksi, String status, String namaPaket, String jadwalSesi, String totalTagihan, String imagePaket) {
        this.reservasiId = reservasiId;
        this.tglTransaksi = tglTransaksi;
        this.status = status;
        this.namaPaket = namaPaket;
        this.jadwalSesi = jadwalSesi;
        this.totalTagihan = totalTagihan;
        this.imagePaket = imagePaket;
    }

    public String getReservasiId() { return reservasiId; }
    public String getTglTransaksi() { return tglTransaksi; }
    public String getStatus() { return status; }
    public String getNamaPaket() { return namaPaket; }
    public String getJadwalSesi() { return jadwalSesi; }
    public String getTotalTagihan() { return totalTagihan; }
    public String getImagePaket() { return imagePaket; }
}
