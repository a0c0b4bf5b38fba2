/*
 * Holds one Serializable promo record of fifteen values: nine strings, three doubles and three
 * ints. All are set in one constructor and read through getters, with no checks between related
 * values.
 */
package com.example.koneksistudio.model;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the serialized form is tied to the exact field list and
 * types.
 */
public class PromoModel implements Serializable {
    private String promoId, promoNm, kodePromo, tipePotongan;
    private double potonganNominal, minPembelian, maksPotongan;
    private int kuotaPromo, wajibUploadSt, activeSt;
    /**
     * Dates and times are kept as separate strings. To check whether a moment falls in the range,
     * a caller must combine mulaiTgl with mulaiJam and selesaiTgl with selesaiJam itself.
     */
    private String mulaiTgl, selesaiTgl, mulaiJam, selesaiJam, instruksiSyarat;

    /**
     * The argument order differs from the field declarations: wajibUploadSt sits between
     * selesaiJam and instruksiSyarat, and activeSt comes last, so positional calls must match this
     * signature exactly.
     */
    public PromoModel(String promoId, String promoNm, String kodePromo, String tipePotongan,
                      double potonganNominal, double minPembelian, double maksPotongan, int kuotaPromo,
                      String mulaiTgl, String selesaiTgl, String mulaiJam, String selesaiJam,
                      int wajibUploadSt, String instruksiSyarat, int activeSt) {
        this.promoId = promoId;
        this.promoNm = promoNm;
        this.kodePromo = kodePromo;
        this.tipePotongan = tipePotongan;
        this.potonganNominal = potonganNominal;
        this.minPembelian = minPembelian;
        this.maksPotongan = maksPotongan;
        this.kuotaPromo = kuotaPromo;
        this.mulaiTgl = mulaiTgl;
        this.selesaiTgl = selesaiTgl;
        this.mulaiJam = mulaiJam;
        this.selesaiJam = selesaiJam;
        this.wajibUploadSt = wajibUploadSt;
        this.instruksiSyarat = instruksiSyarat;
        this.activeSt = activeSt;
    }

    public String getPromoId() { return promoId; }
    public String getPromoNm() { return promoNm; }
    public String getKodePromo() { return kodePromo; }
    public String getTipePotongan() { return tipePotongan; }
    public double getPotonganNominal() { return potonganNominal; }
    public double getMinPembelian() { return minPembelian; }
    public double getMaksPotongan() { return maksPotongan; }
    public int getKuotaPromo() { return kuotaPromo; }
    public String getMulaiTgl() { return mulaiTgl; }
    public String getSelesaiTgl() { return selesaiTgl; }
    public String getMulaiJam() { return mulaiJam; }
    public String getSelesaiJam() { return selesaiJam; }
    public int getWajibUploadSt() { return wajibUploadSt; }
    public String getInstruksiSyarat() { return instruksiSyarat; }
    public int getActiveSt() { return activeSt; }
}
