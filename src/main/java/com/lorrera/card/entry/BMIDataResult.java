/*
 * Mutable holder for one height and weight measurement. It keeps weight, height, BMI, result text,
 * result code, resultDev and the test date, all as strings behind plain getters and setters.
 * Nothing here converts or checks the values, and mBMI is not derived from mWeight and mHeight, so
 * whoever fills the object must set all three.
 */
package com.lorrera.card.entry;

/**
 * 身高体重测量结果
 */
public class BMIDataResult {
    private String mWeight;
    private String mHeight;
    private String mBMI;
    private String result;
    private String resultCode;
    private String resultDev;
    private String testDate;

    public String getmWeight() {
        return mWeight;
    }

    public void setmWeight(String mWeight) {
        this.mWeight = mWeight;
    }

    public String getmHeight() {
        return mHeight;
    }

    public void setmHeight(String mHeight) {
        this.mHeight = mHeight;
    }

    public String getmBMI() {
        return mBMI;
    }

    public void setmBMI(String mBMI) {
        this.mBMI = mBMI;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultDev() {
        return resultDev;
    }

    public void setResultDev(String resultDev) {
        this.resultDev = resultDev;
    }

    public String getTestDate() {
        return testDate;
    }

    public void setTestDate(String testDate) {
        this.testDate = testDate;
    }
}
