/*
 * Holds one user entry of userId, namaLengkap, email and whatsappNo as strings fixed at
 * construction. None of them are checked or normalized, so each getter returns exactly what the
 * caller passed.
 */
package com.example.koneksistudio.model;

public class PelangganModel {
    private String userId;
    private String namaLengkap;
    private String email;
    private String whatsappNo;

    public PelangganModel(String userId, String namaLengkap, String email, String whatsappNo) {
        this.userId = userId;
        this.namaLengkap = namaLengkap;
        this.email = email;
        this.whatsappNo = whatsappNo;
    }

    public String getUserId() { return userId; }
    public String getNamaLengkap() { return namaLengkap; }
    public String getEmail() { return email; }
    public String getWhatsappNo() { return whatsappNo; }
}
