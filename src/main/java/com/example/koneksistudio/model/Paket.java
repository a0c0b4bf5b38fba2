/*
 * Holds one entry of six strings, an int durasiMenit and a double harga, set once and read through
 * getters.
 */
package com.example.koneksistudio.model;

public class Paket {
    private String id, nama, kategori, deskripsi, fasilitas, thumbnailFoto;
    private int durasiMenit;
    private double harga;

    /**
     * The parameter order differs from the field declarations: durasiMenit and harga come before
     * thumbnailFoto, so callers must pass the last three arguments in that order.
     */
    public Paket(String id, String nama, String kategori, String deskripsi, String fasilitas, int durasiMenit, double harga, String thumbnailFoto) {
        this.id = id;
        this.nama = nama;
        this.kategori = kategori;
        this.deskripsi = deskripsi;
        this.fasilitas = fasilitas;
        this.durasiMenit = durasiMenit;
        this.harga = harga;
        this.thumbnailFoto = thumbnailFoto;
    }

    public String getId() { return id; }
    public String getNama() { return nama; }
    public String getKategori() { return kategori; }
    public String getDeskripsi() { return deskripsi; }
    public String getFasilitas() { return fasilitas; }
    public int getDurasiMenit() { return durasiMenit; }
    public double getHarga() { return harga; }
    public String getThumbnailFoto() { return thumbnailFoto; }
}
