/*
 * Holds one Serializable entry of six strings and three ints, fixed at construction and read
 * through getters.
 */
package com.example.koneksistudio.model;

import java.io.Serializable;

public class PaketModel implements Serializable {
    private String paketId, paketNm, kategori, deskripsi, fasilitas, thumbnail;
    /**
     * harga is an int here, unlike Paket's double, so a caller holding a fractional price must
     * cast or round it before construction.
     */
    private int durasi, harga, activeSt;

    /**
     * The argument order puts thumbnail between harga and activeSt, unlike the field list, so
     * positional calls must follow this signature.
     */
    public PaketModel(String paketId, String paketNm, String kategori, String deskripsi, String fasilitas,
                      int durasi, int harga, String thumbnail, int activeSt) {
        this.paketId = paketId;
        this.paketNm = paketNm;
        this.kategori = kategori;
        this.deskripsi = deskripsi;
        this.fasilitas = fasilitas;
        this.durasi = durasi;
        this.harga = harga;
        this.thumbnail = thumbnail;
        this.activeSt = activeSt;
    }

    public String getPaketId() { return paketId; }
    public String getPaketNm() { return paketNm; }
    public String getKategori() { return kategori; }
    public String getDeskripsi() { return deskripsi; }
    public String getFasilitas() { return fasilitas; }
    public int getDurasi() { return durasi; }
    public int getHarga() { return harga; }
    public String getThumbnail() { return thumbnail; }
    public int getActiveSt() { return activeSt; }
}
