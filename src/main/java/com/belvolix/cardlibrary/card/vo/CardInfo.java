/*
 * Serializable record of one card read, holding result and type codes, personal and card numbers,
 * device ids, and dates. setCardType keeps cardTypeZH in step by mapping the code through
 * autoSetCardTypeZH. setCardTypeZH can still overwrite the label afterwards. All other fields are
 * plain get and set. toString covers most fields but leaves out districtCode, Department,
 * EffectDate, ExpireDate and address.
 */
package com.belvolix.cardlibrary.card.vo;

import com.belvolix.cardlibrary.card.BelvolixConstants;
import com.lorrera.card.util.LibraryConstants;

import java.io.Serializable;

/**
 * 卡信息
 */
public class CardInfo implements Serializable {

    /**
     * A fixed serialVersionUID lets serialized instances load again as long as the class changes
     * stay compatible. Changing this value makes earlier serialized data fail to load.
     */
    private static final long serialVersionUID = 8026198876199889291L;
    /**
     * 返回码
     */
    private String resultCode;
    /**
     * 卡类型
     * 1 接触卡
     * 2 非接卡
     * 3 磁条卡
     * 4 一维码/二维码
     * 5 身份证
     */
    private String cardType;
    /**
     * The label is derived from cardType each time setCardType runs.
     */
    private String cardTypeZH;
    /**
     * 卡号
     */
    private String cardNo;
    /**
     * 人员名称
     */
    private String cardName;
    /**
     * 居民身份证号
     */
    private String idCardNo;

    /**
     * 机具编号
     */
    private String deviceId;
    /**
     * 计算机编号
     */
    private String computerId;
    /**
     * 医保卡号
     */
    private String socialSecurityCardNo;
    /**
     * 社保卡密码
     */
    private String socialSecurityPwd;
    /**
     * 性别
     */
    private String sex;
    /**
     * 民族
     */
    private String nation;
    /**
     * uid
     */
    private String uid;
    /**
     * 卡号SN
     */
    private String cardNoSN;
    /**
     * UUID
     */
    private String uuid;
    /**
     * 预留数据
     */
    private String backup01;
    /**
     * The field is public, so it can be written directly as well as through setDistrictCode.
     */
    public String districtCode;
    /**
     * These four fields are capitalized, so their setters assign them without "this".
     */
    private String Department;
    private String EffectDate;
    private String ExpireDate;
    private String address;

    /**
     * This constructor leaves every field null, including cardTypeZH. autoSetCardTypeZH does not
     * run, so the label is null rather than CARD_OTHER_ZH.
     */
    public CardInfo() {
    }

    /**
     * The annotation comes from LibraryConstants, not BelvolixConstants. The type goes through
     * setCardType, so new CardInfo("123", "5") gets cardTypeZH 身份证.
     */
    public CardInfo(String cardNo, @LibraryConstants.CardType String cardType) {
        this.setCardNo(cardNo);
        this.setCardType(cardType);
    }

    /**
     * 部门代码
     *
     * @return 部门代码
     */
    public String getDepartment() {
        return Department;
    }

    public void setDepartment(String department) {
        Department = department;
    }

    /**
     * 生效时间
     *
     * @return 生效时间
     */

    public String getEffectDate() {
        return EffectDate;
    }

    public void setEffectDate(String effectDate) {
        EffectDate = effectDate;
    }

    /**
     * 截止时间
     *
     * @return 截止时间
     */

    public String getExpireDate() {
        return ExpireDate;
    }


    public void setExpireDate(String expireDate) {
        ExpireDate = expireDate;
    }


    private void autoSetCardTypeZH(String cardType) {
        // null or any other code, such as "6" or "01", gives CARD_OTHER_ZH.
        if (BelvolixConstants.CARD_JC.equals(cardType)) {
            setCardTypeZH(BelvolixConstants.CARD_JC_ZH);
        } else if (BelvolixConstants.CARD_FJ.equals(cardType)) {
            setCardTypeZH(BelvolixConstants.CARD_FJ_ZH);
        } else if (BelvolixConstants.CARD_CT.equals(cardType)) {
            setCardTypeZH(BelvolixConstants.CARD_CT_ZH);
        } else if (BelvolixConstants.CARD_TXM.equals(cardType)) {
            setCardTypeZH(BelvolixConstants.CARD_TXM_ZH);
        } else if (BelvolixConstants.CARD_SFZ.equals(cardType)) {
            setCardTypeZH(BelvolixConstants.CARD_SFZ_ZH);
        } else {
            setCardTypeZH(BelvolixConstants.CARD_OTHER_ZH);
        }

    }

    public String getCardType() {
        return cardType;
    }

    /**
     * The field is set before the label. A later setCardTypeZH overrides the label, and a further
     * setCardType resets it.
     */
    public void setCardType(String cardType) {
        this.cardType = cardType;
        autoSetCardTypeZH(cardType);
    }

    public String getDistrictCode() {
        return districtCode;
    }

    public void setDistrictCode(String districtCode) {
        this.districtCode = districtCode;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public String getNation() {
        return nation;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public String getIdCardNo() {
        return idCardNo;
    }

    public void setIdCardNo(String idCardNo) {
        this.idCardNo = idCardNo;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getComputerId() {
        return computerId;
    }

    public void setComputerId(String computerId) {
        this.computerId = computerId;
    }

    public String getSocialSecurityCardNo() {
        return socialSecurityCardNo;
    }

    public void setSocialSecurityCardNo(String socialSecurityCardNo) {
        this.socialSecurityCardNo = socialSecurityCardNo;
    }

    public String getSocialSecurityPwd() {
        return socialSecurityPwd;
    }

    public void setSocialSecurityPwd(String socialSecurityPwd) {
        this.socialSecurityPwd = socialSecurityPwd;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getCardNoSN() {
        return cardNoSN;
    }

    public void setCardNoSN(String cardNoSN) {
        this.cardNoSN = cardNoSN;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getBackup01() {
        return backup01;
    }

    public void setBackup01(String backup01) {
        this.backup01 = backup01;
    }

    public String getCardTypeZH() {
        return cardTypeZH;
    }

    /**
     * The label is stored as given, with no check against cardType.
     */
    public void setCardTypeZH(String cardTypeZH) {
        this.cardTypeZH = cardTypeZH;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        // The output includes socialSecurityPwd in full. It omits districtCode, Department,
        // EffectDate, ExpireDate and address.
        return "CardInfo{" +
                "resultCode='" + resultCode + '\'' +
                ", cardType='" + cardType + '\'' +
                ", cardTypeZH='" + cardTypeZH + '\'' +
                ", cardNo='" + cardNo + '\'' +
                ", cardName='" + cardName + '\'' +
                ", idCardNo='" + idCardNo + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", sex='" + sex + '\'' +
                ", nation='" + nation + '\'' +
                ", computerId='" + computerId + '\'' +
                ", socialSecurityCardNo='" + socialSecurityCardNo + '\'' +
                ", socialSecurityPwd='" + socialSecurityPwd + '\'' +
                ", uid='" + uid + '\'' +
                ", cardNoSN='" + cardNoSN + '\'' +
                ", uuid='" + uuid + '\'' +
                ", backup01='" + backup01 + '\'' +
                '}';
    }
}
