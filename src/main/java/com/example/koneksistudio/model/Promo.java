/*
 * Holds one promo entry of six strings, two doubles and an int wajibUpload, set once in the
 * constructor and read through getters.
 */
package com.example.koneksistudio.model;

public class Promo {
    private String id, nama, kode, tipePotongan, selesaiTgl, syarat;
    /**
     * nilaiPotongan is stored on its own, with tipePotongan kept as text beside it, and no code
     * here applies either one to a price.
     */
    private double nilaiPotongan, minPembelian;
    /**
     * Kept as a raw int with no range check.
     */
    private int wajibUpload;

    public Promo(String id, String nama, String kode, String tipePotongan, double nilaiPotongan, double minPembelian, String selesaiTgl, String syarat, int wajibUpload) {
        this.id = id;
        this.nama = nama;
        this.kode = kode;
        this.tipePotongan = tipePotongan;
        this.nilaiPotongan = nilaiPotongan;
        this.minPembelian = minPembelian;
        this.selesaiTgl = selesaiTgl;
        this.syarat = syarat;
        this.wajibUpload = wajibUpload;
    }

    public String getId() { return id; }
    public String getNama() { return nama; }
    public String getKode() { return kode; }
    public String getTipePotongan() { return tipePotongan; }
    public double getNilaiPotongan() { return nilaiPotongan; }
    public double getMinPembelian() { return minPembelian; }
    public String getSelesaiTgl() { return selesaiTgl; }
    public String getSyarat() { return syarat; }
    public int getWajibUpload() { return wajibUpload; }
}
