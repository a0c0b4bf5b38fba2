/*
 * Holds one entry of tutupId, tglTutup and keterangan as strings set once in the constructor.
 * tglTutup stays as text, so any date comparison needs parsing by the caller.
 */
package com.example.koneksistudio.model;

public class JadwalTutupModel {
    private String tutupId;
    private String tglTutup;
    private String keterangan;

    public JadwalTutupModel(String tutupId, String tglTutup, String keterangan) {
        this.tutupId = tutupId;
        this.tglTutup = tglTutup;
        this.keterangan = keterangan;
    }

    public String getTutupId() { return tutupId; }
    public String getTglTutup() { return tglTutup; }
    public String getKeterangan() { return keterangan; }
}
