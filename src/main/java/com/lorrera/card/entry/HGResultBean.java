/*
 * Holds one blood pressure reading: sys, dia, pul, result text, result code and test date, all
 * kept as strings. It has setters but no getters, so its values come back out only through
 * toString.
 */
package com.lorrera.card.entry;

/**
 * 血压计测量结果
 */
public class HGResultBean {
    private String sys;
    private String dia;
    private String pul;
    private String result;
    private String resultCode;
    private String testDate;

    public void setSys(String sys) {
        this.sys = sys;
    }

    public void setDia(String dia) {
        this.dia = dia;
    }

    public void setPul(String pul) {
        this.pul = pul;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public void setTestDate(String testDate) {
        this.testDate = testDate;
    }

    /**
     * A null field prints as 'null' inside the quotes, so an unset value and the literal text null
     * look the same.
     */
    @Override
    public String toString() {
        return "HGResultBean{" +
                "sys='" + sys + '\'' +
                ", dia='" + dia + '\'' +
                ", pul='" + pul + '\'' +
                ", result='" + result + '\'' +
                ", resultCode='" + resultCode + '\'' +
                ", testDate='" + testDate + '\'' +
                '}';
    }
}
