/*
 * Mutable bean of the options that start a card read: the card type to look for, the fj_addr and
 * fj_pwd strings, an m1Tag string and the isUID and isPsam flags. The public no-argument
 * constructor and the setter pairs let a JSON mapper build it from text and write it back.
 */
package com.lorrera.card.entry;

/**
 * 开启读卡参数 (HiCardInterface.openModule 的 JSON)
 */
public class CardInParameter {
    private String startCardType;
    private String fj_addr;
    private String fj_pwd;
    private String m1Tag;
    /**
     * When the no-argument constructor is used and nothing sets them, both flags stay false and
     * every string stays null.
     */
    private boolean isUID;
    private boolean isPsam;

    public CardInParameter() {
    }

    public String getStartCardType() {
        return startCardType;
    }

    public void setStartCardType(String startCardType) {
        this.startCardType = startCardType;
    }

    public String getFj_addr() {
        return fj_addr;
    }

    public void setFj_addr(String fj_addr) {
        this.fj_addr = fj_addr;
    }

    public String getFj_pwd() {
        return fj_pwd;
    }

    public void setFj_pwd(String fj_pwd) {
        this.fj_pwd = fj_pwd;
    }

    public String getM1Tag() {
        return m1Tag;
    }

    public void setM1Tag(String m1Tag) {
        this.m1Tag = m1Tag;
    }

    public boolean isUID() {
        return isUID;
    }

    public void setUID(boolean UID) {
        isUID = UID;
    }

    public boolean isPsam() {
        return isPsam;
    }

    public void setPsam(boolean psam) {
        isPsam = psam;
    }
}
