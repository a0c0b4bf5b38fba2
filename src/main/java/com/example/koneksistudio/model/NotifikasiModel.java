/*
 * Holds one entry of six strings and a boolean isRead. The strings are fixed at construction,
 * while setRead can flip isRead later.
 */
package com.example.koneksistudio.model;

public class NotifikasiModel {
    private String notifId;
    private String tipeNotif;
    private String targetId;
    private String judul;
    private String pesan;
    private boolean isRead;
    private String createdAt;

    public NotifikasiModel(String notifId, String tipeNotif, String targetId, String judul, String pesan, boolean isRead, String createdAt) {
        this.notifId = notifId;
        this.tipeNotif = tipeNotif;
        this.targetId = targetId;
        this.judul = judul;
        this.pesan = pesan;
        this.isRead = isRead;
        this.createdAt = createdAt;
    }

    public String getNotifId() { return notifId; }
    public String getTipeNotif() { return tipeNotif; }
    public String getTargetId() { return targetId; }
    public String getJudul() { return judul; }
    public String getPesan() { return pesan; }
    /**
     * Named isRead() rather than getIsRead(), which follows the JavaBeans pattern for booleans, so
     * bean-based tools see a property called read.
     */
    public boolean isRead() { return isRead; }
    public String getCreatedAt() { return createdAt; }
    public void setRead(boolean read) { isRead = read; }
}
