/*
 * Plain holder for a module check: two PSAM serials, a module serial, hex info, a string result
 * code and an int check type. Each field has a getter and setter with no validation.
 */
package com.belvolix.cardlibrary.card.vo;

public class CardCheckResult {
    private String pSam1;
    private String pSam2;
    private String moduleInfo;
    private String hexInfo;
    /**
     * Unlike the int resultCode of the native return data, this result code is a String.
     */
    private String resultCode;
    /**
     * 检测类型
     */
    private int checkType;

    /**
     * 获取PSAM1 SN
     *
     * @return PSAM1 SN
     */
    public String getpSam1() {
        return pSam1;
    }

    public void setpSam1(String pSam1) {
        this.pSam1 = pSam1;
    }

    /**
     * 获取PSAM2 SN
     *
     * @return PSAM2 SN
     */
    public String getpSam2() {
        return pSam2;
    }

    public void setpSam2(String pSam2) {
        this.pSam2 = pSam2;
    }

    /**
     * 获取模块序列号
     *
     * @return 模块序列号
     */
    public String getModuleInfo() {
        return moduleInfo;
    }

    public void setModuleInfo(String moduleInfo) {
        this.moduleInfo = moduleInfo;
    }

    /**
     * 获取HEX信息
     */
    public String getHexInfo() {
        return hexInfo;
    }

    public void setHexInfo(String hexInfo) {
        this.hexInfo = hexInfo;
    }

    /**
     * 检测返回码
     *
     * @return 检测返回码
     */
    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public int getCheckType() {
        return checkType;
    }

    public void setCheckType(int checkType) {
        this.checkType = checkType;
    }
}
