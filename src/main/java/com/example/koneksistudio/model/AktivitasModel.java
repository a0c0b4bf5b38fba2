/*
 * Holds one entry of invoice, message text and time as three strings that are fixed at
 * construction and read through getters, with no checks or parsing.
 */
package com.example.koneksistudio.model;

public class AktivitasModel {
    private String invoice;
    private String pesan;
    private String waktu;

    public AktivitasModel(String invoice, String pesan, String waktu) {
        this.invoice = invoice;
        this.pesan = pesan;
        this.waktu = waktu;
    }

    public String getInvoice() { return invoice; }
    public String getPesan() { return pesan; }
    public String getWaktu() { return waktu; }
}
