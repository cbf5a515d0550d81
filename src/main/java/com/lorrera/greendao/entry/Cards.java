/*
 * Holds one card-read row, filled either in one call by the full constructor or field by field
 * through the setters after the empty constructor.
 */
package com.lorrera.greendao.entry;

/**
 * Plain entity for one successful read: an id (the read time in epoch ms), the card type and the
 * date and time kept as strings. Nothing checks their formats. The no-argument constructor leaves
 * every string null.
 */
public class Cards {
    /**
     * Because id is a primitive long, an unset id is 0, never null, until setId is called.
     */
    private long id;
    private String cardTyp;
    private String creDate;
    private String creTime;
    /**
     * Arguments are assigned in the order declared, so swapping two String arguments at a call
     * site still compiles.
     */
    public Cards(long id, String cardTyp, String creDate, String creTime) {
        this.id = id;
        this.cardTyp = cardTyp;
        this.creDate = creDate;
        this.creTime = creTime;
    }
    public Cards() {
    }
    public long getId() {
        return this.id;
    }
    public void setId(long id) {
        this.id = id;
    }
    public String getCardTyp() {
        return this.cardTyp;
    }
    public void setCardTyp(String cardTyp) {
        this.cardTyp = cardTyp;
    }
    public String getCreDate() {
        return this.creDate;
    }
    public void setCreDate(String creDate) {
        this.creDate = creDate;
    }
    public String getCreTime() {
        return this.creTime;
    }
    public void setCreTime(String creTime) {
        this.creTime = creTime;
    }

}
