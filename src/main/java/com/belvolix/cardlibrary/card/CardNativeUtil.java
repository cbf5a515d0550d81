/*
 * Singleton wrapper over one CardNative instance that forwards serial, listener, APDU and
 * card-read calls. Most read methods return the native result only when it is non-null and its
 * resultCode is 0 or more, and return null otherwise. The string-returning methods give "" in that
 * case instead. Every showLog call ends in an int overload with an empty body, so logging has no
 * effect. The constructor is private, so getInstance is the only way in, and all callers share one
 * mNative.
 */
package com.belvolix.cardlibrary.card;

import android.text.TextUtils;

import com.belvolix.card.CardListenerReData;
import com.belvolix.card.CardNative;
import com.belvolix.card.CardNativeReturnData;

public class CardNativeUtil {
    /**
     * This is the single native handle, shared by every caller through the singleton. Nothing in
     * this class synchronizes calls on it.
     */
    CardNative mNative = new CardNative();

    /**
     * 打开串口
     */
    public void openSerial() {
    }

    /**
     * 打开串口
     */
    public void openSerial(String port , int baudrate) {
        // The native return code goes only to showLog, which discards it, so the caller cannot see
        // whether the open worked.
        int openSerialResult = mNative.openSerial(port,baudrate);
        showLog(openSerialResult, "openSerial");
    }

    /**
     * 关闭串口
     */
    public void closeSerial() {
        int closeSerialResult = mNative.closeSerial();
        showLog(closeSerialResult, "closeSerial");
    }

    /**
     * 设置日志
     */
    public void setLog(int level) {
        // The level is passed to showLog where a result code would normally go.
        mNative.setLog(level);
        showLog(level, "日志显示开关");
    }

    public String sendcommsg(String apduStr) {

        // The APDU string and the native reply are passed through unchanged, with no null or code
        // check.
        return mNative.sendcommsg(apduStr);
    }

    public CardListenerReData startCardListener(String timeout) {
        // The result is logged only when timeout is non-empty, and is returned without a
        // resultCode check.
        CardListenerReData cardListenerReData = mNative.startCardListener(timeout);
        if (!TextUtils.isEmpty(timeout)){
            showLog(cardListenerReData, "startCardListener : "+timeout);
        }
        return cardListenerReData;
    }

    public CardListenerReData throughCard() {
        // This is a plain pass-through with no null or resultCode check, unlike the read methods
        // below.
        return mNative.throughCard();
    }

    public int stopCardListener() {
        return mNative.stopCardListener();
    }

    /**
     * 获取公共库版本号
     *
     * @return
     */
    public String getVersionName() {
        // The version is taken from the result's cardNo field. A null result or a null cardNo
        // gives "".
        CardNativeReturnData cardNativeReturnData = mNative.getVersionName();
        showLog(cardNativeReturnData, "getVersionName");
        if (cardNativeReturnData != null) {
            if (cardNativeReturnData.cardNo != null) {
                return cardNativeReturnData.cardNo;
            }

        }
        return "";
    }
    public String checkPSAM(){
      CardNativeReturnData cardNativeReturnData = mNative.checkPSAM();
        showLog(cardNativeReturnData, "checkPSAM");
        if (cardNativeReturnData != null) {
            // Example: resultCode 0 returns cardNo, which may itself be null, while -1 or a null
            // result gives "".
            if (cardNativeReturnData.resultCode >= 0) {
                return cardNativeReturnData.cardNo;
            }
        }
        return "";
    }
    public CardNativeReturnData readChipCard(boolean isPsam) {
        // The pattern repeats across the read methods: resultCode 0 or more returns the whole
        // object, and a negative code or null result returns null.
        CardNativeReturnData cardNativeReturnData = mNative.readChipCard(isPsam);
        showLog(cardNativeReturnData, "readChipCard");
        if (cardNativeReturnData != null) {
            if (cardNativeReturnData.resultCode >= 0) {
                return cardNativeReturnData;
            }
        }
        return null;
    }
    public CardNativeReturnData readChipCardBJ() {
        CardNativeReturnData cardNativeReturnData = mNative.readChipCardBJ();
        showLog(cardNativeReturnData, "readChipCardBJ");
        if (cardNativeReturnData != null) {
            if (cardNativeReturnData.resultCode >= 0) {
                return cardNativeReturnData;
            }
        }
        return null;
    }
    public CardNativeReturnData  readDGYH() {
        CardNativeReturnData cardNativeReturnData = mNative.readDGyh();

        if (cardNativeReturnData != null) {
            showLog(cardNativeReturnData, "无psam readDGyh");
            if (cardNativeReturnData.resultCode >= 0) {
                return cardNativeReturnData;
            }
        }
        return null;
    }
    public CardNativeReturnData  readSMYK() {
        // readSMYK delegates to the native readXM4442.
        CardNativeReturnData cardNativeReturnData = mNative.readXM4442();

        if (cardNativeReturnData != null) {
            showLog(cardNativeReturnData, "无psam readSMYK");
            if (cardNativeReturnData.resultCode >= 0) {
                return cardNativeReturnData;
            }
        }
        return null;
    }
    public CardNativeReturnData  readTSicardNingbo() {
        CardNativeReturnData cardNativeReturnData = mNative.readTSicardNingbo();

        if (cardNativeReturnData != null) {
            showLog(cardNativeReturnData, "psam readNingbo");
            if (cardNativeReturnData.resultCode >= 0) {
                return cardNativeReturnData;
            }
        }
        return null;
    }
    public CardNativeReturnData readBank(){
        CardNativeReturnData cardNativeReturnData = mNative.readBank();

        if (cardNativeReturnData != null) {
            showLog(cardNativeReturnData, "readBank");
            if (cardNativeReturnData.resultCode >= 0) {
                return cardNativeReturnData;
            }
        }
        return null;
    }
    public CardNativeReturnData readSXJC(){
        CardNativeReturnData cardNativeReturnData = mNative.readSXJC();

        if (cardNativeReturnData != null) {
            showLog(cardNativeReturnData, "readSXJC");
            if (cardNativeReturnData.resultCode >= 0) {
                return cardNativeReturnData;
            }
        }
        return null;
    }
    public CardNativeReturnData  readSXJC1() {
        CardNativeReturnData cardNativeReturnData = mNative.readSXJC1();// 无PASM

        if (cardNativeReturnData != null) {
            showLog(cardNativeReturnData, "无psam readSXJC1");
            if (cardNativeReturnData.resultCode >= 0) {
                return cardNativeReturnData;
            }
        }
        return null;

    }
    //身份证IDCARD
    public CardNativeReturnData readIDCard() {
        CardNativeReturnData cardNativeReturnData = mNative.readIDCard();
        showLog(cardNativeReturnData, "readIDCard");
        if (cardNativeReturnData != null) {
            if (cardNativeReturnData.resultCode >= 0) {
                return cardNativeReturnData;
            }
        }
        return null;
    }

    // M1卡
    public CardNativeReturnData readM1(String keyType,String key) {
        // An empty keyType or key returns null before any native call, so a null result here can
        // also mean bad arguments.
        if (TextUtils.isEmpty(keyType)||TextUtils.isEmpty(key)){
            return null;
        }
        CardNativeReturnData cardNativeReturnData = mNative.readM1(keyType,key);
        showLog(cardNativeReturnData, "readM1 : "+keyType+" , "+key);
        if (cardNativeReturnData != null) {
            if (cardNativeReturnData.resultCode >= 0) {
                return cardNativeReturnData;
            }
        }

        return null;
    }
    
    public String readM1Uid(){
        // No logging happens here. On a null result or a negative code the method returns ""
        // rather than null.
        CardNativeReturnData cardNativeReturnData = mNative.readM1UID();

        if (cardNativeReturnData != null) {
            if (cardNativeReturnData.resultCode >= 0) {
                return cardNativeReturnData.cardNo;
            }
        }
        return "";
    }

    /**
     * 处理返回CardNativeReturnData日志
     * @param cardNativeReturnData cardNative返回参数
     * @param title 备注
     */
    private void showLog(final CardNativeReturnData cardNativeReturnData, String title) {
        // Both overloads skip a null result. The int overload they forward to has an empty body,
        // so these calls produce no output.
        if (cardNativeReturnData != null) {
            showLog(cardNativeReturnData.resultCode, title);
        }
    }
    /**
     * The listener result is reduced to its resultCode, like the return-data overload above.
     */
    private void showLog(final CardListenerReData cardListenerReData, String title) {
        if (cardListenerReData != null) {
            showLog(cardListenerReData.resultCode, title);
        }
    }

    // 日志输出已关闭
    private void showLog(int resultCode, String title) {
    }
    
    /**
     * Being private, the constructor forces all access through getInstance.
     */
    private CardNativeUtil() {
    }

    /**
     * Class initialization of this holder runs once, on the first getInstance call, so every
     * caller receives the same object without explicit locking.
     */
    private static class SingletonLoader {
        private static final CardNativeUtil INSTANCE = new CardNativeUtil();
        
    }
    
    public static CardNativeUtil getInstance() {
        return SingletonLoader.INSTANCE;
    }
}
