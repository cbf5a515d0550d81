/*
 * Plain result record filled by native calls: an int code, many optional string fields and an
 * error message.
 */
package com.belvolix.card;

public class CardNativeReturnData {
    /**
     * Status code set with each result; string fields the native side leaves unset stay null.
     */
    public int resultCode;
    public String cardNo;
    public String name;
    public String sex;
    public String nation;
    public String birthday;
    public String address;
    public String idCardNo;
    public String expire;
    public String department;

    public String sATR;
    public String sReset;
    public String sVersion;
    public String sIssu;
    public String idCode;
    public String districtCode;
    public String ssckey;
    private String socialSecurityPwd;

    public String computerId; //电脑ID 
    public String computerNo; //电脑自编号

    public String errorMsg;
}
