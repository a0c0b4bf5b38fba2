/*
 * Holds one report row of four strings and a double finalHarga, all fixed at construction and
 * exposed through getters without validation.
 */
package com.example.koneksistudio.model;

public class LaporanModel {
    private String namaPelanggan;
    private String tglReservasi;
    private String jamReservasi;
    /**
     * A double, so summing many rows can build up binary rounding error; round before showing
     * money totals.
     */
    private double finalHarga;
    private String statusBayar;

    public LaporanModel(String namaPelanggan, String tglReservasi, String jamReservasi, double finalHarga, String statusBayar) {
        this.namaPelanggan = namaPelanggan;
        this.tglReservasi = tglReservasi;
        this.jamReservasi = jamReservasi;
        this.finalHarga = finalHarga;
        this.statusBayar = statusBayar;
    }

    public String getNamaPelanggan() { return namaPelanggan; }
    public String getTglReservasi() { return tglReservasi; }
    public String getJamReservasi() { return jamReservasi; }
    public double getFinalHarga() { return finalHarga; }
    public String getStatusBayar() { return statusBayar; }
}
