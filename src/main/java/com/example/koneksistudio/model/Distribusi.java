/*
 * Holds one row of seven string fields, from reservasiId to uploadTgl, set once in the constructor
 * and read through getters. Nothing is parsed, so gdriveLink and uploadTgl keep whatever text was
 * passed in.
 */
package com.example.koneksistudio.model;

public class Distribusi {
    private String reservasiId;
    private String invoiceNo;
    private String namaLengkap;
    private String paketNm;
    /**
     * Stored as given; the constructor does not check it, so it may be null or empty.
     */
    private String gdriveLink;
    private String statusKirim;
    private String uploadTgl;

    public Distribusi(String reservasiId, String invoiceNo, String namaLengkap,
                      String paketNm, String gdriveLink, String statusKirim, String uploadTgl) {
        this.reservasiId = reservasiId;
        this.invoiceNo = invoiceNo;
        this.namaLengkap = namaLengkap;
        this.paketNm = paketNm;
        this.gdriveLink = gdriveLink;
        this.statusKirim = statusKirim;
        this.uploadTgl = uploadTgl;
    }

    public String getReservasiId() { return reservasiId; }
    public String getInvoiceNo() { return invoiceNo; }
    public String getNamaLengkap() { return namaLengkap; }
    public String getPaketNm() { return paketNm; }
    public String getGdriveLink() { return gdriveLink; }
    public String getStatusKirim() { return statusKirim; }
    public String getUploadTgl() { return uploadTgl; }
}
