/*
 * Holds one reservation entry of six strings and an int durasiMenit. Every field is fixed at
 * construction except status, which setStatus can change afterwards.
 */
package com.example.koneksistudio.model;

public class AntreanModel {
    private String reservasiId;
    private String jamSesi;
    private String namaPelanggan;
    private String noInvoice;
    private String paketNama;
    private String status;
    /**
     * A plain int with no range check, so zero or negative values pass through unchanged.
     */
    private int durasiMenit;

    public AntreanModel(String reservasiId, String jamSesi, String namaPelanggan,
                        String noInvoice, String paketNama, String status, int durasiMenit) {
        this.reservasiId = reservasiId;
        this.jamSesi = jamSesi;
        this.namaPelanggan = namaPelanggan;
        this.noInvoice = noInvoice;
        this.paketNama = paketNama;
        this.status = status;
        this.durasiMenit = durasiMenit;
    }

    public String getReservasiId() { return reservasiId; }
    public String getJamSesi() { return jamSesi; }
    public String getNamaPelanggan() { return namaPelanggan; }
    public String getNoInvoice() { return noInvoice; }
    public String getPaketNama() { return paketNama; }
    public String getStatus() { return status; }
    public int getDurasiMenit() { return durasiMenit; }

    /**
     * The only setter, so status can be updated in place, and every holder of this instance sees
     * the change.
     */
    public void setStatus(String status) { this.status = status; }
}
