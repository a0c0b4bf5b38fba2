/*
 * Holds one entry of six strings and an int activeSt, fixed at construction. It implements
 * Serializable, so the whole object can be written and read back with Java serialization.
 */
package com.example.koneksistudio.model;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape, and adding or
 * retyping a field makes older serialized copies unreadable.
 */
public class MetodeModel implements Serializable {
    private String metodeId;
    private String tipeMetode;
    private String namaMetode;
    private String rekeningNo;
    private String atasNama;
    private String qrisGambarUrl;
    private int activeSt;

    public MetodeModel(String metodeId, String tipeMetode, String namaMetode, String rekeningNo, String atasNama, String qrisGambarUrl, int activeSt) {
        this.metodeId = metodeId;
        this.tipeMetode = tipeMetode;
        this.namaMetode = namaMetode;
        this.rekeningNo = rekeningNo;
        this.atasNama = atasNama;
        this.qrisGambarUrl = qrisGambarUrl;
        this.activeSt = activeSt;
    }

    public String getMetodeId() { return metodeId; }
    public String getTipeMetode() { return tipeMetode; }
    public String getNamaMetode() { return namaMetode; }
    public String getRekeningNo() { return rekeningNo; }
    public String getAtasNama() { return atasNama; }
    public String getQrisGambarUrl() { return qrisGambarUrl; }
    public int getActiveSt() { return activeSt; }
}
