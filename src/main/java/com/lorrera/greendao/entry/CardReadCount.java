/*
 * Plain data holder for one record: a long id, a creation date kept as a String, and five int
 * counts, each with a getter and a setter. Nothing here validates or computes anything, so
 * whatever is set is returned as is.
 */
package com.lorrera.greendao.entry;

public class CardReadCount {
    private long id;
    private String creDate;
    private int CARD_FJ;
    private int CARD_JC;
    private int CARD_CT;
    private int CARD_SCAN;
    private int CARD_SFZ;
    /**
     * Arguments are stored in declaration order, so swapping two int arguments silently swaps
     * their counts.
     */
    public CardReadCount(long id, String creDate, int CARD_FJ, int CARD_JC,
            int CARD_CT, int CARD_SCAN, int CARD_SFZ) {
        this.id = id;
        this.creDate = creDate;
        this.CARD_FJ = CARD_FJ;
        this.CARD_JC = CARD_JC;
        this.CARD_CT = CARD_CT;
        this.CARD_SCAN = CARD_SCAN;
        this.CARD_SFZ = CARD_SFZ;
    }
    /**
     * Leaves id and every count at 0 and creDate null until the setters are called.
     */
    public CardReadCount() {
    }
    public long getId() {
        return this.id;
    }
    public void setId(long id) {
        this.id = id;
    }
    public String getCreDate() {
        return this.creDate;
    }
    public void setCreDate(String creDate) {
        this.creDate = creDate;
    }
    public int getCARD_FJ() {
        return this.CARD_FJ;
    }
    public void setCARD_FJ(int CARD_FJ) {
        this.CARD_FJ = CARD_FJ;
    }
    public int getCARD_JC() {
        return this.CARD_JC;
    }
    public void setCARD_JC(int CARD_JC) {
        this.CARD_JC = CARD_JC;
    }
    public int getCARD_CT() {
        return this.CARD_CT;
    }
    public void setCARD_CT(int CARD_CT) {
        this.CARD_CT = CARD_CT;
    }
    public int getCARD_SCAN() {
        return this.CARD_SCAN;
    }
    public void setCARD_SCAN(int CARD_SCAN) {
        this.CARD_SCAN = CARD_SCAN;
    }
    public int getCARD_SFZ() {
        return this.CARD_SFZ;
    }
    public void setCARD_SFZ(int CARD_SFZ) {
        this.CARD_SFZ = CARD_SFZ;
    }

}
