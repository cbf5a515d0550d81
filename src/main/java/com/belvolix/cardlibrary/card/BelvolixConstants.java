/*
 * Shared string constants: a log tag, read result codes, the broadcast action with its permission
 * and extra key, and five card-type codes with their Chinese labels.
 */
package com.belvolix.cardlibrary.card;

public class BelvolixConstants {
    public static final String LOG_TAG = "card";

    /**
     * These codes are strings, so a check has to compare the exact five characters with equals,
     * not a numeric value.
     */
    public static final String CARD_READ_SUCCESS = "00000";
    public static final String CARD_READ_FAIL = "99999";
    /**
     * 接收广播所需android权限申请
     */
    public static final String RECEIVER_SEND_PERMISSION = "com.belvolix.RECV_CARD_DATA_PERMISSION";
    /**
     * 接收广播地址
     */
    public static final String RECEIVER_ACTION = "com.belvolix.CARD_DATA";
    public static final String RECEIVER_EXTRA_KEY = "cardData";
    /**
     * 卡类型
     */
    public @interface CardType {
    }

    /**
     * CardInfo.autoSetCardTypeZH maps each code to its _ZH label. The CardType annotation above is
     * empty and checks nothing.
     */
    public static final String CARD_JC = "1";
    public static final String CARD_FJ = "2";
    public static final String CARD_CT = "3";
    public static final String CARD_TXM = "4";
    public static final String CARD_SFZ = "5";
    public static final String CARD_JC_ZH = "接触卡";
    public static final String CARD_FJ_ZH = "非接卡";
    public static final String CARD_CT_ZH = "磁条卡";
    public static final String CARD_TXM_ZH = "一维码/二维码";
    public static final String CARD_SFZ_ZH = "身份证";


    /**
     * This is the label used when a code matches none of the five types.
     */
    public static final String CARD_OTHER_ZH = "未知卡类型";

}
