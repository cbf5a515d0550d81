/*
 * Runs as a started Android service that drives a card-reader module over a serial port and
 * reports what it reads through in-process broadcasts. onCreate opens the port. onStartCommand
 * then branches on the intent action. A find request starts a thread that blocks in the native
 * listener and hands the returned hex to dealData. dealData picks a reader by the first byte and
 * either decodes the data at once or queues a further native read on readThreadPool. Hardware,
 * module, PSAM and SAMID queries run on commandThreadPool and return a CardCheckResult. The static
 * M1_* fields and isFind are shared between the intent handler and these worker threads.
 */
package com.lorrera.card;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.belvolix.cardlibrary.card.vo.CardCheckResult;
import com.lorrera.card.util.FastJsonUtil;
import com.lorrera.card.util.LibraryConstants;
import com.lorrera.jnicard.OcrCardNative;
import com.lorrera.jnicard.entry.CardData;
import com.lorrera.jnicard.entry.CardInfo;
import com.lorrera.jnicard.util.DigitalTrans;
import com.lorrera.jnicard.util.YsCardUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 查询以及监听相关
 */
public class HiCardServer extends Service {
    /**
     * Runs the one-shot query and close-listener commands; a cached pool makes threads as needed,
     * so several queries can reach the same native object at once.
     */
    private ExecutorService commandThreadPool = Executors.newCachedThreadPool();
    /**
     * Runs the card-read tasks queued by dealData, at most ten at a time.
     */
    private ExecutorService readThreadPool = Executors.newFixedThreadPool(10);
    public static final String CARD_FIND_OPEN = "com.lorrera.card.find.START";//开始查卡
    public static final String CARD_FIND_CLOSE = "com.lorrera.card.find.CLOSE";//查卡关闭
    public static final String INTENT_EXTRA_CARDTYPE = "CARD_TYPE";//查询的卡类型
    public static final String CARD_CHECK = "com.lorrera.card.HEX.READ";//读取底层模块信息
    public static final String CARD_HEX_VERSION = "com.lorrera.card.HEX.VERSION";//读取硬件版本信息
    public static final String CARD_SAMID = "com.lorrera.card.SAMID.READ";//读取SAMID信息
    public static final String CARD_UPDATE_HEX = "com.lorrera.card.UPDATE_HEX";//更新硬件
    /**
     * Each find intent can overwrite the three M1_* fields; read tasks use whatever values are
     * current when they run. Being static, the values outlive one service instance.
     */
    public static String M1_ADDR = "4"; //采集的M1地址
    public static String M1_PASS = "FFFFFFFFFFFF"; //采集的M1密码
    public static String M1_TAG = ""; //采集的卡标志
    public static final String CARD_PSAM = "com.lorrera.card.PSAM";//读取PSAM信息
    /**
     * Read only in onCreate, so a change takes effect only before the service is created.
     */
    public static String devPort = "/dev/ttyHSL1"; //串口路径
    /**
     * Comes from the find intent's CARD_TYPE extra and is passed to startCardListener as is, so it
     * is null when the extra is missing.
     */
    private String mModule;
    /**
     * Charset used to decode scan-code data in dealData.
     */
    public static String mCharsetName = "gbk";
    private Object lockObject = new Object();
    /**
     * Written by the listener thread and read on the main thread, hence volatile. It is true from
     * the start of a listener call until dealData gets a non-empty result; it stays true if the
     * result is empty.
     */
    private volatile boolean isFind = false;
    private CardThread cardThread;
    private OcrCardNative ocrCardNative;
    private LocalBroadcastManager localBroadcastManager;//发送广播


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can't bind; they drive the service only with startService
        // intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ocrCardNative = new OcrCardNative();
        cardThread = new CardThread();
        Log.d("HiCardServer", devPort);
        // The open result is only logged; later commands call the native methods whatever the code
        // was.
        int code = ocrCardNative.openSerial(devPort);
        Log.d("HiCardServer", "串口开启:" + code);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Intents that are null or have no action are ignored, and so is any action not matched
        // below.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if (action.equals(CARD_FIND_OPEN)) {
                //用户可以自行选择查询的机具
                mModule = intent.getStringExtra(INTENT_EXTRA_CARDTYPE);
                // The tag is reset when absent so a previous FJYK tag can't carry into this
                // search, while address and password keep their last values.
                if (intent.getStringExtra("M1_TAG") != null) {
                    M1_TAG = intent.getStringExtra("M1_TAG");
                } else {
                    M1_TAG = "";
                }
                if (intent.getStringExtra("M1_ADDR") != null) {
                    M1_ADDR = intent.getStringExtra("M1_ADDR");
                }
                if (intent.getStringExtra("M1_PASS") != null) {
                    M1_PASS = intent.getStringExtra("M1_PASS");
                }
                try {
                    // Runs on the main thread and returns after about 100 ms. Each find intent
                    // starts another listener thread, apart from any that is still waiting.
                    cardThread.startCardFind();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if (action.equals(CARD_FIND_CLOSE)) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        ocrCardNative.closeCardListener();
                    }
                };
                // A close is sent only while a listener is marked pending; once a card has been
                // found, isFind is false and the request is dropped.
                if (isFind) {
                    commandThreadPool.submit(runnable);
                }
            } else if (action.equals(CARD_HEX_VERSION)) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // The version string is forwarded unchanged. The module check also uses
                        // check type 1, so receivers tell the two apart by which field is set.
                        String hexByte = ocrCardNative.checkHexVersion();
                        Log.d("HiCardServer", "硬件信息：" + hexByte);
                        CardCheckResult cardCheckResult = new CardCheckResult();
                        cardCheckResult.setHexInfo(hexByte);
                        cardCheckResult.setCheckType(1); //返回的类型的1
                        sendCardCheckResult(cardCheckResult);
                    }
                };
                commandThreadPool.submit(runnable);
            } else if (action.equals(CARD_CHECK)) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // The raw module string is logged, then turned into readable module info
                        // by YsCardUtil.checkModule for the result.
                        String moduleByte = ocrCardNative.checkModule();
                        Log.d("HiCardServer", moduleByte);
                        Log.d("HiCardServer", "模块信息：" + YsCardUtil.checkModule(moduleByte));
                        CardCheckResult cardCheckResult = new CardCheckResult();
                        cardCheckResult.setModuleInfo(YsCardUtil.checkModule(moduleByte));
                        cardCheckResult.setCheckType(1); //返回的类型的1
                        sendCardCheckResult(cardCheckResult);
                    }
                };
                commandThreadPool.submit(runnable);
            } else if (action.equals(CARD_PSAM)) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Read from the captured intent when the task runs; -1 is passed to
                        // psamReset when the extra is absent.
                        int psamType = intent.getIntExtra("PASM_TYPE", -1);
                        String samStr = ocrCardNative.psamReset(psamType);
                        Log.d("HiCardServer", "psam检测结果：" + samStr);
                        CardCheckResult cardCheckResult = new CardCheckResult();
                        cardCheckResult.setpSam(samStr);
                        cardCheckResult.setCheckType(3); //返回的类型的3
                        sendCardCheckResult(cardCheckResult);
                    }
                };
                commandThreadPool.submit(runnable);
            } else if (action.equals(CARD_SAMID)) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        String readSAMID = ocrCardNative.readSAMID();
                        Log.d("HiCardServer", "readSAMID：" + readSAMID);
                        CardCheckResult cardCheckResult = new CardCheckResult();
                        // A non-empty SAMID hex is converted to bytes, reduced by
                        // YsCardUtil.getSAMID and decoded with the platform default charset; null
                        // or empty is passed through as it came.
                        if (!TextUtils.isEmpty(readSAMID)) {
                            byte[] samIdBytes = YsCardUtil.getSAMID(DigitalTrans.hexStringToBytes(readSAMID));
                            cardCheckResult.setSAMID(new String(samIdBytes));
                        } else {
                            cardCheckResult.setSAMID(readSAMID);
                        }
                        cardCheckResult.setCheckType(2); //返回的类型的2
                        sendCardCheckResult(cardCheckResult);
                    }
                };
                commandThreadPool.submit(runnable);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 处理得到的卡数据
     */
    private void dealData(String readCardStr) {
        // Runs on the listener thread. Magnetic-stripe and scan data are decoded from these same
        // bytes right here. Contact, contactless and ID cards need further native reads, so those
        // go to readThreadPool. If conversion gives null or no bytes, nothing is broadcast and
        // isFind stays set.
        byte[] data = DigitalTrans.hexStringToBytes(readCardStr);
        if (data != null && data.length > 0) { //说明找到卡了
            // Masking makes the signed byte 0..255, so 0x81 compares as 129 rather than -127.
            final int mCode = data[0] & 0xff;
            Log.d("HiCardServer", "mCode:" + mCode);
            final boolean isContactCard = (mCode == 0x01);
            // Cleared before dispatch, so later close requests are dropped even for an unknown
            // code.
            isFind = false;
            if (mCode == 0x01) { //接触卡
                Runnable runnable = new Runnable() {
                    public void run() {
                        Log.d("HiCardServer", HiCardServer.M1_TAG);
                        CardInfo cardInfoA = null;
                        // The FJYK tag selects the 4442 memory read instead of readSSCard.
                        if (!TextUtils.isEmpty(HiCardServer.M1_TAG) && HiCardServer.M1_TAG.equals("FJYK")) {
                            ocrCardNative.reset4442();
                            String hex4442 = ocrCardNative.apdu4442(0, 512);
                            // A failed read (null, or too short for the field below) is reported
                            // like a failed readSSCard.
                            if (hex4442 == null || hex4442.length() < 440) {
                                cardInfoA = new CardInfo();
                                cardInfoA.setCardTypeZH("接触卡");
                                cardInfoA.setResultCode(LibraryConstants.CARD_READ_FAIL); //采集失败
                                cardInfoA.setCardType(LibraryConstants.CARD_JC);
                                sendCardData(cardInfoA);
                                return;
                            }
                            // Characters 420..439 are 20 hex digits, which is 10 bytes (bytes 210
                            // to 219 of the dump). They are decoded with the default charset and
                            // trimmed to form the card number.
                            String oriHex = hex4442.substring(420, 440);

                            cardInfoA = new CardInfo();
                            String cardNo = new String(DigitalTrans.hexStringToBytes(oriHex));
                            cardInfoA.setCardNo(cardNo.trim());
                            // Unlike the failure path, no card type is set here.
                            cardInfoA.setResultCode(LibraryConstants.CARD_READ_SUCCESS);
                            cardInfoA.setCardTypeZH("接触卡");
                            sendCardData(cardInfoA);
                        } else {
                            // On success the native CardInfo is forwarded with its own fields; on
                            // failure a fresh CardInfo carries only type, label and failure code.
                            CardData cardData = ocrCardNative.readSSCard();
                            if (cardData.getErrorCode() == 0) { //表示采集成功
                                CardInfo cardInfo = cardData.getCardInfo();
                                cardInfo.setResultCode(LibraryConstants.CARD_READ_SUCCESS); //采集成功
                                cardInfo.setCardTypeZH("接触卡");
                                sendCardData(cardInfo);
                            } else {
                                CardInfo cardInfo = new CardInfo();
                                cardInfo.setCardTypeZH("接触卡");
                                cardInfo.setResultCode(LibraryConstants.CARD_READ_FAIL); //采集失败
                                cardInfo.setCardType(LibraryConstants.CARD_JC);
                                sendCardData(cardInfo);
                            }
                        }
                    }
                };
                readThreadPool.submit(runnable);
            } else if (mCode == 0x02) { //非接卡
                Runnable runnable = new Runnable() {
                    public void run() {

                        // The UID is read first and on its own. If that fails it stays empty, and
                        // both the success and the failure result still carry it, so a failed
                        // block read can report a UID.
                        CardData cardData = ocrCardNative.readM1UID();
                        String uid ="";
                        if(cardData.getErrorCode() == 0){
                            uid = cardData.getCardInfo().getUid();
                        }
                        CardInfo cardInfo = null;
                        // Uses the M1_ADDR and M1_PASS values current when this task runs, not
                        // those from when the card was detected.
                        cardData = ocrCardNative.readM1Card(M1_ADDR, M1_PASS);
                        if (cardData.getErrorCode() == 0) { //表示采集成功
                            cardInfo = cardData.getCardInfo();
                            cardInfo.setUid(uid);
                            cardInfo.setResultCode(LibraryConstants.CARD_READ_SUCCESS);
                            cardInfo.setCardTypeZH("非接卡");
                            sendCardData(cardInfo);
                        } else {
                            cardInfo = new CardInfo();
                            cardInfo.setUid(uid);
                            cardInfo.setCardTypeZH("非接卡");
                            cardInfo.setResultCode(LibraryConstants.CARD_READ_FAIL); //采集失败
                            cardInfo.setCardType(LibraryConstants.CARD_FJ);
                            sendCardData(cardInfo);
                        }
                    }
                };
                readThreadPool.submit(runnable);
            } else if (mCode == 0x03) { //磁条卡
                CardInfo cardInfo = new CardInfo();
                // Decoded from the listener's bytes on the listener thread; no further native call
                // is made.
                String ctNo = YsCardUtil.readCTData(data);
                Log.d("HiCardServer", ctNo);
                cardInfo.setCardNo(ctNo);
                cardInfo.setCardType(LibraryConstants.CARD_CT);
                cardInfo.setResultCode(LibraryConstants.CARD_READ_SUCCESS);
                cardInfo.setCardTypeZH("磁条卡");
                sendCardData(cardInfo);
            } else if (mCode == 0x04) { //扫码
                CardInfo cardInfo = new CardInfo();
                // Decoded with mCharsetName, which defaults to gbk.
                String scanNo = YsCardUtil.readScanData(data, mCharsetName);
                cardInfo.setCardNo(scanNo);
                cardInfo.setCardType(LibraryConstants.CARD_TXM);
                cardInfo.setResultCode(LibraryConstants.CARD_READ_SUCCESS);
                cardInfo.setCardTypeZH("扫码");
                sendCardData(cardInfo);
            } else if (mCode == 0x05) { //身份证
                Runnable runnable = new Runnable() {
                    public void run() {
                        CardData cardData = ocrCardNative.readIDCard();
                        if (cardData.getErrorCode() == 0) { //表示采集成功
                            CardInfo cardInfo = cardData.getCardInfo();
                            cardInfo.setResultCode(LibraryConstants.CARD_READ_SUCCESS); //采集成功
                            cardInfo.setCardTypeZH("身份证");
                            if (cardInfo.getBmpFile() != null) {
                                // The packed photo is unpacked into a fixed-size buffer and
                                // decoded by BitmapFactory. It is then sent as Base64 JPEG in
                                // backup01. If decoding yields null, bitmapToBase64 returns null.
                                byte[] bmpBytes = new byte[38862];
                                YsCardUtil.unpack(cardInfo.getBmpFile(), bmpBytes);
                                Bitmap bitmap = BitmapFactory.decodeByteArray(bmpBytes, 0, bmpBytes.length);
                                cardInfo.setBackup01(bitmapToBase64(bitmap));
                            }
                            // Cleared in every success case so the raw photo data is not
                            // serialised into the JSON.
                            cardInfo.setBmpFile(null);
                            cardInfo.setCardType(LibraryConstants.CARD_SFZ);
                            sendCardData(cardInfo);
                        } else {
                            CardInfo cardInfo = new CardInfo();
                            cardInfo.setCardTypeZH("身份证");
                            cardInfo.setResultCode(LibraryConstants.CARD_READ_FAIL); //采集失败
                            cardInfo.setCardType(LibraryConstants.CARD_SFZ);
                            sendCardData(cardInfo);
                        }
                    }
                };
                readThreadPool.submit(runnable);
            } else {
                // Unknown codes are only logged; no result is broadcast.
                Log.d("HiCardServer", "---" + data[0]);
            }
        }
    }

    /**
     * Returns null for a null bitmap. Otherwise it encodes a quality-100 JPEG. Flag 0 is
     * Base64.DEFAULT, which breaks lines every 76 characters.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                // Closing a ByteArrayOutputStream has no effect, so toByteArray still works after
                // it and the second close in finally is harmless.
                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, 0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Card results go out as JSON in extra "cardData" with action com.belvolix.CARD_DATA. Only
     * receivers registered with LocalBroadcastManager in this process get them.
     */
    private void sendCardData(CardInfo cardInfo) {
        String cardJson = FastJsonUtil.toJson(cardInfo);
        Intent cardDataIntent = new Intent();
        cardDataIntent.putExtra("cardData", cardJson);
        cardDataIntent.setAction("com.belvolix.CARD_DATA"); //发送广播
        cardDataIntent.setPackage(getPackageName());
        localBroadcastManager.sendBroadcast(cardDataIntent);
    }

    /**
     * Check results use the same extra key but action com.belvolix.CARD_CHECK. checkType is 1 for
     * hardware version and module, 2 for SAMID, 3 for PSAM.
     */
    public void sendCardCheckResult(CardCheckResult cardCheckResult) {
        String cardJson = FastJsonUtil.toJson(cardCheckResult);
        Intent cardDataIntent = new Intent();
        cardDataIntent.putExtra("cardData", cardJson);
        cardDataIntent.setAction("com.belvolix.CARD_CHECK"); //发送广播
        cardDataIntent.setPackage(getPackageName());
        localBroadcastManager.sendBroadcast(cardDataIntent);
    }

    /**
     * Closes the serial port opened in onCreate.
     */
    public void onDestroy() {
        super.onDestroy();
        ocrCardNative.closeSerial();
    }

    /**
     * Not a Thread itself: each startCardFind call spawns a new plain Thread. Because the method
     * is synchronized on this one instance and sleeps inside, two calls start listeners at least
     * 100 ms apart.
     */
    class CardThread {
        public synchronized void startCardFind() throws InterruptedException {
            Runnable runnable = new Runnable() {
                public void run() {
                    Log.e("HiCardServer", "mModule: " + mModule);
                    // Set on the new thread just before it blocks. The caller's 100 ms sleep
                    // delays onStartCommand, but nothing orders this write before a following
                    // close intent.
                    isFind = true;
                    // Blocks until the native listener returns, then processes the hex on this
                    // same thread.
                    String hex = ocrCardNative.startCardListener(mModule);
                    Log.e("HiCardServer", String.valueOf(hex));
                    dealData(hex);
                }
            };
            new Thread(runnable).start();
            Thread.sleep(100);
        }
    }

    /**
     * A standalone check of the substring(420, 440) decoding used on the FJYK path. It prints the
     * decoded text and the hex length, and the service never calls it.
     */
    public static void main(String[] args) {
        String hex = "A2131091FFFF8115FFFFFFFFFFFFFFFFFFFFFFFFFFD27600000400FFFFFFFFFF61DB12F2DEA2B8AC48E1BE89C0931D12FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF61DB12F2DEA2B8AC48E1BE89C0931D12FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF84B933B578EF55D461ECAEEA6112260587D3C71E98A6B052FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF30313536393432302020";
        String oriHex = hex.substring(420, 440);
        System.out.println(new String(DigitalTrans.hexStringToBytes(oriHex)));
        System.out.println(hex.length());
    }
}
