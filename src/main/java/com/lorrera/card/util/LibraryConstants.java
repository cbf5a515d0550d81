/*
 * Holds the library's shared constants: result codes for card reads, broadcast action and extra
 * names, card type codes, string tags for M1 card variants, M1 settings, and log and storage
 * paths. Every member is a static final field. The four paths are built once, when the class is
 * first loaded, from Environment.getExternalStorageDirectory(). LoggerUtil reads LOG_TAG and
 * LOG_FILE_DIR when it sets up console and file logging.
 */
package com.lorrera.card.util;

import android.os.Environment;

import java.io.File;

/**
 * 常量类
 */
public class LibraryConstants {

    /**
     * 卡片类型
     */
    public @interface CardType {
    }

    /**
     * 读卡回调相关
     * *****************************************************************************
     */
    public static final String CARD_READ_SUCCESS = "00000"; //读卡成功
    /**
     * Both result codes are Strings, so callers must compare them with equals() rather than ==.
     */
    public static final String CARD_READ_FAIL = "99999"; //读卡失败

    /**
     * 身份证 广播相关
     * *****************************************************************************
     */
    public static final String RECEIVER_ACTION = "com.belvolix.CARD_DATA";//身份证广播
    /**
     * This is a second action string next to RECEIVER_ACTION, and its value differs only in its
     * last segment.
     */
    public static final String RECEIVER_ACTION_CHECK = "com.belvolix.CARD_CHECK";//身份证广播 模糊搜索
    /**
     * This is the Intent extra name under which card data is carried with the actions above.
     */
    public static final String RECEIVER_EXTRA_KEY = "cardData";//传输key

    /**
     * 定义卡片类型 常量
     * *****************************************************************************
     */
    public static final String CARD_JC = "1";
    /**
     * The type codes run from "1" to "5" with no duplicates, so each code matches exactly one
     * constant in this group.
     */
    public static final String CARD_FJ = "2"; //福建
    public static final String CARD_CT = "3";
    public static final String CARD_TXM = "4"; //条形码
    public static final String CARD_SFZ = "5"; //二代证


    /**
     * M1卡类型(TAG)
     * *****************************************************************************
     */
    public static final String M1_CARD = "readFJ";

    /**
     * These tags are plain strings. Most field names start with M1_, but CT_RSZY does not. Several
     * values also differ from their field names (M1_TX holds "TXRY" and M1_QIDAO holds "QDUYH"),
     * so refer to each tag by its constant rather than rebuilding it from the name.
     */
    public static final String M1_CSSY = "CSSY";
    public static final String M1_TX = "TXRY";
    public static final String M1_XYEY = "XYEY";
    public static final String M1_CZSY = "CZSY";
    public static final String M1_SZET = "SZET";
    public static final String M1_DCFFY = "DCFFY";
    public static final String M1_HBXK = "HBXK";
    public static final String M1_AHSL = "AHSL";
    public static final String M1_ZZZX = "ZZZX";
    public static final String M1_NON = "NON";//空卡
    public static final String M1_XAYKT = "XAYKT";
    public static final String M1_ZMD = "ZMD";
    public static final String CT_RSZY = "RSZY";
    public static final String M1_BJT = "BJT";
    public static final String M1_SJZDS = "SJZDS";
    public static final String M1_JMJKK = "JMJKK";
    public static final String M1_ZCET = "ZCET";
    public static final String M1_DGYH = "DGYH";
    public static final String M1_BANK = "BANK";//M1银行IC段卡
    public static final String M1_YIHE = "YIHE";
    public static final String M1_QIDAO = "QDUYH";
    public static final String M1_NINGBO = "NBSB";
    public static final String M1_SMYK = "SMYK";

    public static final String M1TAG = ""; //M1

    /**
     * M1 卡密码
     * *****************************************************************************
     */
    public static final String fjAddr = "41";
    public static final String fjPwd = "000000000000";

    /**
     * 日志路径， 日志Tag 设置
     * *****************************************************************************
     */
    public static final String LOG_TAG = "HF_LOG"; //TF 日志tag
    /**
     * Each path is the external storage root followed by a "Belvolix" folder, evaluated during
     * static initialization. LoggerUtil.initXLog passes LOG_FILE_DIR to its FilePrinter as the
     * folder for log files.
     */
    public static final String LOG_FILE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Belvolix" + File.separator + "TFLog";  //TF 日志文件路径
    /**
     * This is the only path here that ends with File.separator, so a file name can be appended to
     * it directly; the other three need a separator added first.
     */
    public static final String SFZ_FILE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Belvolix" + File.separator + "face" + File.separator; //身份证照片 缓存路径
    public static final String DOWN_FILE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Belvolix" + File.separator + "Download"; //TF 文件下载路径
    public static final String SQLITE_FILE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Belvolix" + File.separator + "SQLite2";  //TF sqlite 数据库存放路径


}
