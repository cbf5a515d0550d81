/*
 * Java face of a native library: every method here is declared native and the class keeps no
 * fields, so each call goes straight into the library loaded when the class initializes. Results
 * come back as an int code, a string, or one of the two data holder classes.
 */
package com.belvolix.card;

/**
 * Every method is native, so package, class and method names must stay matched to the BelvolixCard
 * library's symbols.
 */
public class CardNative {



    public native int openSerial(String devPath, int baud);
    public native int closeSerial();
    public native CardListenerReData startCardListener(String outTime);
    public native CardListenerReData throughCard();//直通车
    public native int stopCardListener();
    public native CardNativeReturnData readM1(String keyType, String key);
    public native CardNativeReturnData readM1UID();
    public native CardNativeReturnData readChipCard(boolean jiaMi);
    public native CardNativeReturnData readDGyh();
    public native CardNativeReturnData readXM4442();
    public native CardNativeReturnData readChipCardBJ();

    public native CardNativeReturnData readIDCard();
    public native CardNativeReturnData readSXJC();
    public native CardNativeReturnData readSXJC1();
    public native CardNativeReturnData readBank();
    public native CardNativeReturnData readTSicardNingbo();
    public native CardNativeReturnData getHexVersionInfo();
    public native CardNativeReturnData checkMoudle();
    public native CardNativeReturnData checkPSAM();
    public native CardNativeReturnData updateHex(String hexFilPath, String hexFileName);
    public native String sendcommsg(String data);
    public native void setLog(int isDebug);
    public native CardNativeReturnData getVersionName();


    static {
        // Runs once, at class initialization; if the library can't be found, an
        // UnsatisfiedLinkError is thrown there and no method in this class can be used.
        System.loadLibrary("BelvolixCard");
    }
}
