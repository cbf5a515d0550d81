/*
 * Drives a serial-port card reader module as an Android Service: start intents choose card
 * reading, a module self-check or a PSAM slot check, and each path writes one command frame, waits
 * for the reply and picks the next command from it. Commands are staged in mBuffer and written by
 * a short-lived SendingThread started through startCardLinster, while ReadThread feeds every chunk
 * into onDataReceived, which buffers chunks until an end frame and hands the whole reply to
 * onDataDeal or onDataDeal_checkModule. Per-read state lives in the static readCardType and
 * readCount plus isFJ and readIdCardCount, so a multi-step read advances one reply at a time.
 * Results leave as JSON broadcasts from sendCardData or sendCardCheckResult, and handler messages
 * -100, -98 and -96 act as timeouts that close or reopen the port.
 */
package com.lorrera.card.server;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.belvolix.card.CardNativeReturnData;
import com.belvolix.cardlibrary.card.CardNativeUtil;
import com.belvolix.cardlibrary.card.vo.CardCheckResult;
import com.belvolix.cardlibrary.card.vo.CardInfo;
import com.lanvitec.convert.Rgb24Converter;
import com.lanvitec.idcard.IdCardReader;
import com.lorrera.card.util.CardAnalyUtil;
import com.lorrera.card.util.LibraryConstants;
import com.lorrera.card.util.LoggerUtil;
import com.lorrera.greendao.common.BelvolixDaoUtil;
import com.lorrera.serialporttool.SerialPort;
import com.lorrera.serialporttool.util.ByteUtil;
import com.lorrera.serialporttool.util.CardCommandUtil;
import com.lorrera.serialporttool.util.DigitalTrans;
import com.lorrera.serialporttool.util.FastJsonUtil;
import com.lorrera.serialporttool.util.SerialPortUtil;
import com.lorrera.serialporttool.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Card（CPU卡 M1卡 二代证 ）服务.
 */
public class HiNewCardServer extends Service {
    /**
     * Current step of the multi-command read in readFJ; static, so it survives across service
     * instances. -2 is the first step and is restored when a type 2 card is detected or a read
     * completes.
     */
    private static int readCount = -2;
    /**
     * How replies are read, chosen from byte 7 of a search reply: -1 no card, 1 to 6 the reported
     * card kinds, 0x10 for reply code 0x16, and 0 right after a new search command. ReadThread
     * also reads it to decide its 800 ms pause, and the close and check actions test it for 0x10.
     */
    public static int readCardType = 0;
    /**
     * Once set by a type 2 or type 5 detection, later replies are not reclassified by byte 7,
     * because in follow-up replies that byte holds payload data; cleared only when openSerialPort
     * opens a new port.
     */
    private boolean isFJ = false;
    private boolean isPsam = false;
    private boolean isUID = false;
    protected OutputStream mOutputStream;
    private InputStream mInputStream;
    private SendingThread mSendingThread;
    private ReadThread mReadThread;
    protected SerialPort mSerialPort;//SerialPort
    /**
     * Monitor held by SendingThread around its write, so two sending threads never write to the
     * port at the same time.
     */
    private final Object sDecodeLock = new Object();

    /**
     * Routes complete replies: true sends them to onDataDeal_checkModule, false to onDataDeal;
     * while true, a failed port open sends no failure broadcast.
     */
    private boolean isCheckModule;
    /**
     * Set from the short self-check reply and carried into the later firmware result; being
     * static, it and mHexInfo stay readable after the service stops.
     */
    public static String mModuleInfo;
    public static String mHexInfo;
    /**
     * -1 means a module self-check; 0x01 or 0x02 selects a PSAM slot for the PSAM check. Reset to
     * -1 once a PSAM result is sent.
     */
    private int check_PASM = -1;
    /**
     * Intent actions handled by onStartCommand; any other action is ignored.
     */
    public static final String HI_SO_CARD_SERVER_OPEN = "com.belvolix.jso.cardServer.open";
    public static final String HI_SO_CARD_SERVER_CLOSE = "com.belvolix.jso.cardServer.close";
    public static final String HI_SO_CARD_SERVER_CHECK_MODULE = "com.belvolix.jso.cardServer.checkModule";
    public static final String HI_SO_CARD_SERVER_PASM = "com.belvolix.jso.cardServer.PASM";
    /**
     * Extra keys read from the open and PSAM intents.
     */
    public static final String INTENT_EXTRA_CARDTYPE = "CARD_TYPE";
    public static final String INTENT_EXTRA_UID = "isUid";
    public static final String INTENT_EXTRA_PSAM = "isPsam";
    public static final String INTENT_EXTRA_CHECK_PSAN = "PASM_TYPE";
    public static final String INTENT_EXTRA_ADDR = "addr";
    public static final String INTENT_EXTRA_PWD = "pwd";
    public static final String INTENT_EXTRA_M1TAG = "m1Tag";
    /**
     * Decimal block address as text; readCardUUID divides it by 4 for the sector and readCard
     * writes it as two hex digits.
     */
    private String fj_addr = "60";
    /**
     * Only its first 12 characters go into the authentication command.
     */
    private String fj_pwd = "FFFFFFFFFFFFFF";
    private String m1Tag = "";
    /**
     * Letters A to F select search types in sendCardStartCommand; the default ABCDE gives the bit
     * sum 62.
     */
    private String startCardType = "ABCDE";
    /**
     * Set to readJc when a type 1 card is found; readSO acts only on that value, and
     * openSerialPort clears it.
     */
    private String cardSoType = "";

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance and reused for every ID card decode in case 5 of
        // onDataDeal.
        iDCardDevice = new IdCardReader();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; all control arrives through start intents.
        return null;
    }

    /**
     * Dispatches the four actions; every action except close ends in openSerialPort, which reuses
     * an open port or opens a new one and then sends the first command of the chosen mode.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            //自动读卡
            if (intent.getAction().equals(HI_SO_CARD_SERVER_OPEN)) {
                try {
                    // Extras missing from the intent keep the values of the previous open, except
                    // m1Tag, which becomes null, and the two booleans, which fall back to false.
                    startCardType = intent.hasExtra(INTENT_EXTRA_CARDTYPE) ? intent.getStringExtra(INTENT_EXTRA_CARDTYPE) : startCardType;
                    fj_addr = intent.hasExtra(INTENT_EXTRA_ADDR) ? intent.getStringExtra(INTENT_EXTRA_ADDR) : fj_addr;
                    fj_pwd = intent.hasExtra(INTENT_EXTRA_PWD) ? intent.getStringExtra(INTENT_EXTRA_PWD) : fj_pwd;
                    isUID = intent.getBooleanExtra(INTENT_EXTRA_UID, false);
                    m1Tag = intent.getStringExtra(INTENT_EXTRA_M1TAG);
                    isPsam = intent.getBooleanExtra(INTENT_EXTRA_PSAM, false);
                    // Must be false before openSerialPort, which otherwise sends a module query
                    // instead of the search command.
                    isCheckModule = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                openSerialPort();
                //关闭刷卡
            } else if (intent.getAction().equals(HI_SO_CARD_SERVER_CLOSE)) {
                LoggerUtil.i_file("HI_SO_CARD_SERVER_CLOSE :" + readCardType);
                // Only the 0x10 state gets a stop-search command; in any other state the close
                // action does nothing. Removing -100 keeps the watchdog from reopening the port
                // afterwards.
                if (readCardType == 0x10) {
                    closeCardLinster();
                    mHandler.removeMessages(-100);
                }
                //模块自检
            } else if (intent.getAction().equals(HI_SO_CARD_SERVER_CHECK_MODULE)) {
                // Outside the 0x10 state the check starts at once; in it, isCheckModule stays
                // false until the stop command has been sent and the pause below has passed.
                isCheckModule = readCardType != 0x10;
                check_PASM = -1;
                // Self-check timeout: after 15 s message -98 closes the port unless
                // sendCardCheckResult cancels it first.
                mHandler.sendEmptyMessageDelayed(-98, 15000);
                if (readCardType == 0x10) {
                    //关闭自动寻卡
                    closeCardLinster();
                    try {
						/*
						需要等待停止寻卡的硬件回复
						 */
                        Thread.sleep(1500);
                        // The sleep blocks the thread running onStartCommand for 1.5 s; setting
                        // the flag only afterwards keeps the reply to the stop command on the
                        // onDataDeal path.
                        isCheckModule = true;
                        openSerialPort();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    openSerialPort();
                }

                //PSAM自检
            } else if (intent.getAction().equals(HI_SO_CARD_SERVER_PASM)) {
                if (readCardType == 0x10) {
                    //关闭自动寻卡
                    closeCardLinster();
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                isCheckModule = true;
                // A missing PASM_TYPE extra leaves -1, which openSerialPort treats as a plain
                // module self-check.
                check_PASM = intent.getIntExtra(INTENT_EXTRA_CHECK_PSAN, -1);
                // PSAM timeout: after 3 s message -96 closes the port and stops the service.
                mHandler.sendEmptyMessageDelayed(-96, 3000);
                openSerialPort();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 打开串口
     */
    private void openSerialPort() {
        // An already-open port is reused, so repeated start intents only resend a command; a new
        // port gets a fresh ReadThread and resets the per-session flags isFJ and cardSoType.
        if (mSerialPort == null) {
            try {
                mSerialPort = SerialPortUtil.getInstance().openSerialPort();
                mOutputStream = mSerialPort.getOutputStream();
                mInputStream = mSerialPort.getInputStream();
                mReadThread = new ReadThread();
                mReadThread.start();
                isFJ = false;
                cardSoType = "";
            } catch (SecurityException | IOException | InvalidParameterException ignored) {
                if (!isCheckModule) {
                    // A failed open is reported as a failed CARD_FJ read; mSerialPort stays null,
                    // so the command chosen below is never written because startCardLinster needs
                    // an open port.
                    sendCardData(null, LibraryConstants.CARD_FJ);
                }
            }
            LoggerUtil.i_file("打开串口 :" + mSerialPort);
        }
        // Locks on the service, the same monitor as onDataReceived, so leftover chunks from an
        // earlier exchange are dropped before the new command's reply arrives.
        synchronized (this) {
            byteList.clear();
        }
        // The self-check always starts with query 4; its short reply leads onDataDeal_checkModule
        // to send query 3.
        if (isCheckModule) {
            if (check_PASM != -1) {
                sendQueryModuleData(check_PASM);
            } else {
                //模块检测
                sendQueryModuleData(4);
            }
        } else {
            sendCardStartCommand(startCardType);
        }
    }

    /**
     * 查询固件信息
     *
     * @param type 检测类型： 查询固件：-1 PSAM卡1：0x01 PSAM卡2：0x02 查询模块信息：0x03 自检查询：0x04
     */
    private void sendQueryModuleData(int type) {
        String result = "";
        switch (type) {
            case -1://查询固件
                result = CardCommandUtil.getCmd(CardCommandUtil.CMD_BEEP);
                break;
            case 0x01://PSAM卡1
                result = CardCommandUtil.getCmd(CardCommandUtil.CMD_ColdReset + "0D");
                break;
            case 0x02://PSAM卡2
                result = CardCommandUtil.getCmd(CardCommandUtil.CMD_ColdReset + "0E");
                break;
            case 0x03://根据位查询模块信息
                result = CardCommandUtil.getCmd(CardCommandUtil.CMD_APP);
                break;
            case 0x04://自检查询
                result = CardCommandUtil.getCmd(CardCommandUtil.CMD_QUERY_CARD);
                break;
            default:
                break;
        }
        LoggerUtil.i_file("读取固件hex信息：" + result);
        // mBuffer must be set before startCardLinster, because the new SendingThread copies it
        // when constructed.
        mBuffer = ByteUtil.hexStr2bytes(result);
        //线程开始工作
        startCardLinster();
    }

    /**
     * Builds the search command from the requested types: each letter adds its bit (A 2, B 4, C 8,
     * D 16, E 32, F 64), other characters are ignored and repeats add again, so AA gives 4 like B,
     * and an empty string gives 0. For ABCDE the sum is 62; formatting with %02d and parsing back
     * leaves 62, which algorismToHEXString converts for appending to CMD_START_CARD. readCardType
     * is reset to 0 so the next reply is classified afresh.
     */
    private void sendCardStartCommand(String cardType) {
        char[] cardTypeLetters = cardType.toUpperCase().toCharArray();
        int cardTypeBits = 0;
        for (int i = 0, len = cardTypeLetters.length; i < len; i++) {
            if (cardTypeLetters[i] == 'A') {
                cardTypeBits += 2;
            } else if (cardTypeLetters[i] == 'B') {
                cardTypeBits += 4;
            } else if (cardTypeLetters[i] == 'C') {
                cardTypeBits += 8;
            } else if (cardTypeLetters[i] == 'D') {
                cardTypeBits += 16;
            } else if (cardTypeLetters[i] == 'E') {
                cardTypeBits += 32;
            } else if (cardTypeLetters[i] == 'F') {
                cardTypeBits += 64;
            }
        }
        String cardTypeHex = DigitalTrans.algorismToHEXString(Integer.parseInt(String.format("%02d", cardTypeBits)));
        String cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_START_CARD + cardTypeHex);
        LoggerUtil.i_file("寻卡指令 :" + cmd);
        mBuffer = ByteUtil.hexStr2bytes(cmd);
        readCardType = 0;
        //线程开始工作
        startCardLinster();
    }

    /**
     * Replaces any previous sending thread: the old one is interrupted, which ends its 50 ms wait
     * early, and a new thread writes the current mBuffer once. Nothing is sent while no port is
     * open.
     */
    private void startCardLinster() {
        if (mSerialPort != null) {
            if (mSendingThread != null) {
                if (!mSendingThread.isInterrupted()) {
                    mSendingThread.interrupt();
                }
                mSendingThread = null;
            }
            synchronized (SendingThread.class) {
                if (mSendingThread == null) {
                    mSendingThread = new SendingThread();
                    mSendingThread.start();
                }
            }
        }
    }

    private StringBuffer mCardNo = new StringBuffer();
    /**
     * Payload of the reply to the authentication command, saved in step -1 of readFJ and passed to
     * CardAnalyUtil.analysisFj in step 0.
     */
    private String uidHexStr = "";

    /**
     * Called on ReadThread for each chunk; the chunk is trimmed to the bytes actually read and
     * appended. When CardCommandUtil.isEnd reports that the chunk ends a frame, all buffered
     * chunks are parsed as one reply and the list is cleared. Any exception while parsing closes
     * the port and broadcasts a failed CARD_FJ read.
     */
    private synchronized void onDataReceived(final byte[] sourceByte, final int size) {
        byte[] byteArray = new byte[size];
        System.arraycopy(sourceByte, 0, byteArray, 0, size);
        byteList.add(byteArray);
        if (CardCommandUtil.isEnd(byteArray)) {
            try {
                if (isCheckModule) {
                    onDataDeal_checkModule(byteList);
                } else {
                    onDataDeal(byteList);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LoggerUtil.e_file("Exception :" + e.toString());
                closeSerialPort();
                sendCardData(null, LibraryConstants.CARD_FJ);
            }
            byteList.clear();
        }
    }

    /**
     * 处理返回的数据信息（读模块固件版本）
     *
     * @param byteList
     */
    private void onDataDeal_checkModule(ArrayList<byte[]> byteList) {
        if (byteList != null) {
            // The buffered chunks are joined in arrival order before conversion to hex.
            byte[] bytes = DigitalTrans.copyByte(byteList);
            String hexStr = DigitalTrans.bytesToHexString(bytes);
            // Only replies whose hex starts with fafbfcfd are handled; others are ignored and the
            // caller still clears the chunks. The first 14 hex characters are bytes 0 to 6 and the
            // last 4 are the final two bytes, so substring(14, length - 4) is the payload from
            // byte 7 on.
            String regulers = "^fafbfcfd+(.*?)+";// 正则表达式
            Pattern pattern = Pattern.compile(regulers);
            Matcher matcher = pattern.matcher(hexStr.toLowerCase());
            if (matcher.find()) {
                LoggerUtil.i_file("HiBase--hexStr: " + hexStr);
                CardCheckResult cardCheckResult = null;
                // Self-check sequence: the reply to query 4 is short and byte 7 holds the module
                // bits, so query 3 is sent next; the reply to query 3 has byte 4 of at least 0x3C
                // and carries the firmware text, which ends the check with success.
                if (check_PASM == -1) {
                    if (bytes[6] == 0x00) {
                        cardCheckResult = new CardCheckResult();
                        if (bytes[4] >= 0x3C) {
                            String hexInfo = DigitalTrans.hexStringToString(hexStr.substring(14, hexStr.length() - 4), 2);
                            LoggerUtil.i_file("固件版本信息：:" + hexInfo);
                            mHexInfo = hexInfo;
                            // 获得版本号
                            mHandler.removeMessages(-98);
                            closeSerialPort();
                            cardCheckResult.setCheckType(1);
                            cardCheckResult.setHexInfo(hexInfo);
                            cardCheckResult.setModuleInfo(mModuleInfo);
                            cardCheckResult.setResultCode(LibraryConstants.CARD_READ_SUCCESS);
                            sendCardCheckResult(cardCheckResult);
                            // The service stops itself after a self-check result, success or
                            // failure.
                            stopSelf();
                        } else {
                            // Byte 7 as a binary string, decoded by checkModule into the module
                            // list.
                            String moduleBits = DigitalTrans.bytes2BinaryStr(bytes[7]);
                            LoggerUtil.i_file("模块检测:" + checkModule(moduleBits));
                            mModuleInfo = checkModule(moduleBits);
                            sendQueryModuleData(3);
                        }
                    } else {
                        // A non-zero status in byte 6 ends the self-check as a failure.
                        closeSerialPort();
                        cardCheckResult = new CardCheckResult();
                        cardCheckResult.setCheckType(1);
                        cardCheckResult.setResultCode(LibraryConstants.CARD_READ_FAIL);
                        sendCardCheckResult(cardCheckResult);
                        stopSelf();
                    }
                } else {
                    // PSAM check: success needs status 0 and byte 7 equal to 0x3b, and then the
                    // payload hex is reported after a slot prefix; check type 3 is slot 1 and 4 is
                    // slot 2.
                    CardCheckResult cardCheckResult2 = new CardCheckResult();
                    String prefixStr = "";
                    switch (bytes[6]) {
                        case 0x00:
                            switch (check_PASM) {
                                case 0x01:
                                    prefixStr = "卡座: 1 检测PSAM卡: ";
                                    cardCheckResult2.setCheckType(3);
                                    break;
                                case 0x02:
                                    prefixStr = "卡座: 2 检测PSAM卡: ";
                                    cardCheckResult2.setCheckType(4);
                                    break;
                            }
                            if (bytes[7] == 0x3b) {
                                cardCheckResult2.setpSam1(prefixStr + hexStr.substring(14, hexStr.length() - 4));
                                cardCheckResult2.setResultCode(LibraryConstants.CARD_READ_SUCCESS);
                            } else {
                                cardCheckResult2.setpSam1(prefixStr + "NULL");
                                cardCheckResult2.setResultCode(LibraryConstants.CARD_READ_FAIL);
                            }
                            sendCardCheckResult(cardCheckResult2);
                            break;
                        default:
                            switch (check_PASM) {
                                case 0x01:
                                    prefixStr = "卡座: 1 检测PSAM卡: ";
                                    cardCheckResult2.setCheckType(3);
                                    break;
                                case 0x02:
                                    prefixStr = "卡座: 2 检测PSAM卡: ";
                                    cardCheckResult2.setCheckType(4);
                                    break;
                            }
                            cardCheckResult2.setpSam1(prefixStr + "NULL");
                            cardCheckResult2.setResultCode(LibraryConstants.CARD_READ_FAIL);
                            sendCardCheckResult(cardCheckResult2);
                            break;
                    }
                    // Unlike the self-check, the service is not stopped here, and the -96 timeout
                    // that would stop it is cancelled.
                    mHandler.removeMessages(-96);
                    closeSerialPort();
                    // Reset so a later self-check without a PASM_TYPE extra takes the module path.
                    check_PASM = -1;
                }
            }
        }
    }

    /**
     * 判断检测模块方法:
     *
     * @param moduleRes 在这个字符串里面，如果该位的值为1，则代表有该模块，反之则没有
     */
    private String checkModule(String moduleRes) {
        LoggerUtil.i("moduleRes:" + moduleRes);
        // Drops the first and last characters and reads indexes 0 to 2 of what remains, so the
        // stripped string needs at least three characters. Example: 01100000 becomes 110000,
        // giving D2,E,A,B,C; A, B and C are always listed.
        moduleRes = moduleRes.substring(1, moduleRes.length() - 1);//去掉首尾两位
        if (!TextUtils.isEmpty(moduleRes)) {
            StringBuilder modules = new StringBuilder();
            char[] moduleArray = moduleRes.toCharArray();
            if (moduleArray[0] == '1') {
                modules.append("D2,");
            }
            if (moduleArray[1] == '1') {
                modules.append("E,");
            }
            if (moduleArray[2] == '1') {
                modules.append("D1,");
            }
            //A、B、C
            modules.append("A,B,C");
            return modules.toString();
        } else {
            LoggerUtil.e_file("模块检测失败");
        }
        return "";
    }

    /**
     * Handles every complete reply while card reading. The frame must start with fafbfcfd, byte 6
     * is the status with 0x00 meaning success, and until isFJ latches byte 7 sets readCardType;
     * the reply is then dispatched by readCardType, so each reply advances a multi-step read by
     * one step. A non-zero status closes the port and broadcasts a failure under the card type in
     * progress.
     */
    private void onDataDeal(ArrayList<byte[]> byteList) throws UnsupportedEncodingException {
        if (byteList != null) {
            //取出所有的byte数组放在一起
            byte[] bytes = DigitalTrans.copyByte(byteList);
            //byte 数组转成字符串 hexStr
            String hexStr = DigitalTrans.bytesToHexString(bytes);
            String regulers = "^fafbfcfd+(.*?)+";// 正则表达式
            Pattern pattern = Pattern.compile(regulers);
            Matcher matcher = pattern.matcher(hexStr.toLowerCase());
            if (matcher.find()) {
                if (readCardType != 0x10) {
                    // Hex strings of 10000 characters or more stay out of the file log, and
                    // replies in the 0x10 state go only to the non-file log.
                    if (hexStr.length() < 10000) {//日志长度上线内有
                        LoggerUtil.i_file("jSoCardhex:" + hexStr);
                    }
                } else {
                    LoggerUtil.i("jSoCardhex:" + hexStr);
                }
            } else {
                return;
            }
            //0x00:成功
            if (bytes[6] == 0x00) {//成功
                // A reply with byte 4 equal to 0x04 counts as an error unless an ID card is being
                // read; with no card found it is dropped silently, otherwise the port closes and a
                // CARD_FJ failure is sent.
                if (bytes[4] == 0x04 && readCardType != 0x05) {
                    LoggerUtil.e_file("jSoCardhex--error :" + hexStr);
                    if (readCardType == -1) return;
                    closeSerialPort();
                    sendCardData(null, LibraryConstants.CARD_FJ);
                    return;
                }
                LoggerUtil.i("isFJ:" + isFJ);
                LoggerUtil.i("(data[7]:" + bytes[7]);
                if (!isFJ) {
                    //bytes[7]代表的是卡片的类型
                    switch (bytes[7]) {
                        case 0x00://无卡
                            readCardType = -1;
                            break;
                        case 0x01://接触卡
                            LoggerUtil.i_file("寻到接触卡，开始读卡");
                            readCardType = 1;
                            break;
                        case 0x02://非接卡
                            LoggerUtil.i_file("寻到非接卡，开始读卡");
                            readCardType = 2;
                            readCount = -2;
                            isFJ = true;
                            break;
                        case 0x03://磁条卡
                            // Types 3 and 4 are taken only when byte 4 exceeds 0x05; a shorter
                            // reply leaves readCardType unchanged, which after a search command is
                            // 0 and matches no case below.
                            if (bytes[4] > 0x05) {
                                LoggerUtil.i_file("寻到磁条卡，开始读卡");
                                readCardType = 3;
                            }
                            break;
                        case 0x04://一/二维/条形码
                            if (bytes[4] > 0x05) {
                                LoggerUtil.i_file("寻到一/二维/条形码，开始读卡");
                                readCardType = 4;
                            }
                            break;
                        case 0x05://身份证
                            LoggerUtil.i_file("寻到身份证，开始读卡");
                            isFJ = true;
                            readCardType = 5;
                            // Starts the ID card sequence: readIdCardCount 1 makes the next
                            // readIdCard send the first command, and a null hexIDCardString lets
                            // case 5 below run.
                            readIdCardCount = 1;
                            hexIDCardString = null;
                            break;
                        case 0x06:// 加密磁条卡
                            LoggerUtil.i_file("寻到加密磁条卡，开始读卡");
                            readCardType = 6;
                            break;
                        case 0x16:
                            readCardType = 0x10;
                            // Code 0x16 arms a 5 s watchdog that each such reply restarts; if none
                            // arrives in time, message -100 reopens the port and resends the
                            // search.
                            mHandler.removeMessages(-100);
                            mHandler.sendEmptyMessageDelayed(-100, 5000);
                            break;
                        default:
                            LoggerUtil.i_file("寻卡未知异常");
                            // Unknown codes end handling without a broadcast.
                            return;
                    }
                }
                CardInfo cardInfo = null;
                if (readCardType != 0x10) {
                    LoggerUtil.i_file("卡类型readCardType:" + readCardType);
                }
                switch (readCardType) {
                    case -1:
                        closeSerialPort();
                        // The port is closed before readSO so CardNativeUtil can open the same
                        // port; readSO reads only when an earlier type 1 reply set cardSoType to
                        // readJc.
                        if (readCardType != 0x10) {
                            LoggerUtil.i_file("readSO :" + cardSoType);
                            LoggerUtil.i_file("mReadThread is Null: " + (mReadThread == null));//这里为true
                            readSO();
                        }
                        break;
                    case 1:
                        // Type 1 cards are not read over this stream: the flag is set and a
                        // stop-search command is sent, and readSO reads the card later through
                        // CardNativeUtil.
                        cardSoType = "readJc";
                        closeCardLinster();
                        break;
                    case 2:
                        readFJ(hexStr, cardInfo);
                        break;
                    case 3: {
                        // The payload from byte 7, without the last two bytes, is parsed by
                        // CardAnalyUtil.readCt with m1Tag.
                        String tempHexStr = hexStr.substring(14, hexStr.length() - 4).trim();
                        LoggerUtil.e_file("磁条卡hexString：" + tempHexStr);
                        cardInfo = CardAnalyUtil.readCt(DigitalTrans.hexStringToBytes(tempHexStr), m1Tag);
                        closeSerialPort();
                        sendCardData(cardInfo, LibraryConstants.CARD_CT);
                        break;
                    }
                    case 4: {
                        String tempHexStr = hexStr.substring(14, hexStr.length() - 4).trim();
                        DigitalTrans.hexStringToBytes(tempHexStr);
                        cardInfo = new CardInfo();
                        byte[] payload = DigitalTrans.hexStringToBytes(tempHexStr);
                        // Payload layout: byte 1 is the code length and the code starts at byte 2.
                        // Example: payload 00 03 41 42 43 gives length 3 and the string ABC. A
                        // null or short payload, or a length that runs past its end, is reported
                        // as a failed CARD_TXM read.
                        int codeLen = (payload != null && payload.length >= 2) ? (payload[1] & 0xFF) : -1;
                        if (codeLen < 0 || codeLen > payload.length - 2) {
                            LoggerUtil.e_file("jSoCardhex--error :" + hexStr);
                            closeSerialPort();
                            sendCardData(null, LibraryConstants.CARD_TXM);
                            break;
                        }
                        byte[] barcodeBytes = new byte[codeLen];
                        System.arraycopy(payload, 2, barcodeBytes, 0, codeLen);
                        // Decoded with the platform default charset.
                        cardInfo.setCardNo(new String(barcodeBytes));
                        closeSerialPort();
                        sendCardData(cardInfo, LibraryConstants.CARD_TXM);
                        break;
                    }
                    case 5:
                        // Runs once per detection: the first reply longer than 256 hex characters
                        // (128 bytes) is stored and decoded, and later replies skip this block.
                        // readIdCard is then called for each reply reaching here: counts 1 to 3
                        // send the next command, and by the data reply the count is past 3, so
                        // nothing more is sent.
                        if (TextUtils.isEmpty(hexIDCardString)) {//每次刷卡的时候hexIDCardString 都为空
                            if (hexStr.length() > 256) {
                                hexIDCardString = hexStr;
                                String packageName = getPackageName();
                                // so文件返回的返回码
                                int ret = iDCardDevice.read(DigitalTrans.hexStringToBytes(hexIDCardString.substring(14, hexIDCardString.length() - 4)), "/data/data/" + packageName + "/lib/libwlt2bmp.so", BmpFile, name, sex, nation, birth, address, IDNo, Department, EffectDate, ExpireDate, pErrMsg);
                                if (ret < 0) {
                                    LoggerUtil.i("读卡错误，原因：" + new String(pErrMsg, "Unicode"));
                                    closeSerialPort();
                                    sendCardData(null, LibraryConstants.CARD_SFZ);
                                } else {
                                    cardInfo = new CardInfo();
                                    // IDNo supplies both the card number and the ID number; birth,
                                    // Department and the date arrays are filled but not copied
                                    // into CardInfo.
                                    cardInfo.setCardNo(new String(IDNo, "Unicode").trim());
                                    cardInfo.setAddress(new String(address, "Unicode").trim());// 地址
                                    cardInfo.setCardName(new String(name, "Unicode").trim());// 姓名
                                    cardInfo.setIdCardNo(new String(IDNo, "Unicode").trim());// 身份证号
                                    cardInfo.setSex(new String(sex, "Unicode").trim());// 性别
                                    cardInfo.setNation(new String(nation, "Unicode").trim());// 民族
                                    cardInfo.setCardTypeZH("身份证");
                                    LoggerUtil.i_file("Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);
                                    if (BmpFile != null && BmpFile.length > 0) {
                                        // BmpFile holds 102 by 126 pixels at 3 bytes each, and
                                        // createBitmap at that size needs 102 × 126 = 12852
                                        // colours.
                                        int[] colors = Rgb24Converter.toArgb(BmpFile);
                                        LoggerUtil.i("colors.length: " + colors.length);
                                        Bitmap bm = Bitmap.createBitmap(colors, 102, 126, Bitmap.Config.ARGB_8888);
                                        CardAnalyUtil.saveBitmap(bm, getApplicationContext());
                                    }
                                    closeSerialPort();
                                    sendCardData(cardInfo, LibraryConstants.CARD_SFZ);
                                }
                            }
                            // 因为身份证在读卡一次时返回的只是4B 有效数据信息需要读取多次数据才会有回应
                            readIdCard();
                        }
                        break;
                    case 6: {//加密磁条卡
                        // The second element returned by StringUtil.readCardData is the card
                        // number; an empty number is reported as failure and the method returns at
                        // once.
                        String tempHexStr = hexStr.substring(14, hexStr.length() - 4);
                        byte[] jmctBytes = StringUtil.hexStringToBytes(tempHexStr);
                        String[] strings = StringUtil.readCardData(jmctBytes);
                        String cardNo = strings[1];
                        if (TextUtils.isEmpty(cardNo)) {
                            LoggerUtil.e_file("CardService JMCT CardNo is null");
                            sendCardData(cardInfo, LibraryConstants.CARD_CT);
                            return;
                        }
                        cardInfo = new CardInfo(cardNo, LibraryConstants.CARD_CT);
                        sendCardData(cardInfo, LibraryConstants.CARD_CT);
                        closeSerialPort();
                        break;
                    }
                    default:
                        break;
                }
            } else {
                // The failure is reported under the type in progress; 0, -1, 6, 0x10 and any other
                // value all report CARD_FJ.
                LoggerUtil.e_file("jSoCardhex--error :" + hexStr);
                closeSerialPort();
                switch (readCardType) {
                    case 1:
                        sendCardData(null, LibraryConstants.CARD_JC);
                        break;
                    case 2:
                        sendCardData(null, LibraryConstants.CARD_FJ);
                        break;
                    case 3:
                        sendCardData(null, LibraryConstants.CARD_CT);
                        break;
                    case 4:
                        sendCardData(null, LibraryConstants.CARD_TXM);
                        break;
                    case 5:
                        sendCardData(null, LibraryConstants.CARD_SFZ);
                        break;
                    default:
                        sendCardData(null, LibraryConstants.CARD_FJ);
                        break;
                }
            }
        }
    }

    /**
     * Reads a type 1 card through CardNativeUtil after the serial stream has closed: it sets log
     * level 2, opens SerialPortUtil.port at its baud rate and picks the reader by m1Tag. SMYK and
     * DGYH have their own calls; any other value, null included, uses readChipCard with isPsam. A
     * null return is a failed CARD_JC read; a non-null return is broadcast, and sendCardData still
     * marks it failed when the card number is empty.
     */
    private void readSO() {
        if (cardSoType.equals("readJc")) {
            CardNativeUtil.getInstance().setLog(2);//设置日志
            CardNativeUtil.getInstance().openSerial(SerialPortUtil.port, SerialPortUtil.baudrate);//打开设备
            LoggerUtil.i("m1Tag: " + m1Tag);
            if ("SMYK".equals(m1Tag)) {
                CardNativeReturnData cardNativeReturnData = CardNativeUtil.getInstance().readSMYK();//读取数据
                if (cardNativeReturnData != null) {
                    CardInfo cardInfo = new CardInfo();
                    if (!TextUtils.isEmpty(cardNativeReturnData.cardNo)) {
                        cardInfo.setCardNo(cardNativeReturnData.cardNo);
                    }
                    sendCardData(cardInfo, LibraryConstants.CARD_JC);
                } else {
                    sendCardData(null, LibraryConstants.CARD_JC);
                }
            } else if ("DGYH".equals(m1Tag)) {
                CardNativeReturnData cardNativeReturnData = CardNativeUtil.getInstance().readDGYH();//读取数据
                if (cardNativeReturnData != null) {
                    CardInfo cardInfo = new CardInfo();
                    if (!TextUtils.isEmpty(cardNativeReturnData.cardNo)) {
                        cardInfo.setCardNo(cardNativeReturnData.cardNo);
                    }
                    sendCardData(cardInfo, LibraryConstants.CARD_JC);
                } else {
                    sendCardData(null, LibraryConstants.CARD_JC);
                }
            } else {
                CardNativeReturnData cardNativeReturnData = CardNativeUtil.getInstance().readChipCard(isPsam);//读取数据
                LoggerUtil.i("cardNativeReturnData: " + FastJsonUtil.toJson(cardNativeReturnData));
                if (cardNativeReturnData != null) {
                    CardInfo cardInfo = new CardInfo();
                    if (!TextUtils.isEmpty(cardNativeReturnData.cardNo)) {
                        cardInfo.setCardNo(cardNativeReturnData.cardNo);
                    }
                    if (!TextUtils.isEmpty(cardNativeReturnData.idCardNo)) {
                        cardInfo.setIdCardNo(cardNativeReturnData.idCardNo.trim());
                    }
                    if (!TextUtils.isEmpty(cardNativeReturnData.idCardNo)) {
                        // The sex is derived from the ID number, not read from the card.
                        cardInfo.setSex(CardAnalyUtil.checkCardSex(cardNativeReturnData.idCardNo));
                    }
                    if (!TextUtils.isEmpty(cardNativeReturnData.ssckey)) {
                        cardInfo.setBackup01(cardNativeReturnData.ssckey.trim());
                    }
                    if (!TextUtils.isEmpty(cardNativeReturnData.name)) {
                        cardInfo.setCardName(cardNativeReturnData.name.trim());
                    }
                    if (!TextUtils.isEmpty(cardNativeReturnData.districtCode)) {
                        cardInfo.setDistrictCode(cardNativeReturnData.districtCode.trim());
                    }
                    sendCardData(cardInfo, LibraryConstants.CARD_JC);
                } else {
                    sendCardData(null, LibraryConstants.CARD_JC);
                }
            }
        }
    }

    private int readSoCount = 0;
    /**
     * Output buffers of fixed size passed to IdCardReader.read and reused for every ID card read.
     */
    private byte[] name = new byte[32];//姓名
    private byte[] sex = new byte[6];//性别
    private byte[] birth = new byte[18];//出生日期
    private byte[] nation = new byte[12];//民族
    private byte[] address = new byte[72];//住址
    private byte[] Department = new byte[32];//签发机关
    private byte[] IDNo = new byte[38];//身份证号
    private byte[] EffectDate = new byte[18];//有效期限
    private byte[] ExpireDate = new byte[18];//有效期限
    private byte[] pErrMsg = new byte[20];//错误信息
    /**
     * 102 × 126 pixels at 3 bytes each, 38556 bytes.
     */
    private byte[] BmpFile = new byte[102 * 126 * 3];
    private IdCardReader iDCardDevice;//二代证
    /**
     * Next step of the ID card sequence: 1 to 3 make readIdCard send a command, and 4 makes
     * ReadThread pause before reading the data reply.
     */
    private int readIdCardCount = 1;
    /**
     * First long reply of the current ID card read; a non-empty value means the card has already
     * been decoded.
     */
    private String hexIDCardString;
    /**
     * Chunks of the reply being received; guarded by the service monitor and cleared after each
     * complete reply and on every openSerialPort.
     */
    private ArrayList<byte[]> byteList = new ArrayList<>();//保存收到的byte数组


    /**
     * Reads the port until closeSerialPort replaces mReadThread, the stream is null, or an
     * IOException occurs; the loop test runs only between reads, so a thread blocked in read
     * leaves once that read returns. Each read gets a fresh 5130-byte buffer and passes only the
     * bytes read to onDataReceived.
     */
    private class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            while (mReadThread == this) {
                try {
                    byte[] buffer = new byte[1026 * 5];
                    if (mInputStream != null) {
                        LoggerUtil.e("readIdCardCount:" + readIdCardCount);
                        // At ID card step 4 the thread waits 800 ms before reading, and errors in
                        // that read are logged without ending the loop.
                        if (readCardType == 5 && readIdCardCount == 4) {
                            try {
                                Thread.sleep(800);
                                int size = mInputStream.read(buffer);
                                LoggerUtil.e("size:" + size);
                                if (size > 0) {
                                    onDataReceived(buffer, size);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            int size = mInputStream.read(buffer);
                            if (size > 0) {
                                onDataReceived(buffer, size);
                            }
                        }
                    } else {
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * One-shot writer that captures mBuffer when constructed on the thread calling
     * startCardLinster, so a later change to mBuffer does not reach a thread already created. The
     * write happens while holding sDecodeLock; wait(50) then releases the lock and pauses up to 50
     * ms, ending early when startCardLinster interrupts it.
     */
    private class SendingThread extends Thread {
        private final byte[] buffer = mBuffer;

        @Override
        public void run() {
            synchronized (sDecodeLock) {
                try {
                    if (mOutputStream != null) {
                        mOutputStream.write(buffer);
                    } else {
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    sDecodeLock.wait(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Advances the ID card sequence by one step per reply: count 1 sends CMD_REQ, 2 CMD_SEL, 3
     * CMD_READ, and any other value sends nothing. The count rises on every call, so after the
     * third command it reaches 4, which ReadThread uses to pause before reading the data.
     */
    private void readIdCard() {
        String info = "";
        LoggerUtil.i("readIdCardCount:" + readIdCardCount);
        switch (readIdCardCount) {
            case 1:
                info = CardCommandUtil.getCmd(CardCommandUtil.CMD_REQ);
                LoggerUtil.i_file("身份证读取 01：" + info);
                mBuffer = ByteUtil.hexStr2bytes(info);
                startCardLinster();
                break;
            case 2:
                info = CardCommandUtil.getCmd(CardCommandUtil.CMD_SEL);
                LoggerUtil.i_file("身份证读取 02：" + info);
                mBuffer = ByteUtil.hexStr2bytes(info);
                startCardLinster();
                break;
            case 3:
                info = CardCommandUtil.getCmd(CardCommandUtil.CMD_READ);
                LoggerUtil.i_file("身份证读取 03：" + info);
                mBuffer = ByteUtil.hexStr2bytes(info);
                startCardLinster();
                break;
            default:
                break;
        }
        readIdCardCount++;
    }

    /**
     * Command frame for the next SendingThread; every sender sets it right before
     * startCardLinster.
     */
    private byte[] mBuffer;

    /**
     * Handles the timeout messages on the Looper of the thread that created the service. -100
     * closes and reopens the port, which resends the search command or a module query depending on
     * isCheckModule; -98 closes the port after a self-check timeout; -96 closes it and stops the
     * service after a PSAM timeout.
     */
    private class InnerHandler extends Handler {
        private final WeakReference<HiNewCardServer> serviceRef;

        public InnerHandler(HiNewCardServer service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            HiNewCardServer service = serviceRef.get();
            if (service != null) {
                switch (msg.what) {
                    case -100:
                        LoggerUtil.i_file("读卡未反应----纠错机制开始");
                        mHandler.removeMessages(-100);
                        closeSerialPort();
                        openSerialPort();
                        break;
                    case -98://模块检测超时
                        LoggerUtil.i_file("模块检测超时---关闭串口");
                        closeSerialPort();
                        break;
                    case -96://psam检测超时
                        LoggerUtil.i_file("psam检测超时---关闭串口");
                        closeSerialPort();
                        stopSelf();
                        break;
                }
            }
        }
    }

    private final InnerHandler mHandler = new InnerHandler(this);
    /**
     * Counts GetUID replies in step -11 of readFJ; reset to 0 once the card number is sent.
     */
    private int cardUidReadCount = 0;
    /**
     * First three GetUID replies, compared in full before the payload of the fourth reply is
     * accepted.
     */
    private String uidHexString1;
    private String uidHexString2;
    private String uidHexString3;

    /*
    非接卡读取：按 readCount 的步骤依次发送指令并解析返回数据
     */
    private void readFJ(String hexStr, CardInfo cardInfo) {//这里的hexStr还是带有FAFBFCFD头尾的字符串
        // Advances a type 2 read by one step per reply, driven by the static readCount. With isUID
        // false, step -2 sends the authentication command and moves to -1; step -1 keeps the reply
        // payload as uidHexStr and sends the block read, moving to 0; step 0 decodes with
        // CardAnalyUtil.analysisFj, resets to -2, closes the port and broadcasts. With isUID true,
        // step -2 sends GetUID and moves to -11.
        String payloadHex;
        switch (readCount) {
            case -11:
                // Step -11 trace: replies 1 to 3 are stored and each one triggers another GetUID;
                // reply 4 finds the count at 3, and its payload becomes the card number, sent only
                // if the three stored replies are identical and otherwise replaced by a failure.
                // readCount stays -11 until the next type 2 detection.
                if (cardUidReadCount < 3) {
                    switch (cardUidReadCount) {
                        case 0:
                            uidHexString1 = hexStr;
                            break;
                        case 1:
                            uidHexString2 = hexStr;
                            break;
                        case 2:
                            uidHexString3 = hexStr;
                            break;
                    }
                    cardUidReadCount++;
                    LoggerUtil.e_file("直接读取卡uid的读取次数 :" + cardUidReadCount);
                    getCardUID();
                } else {
                    boolean isSame = uidHexString1.equals(uidHexString2) && uidHexString2.equals(uidHexString3);
                    LoggerUtil.i_file("三次读取结果isSame: " + isSame);
                    if (!isSame) {
                        LoggerUtil.i_file("uidHexString1: " + uidHexString1);
                        LoggerUtil.i_file("uidHexString2: " + uidHexString2);
                        LoggerUtil.i_file("uidHexString3: " + uidHexString3);
                    }
                    cardUidReadCount = 0;
                    cardInfo = new CardInfo();
                    cardInfo.setCardNo(hexStr.substring(14, hexStr.length() - 4).trim());
                    closeSerialPort();
                    sendCardData(isSame ? cardInfo : null, LibraryConstants.CARD_FJ);
                }
                break;
            case -10:
                payloadHex = hexStr.substring(14, hexStr.length() - 4);
                CardAnalyUtil.cqetReadCard(payloadHex);
                readCount = -2;
                closeSerialPort();
                break;
            case -2:
                if (!isUID) {
                    LoggerUtil.i(fj_addr);
                    readCardUUID(fj_addr, fj_pwd);
                } else {//直接读取UID
                    getCardUID();
                    readCount = -11;
                    return;
                }
                readCount++;
                break;
            case -1:
                readCount++;
                uidHexStr = hexStr.substring(14, hexStr.length() - 4);
                readCard(fj_addr);
                break;
            case 0:
                payloadHex = hexStr.substring(14, hexStr.length() - 4);
                cardInfo = CardAnalyUtil.analysisFj(uidHexStr, payloadHex.trim(), m1Tag);
                readCount = -2;
                closeSerialPort();
                sendCardData(cardInfo, LibraryConstants.CARD_FJ);
                break;
        }
    }

    /**
     * 发送模块检测结果
     *
     * @param cardCheckResult 检测结果
     */
    public void sendCardCheckResult(CardCheckResult cardCheckResult) {
        // Cancels both check timeouts, stores the module and firmware info through BelvolixDaoUtil
        // on both success and failure, and broadcasts the result as JSON under
        // RECEIVER_ACTION_CHECK.
        mHandler.removeMessages(-96);
        mHandler.removeMessages(-98);
        BelvolixDaoUtil.getInstance().saveModuleAndHexInfo(cardCheckResult.getModuleInfo(), cardCheckResult.getHexInfo());
        Intent it = new Intent();
        it.putExtra(LibraryConstants.RECEIVER_EXTRA_KEY, FastJsonUtil.toJson(cardCheckResult));
        it.setAction(LibraryConstants.RECEIVER_ACTION_CHECK);
        sendBroadcast(it);
    }

    /**
     * 发送读卡数据
     *
     * @param cardInfo 卡片数据内容  cardInfo可能为null
     * @param cardType 卡片类型：1接触卡2非接卡3磁条卡4条形码/二维码5身份证
     */
    public void sendCardData(CardInfo cardInfo, String cardType) {
        // Every read result passes here, so each report cancels the -100 watchdog.
        mHandler.removeMessages(-100);
        readSoCount = 0;
        findCardCount = 0;
        // A null info becomes a new failed record; a non-empty number equal to Random code is a
        // failure; any other non-empty number is a success and is also saved through
        // addReadCardData; an empty number is a failure. The card type always comes from the
        // argument.
        if (cardInfo == null) {//cardInfo
            cardInfo = new CardInfo();
            cardInfo.setCardType(cardType);
            cardInfo.setResultCode(LibraryConstants.CARD_READ_FAIL);
        } else {
            if (!TextUtils.isEmpty(cardInfo.getCardNo())) {
                if (cardInfo.getCardNo().equals("Random code")) {
                    cardInfo.setCardType(cardType);
                    cardInfo.setResultCode(LibraryConstants.CARD_READ_FAIL);
                } else {
                    cardInfo.setCardType(cardType);
                    cardInfo.setResultCode(LibraryConstants.CARD_READ_SUCCESS);
                    BelvolixDaoUtil.getInstance().addReadCardData(cardInfo);
                }
            } else {
                cardInfo.setCardType(cardType);
                cardInfo.setResultCode(LibraryConstants.CARD_READ_FAIL);
            }
        }
        String cardStr = FastJsonUtil.toJson(cardInfo);
        LoggerUtil.i_file("sendBroadcast:" + cardStr);
        Intent it = new Intent();
        it.putExtra(LibraryConstants.RECEIVER_EXTRA_KEY, cardStr);
        it.setAction(LibraryConstants.RECEIVER_ACTION);
        sendBroadcast(it);
    }

    /**
     * Ends the session: nulling mReadThread stops the read loop after its current read, and
     * nulling mSerialPort makes the next openSerialPort open a new port and reset isFJ and
     * cardSoType.
     */
    private void closeSerialPort() {
        if (mReadThread != null) {
            mReadThread.interrupt();
        }
        SerialPortUtil.getInstance().closeSerialPort();
        mSerialPort = null;
        mReadThread = null;
        LoggerUtil.i_file("关闭串口 :closeSerialPort()");
    }

    /**
     * The sector is the block address divided by 4, as two lowercase hex digits; the default
     * address 60 gives sector 15, written 0f. The command appends a fixed 60, the sector and the
     * first 12 characters of pwd, so pwd must hold at least 12 characters.
     */
    public void readCardUUID(String addr, String pwd) {
        int sector = Integer.parseInt(addr) / 4;
        String sectorHex = String.format("%02x", sector);
        String cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_M1_AUTH + "60" + sectorHex + pwd.substring(0, 12));
        // 指令中含有卡片密钥，日志中不输出
        LoggerUtil.i_file("readCardUUID :2360" + sectorHex);
        mBuffer = ByteUtil.hexStr2bytes(cmd);
        //线程开始工作
        startCardLinster();
    }

    public void readCard(String addr) {
        // The decimal address becomes lowercase hex, for example 60 becomes 3c; only values up to
        // 255 give two digits.
        String addrHexStr = String.format("%02x", Integer.parseInt(addr));
        String cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_M1_Read + addrHexStr);
        LoggerUtil.i_file("readCard :" + cmd);
        mBuffer = ByteUtil.hexStr2bytes(cmd);
        //线程开始工作
        startCardLinster();
    }

    /**
     * Sends the stop-search command through the sending thread; with no open port nothing is
     * written.
     */
    private void closeCardLinster() {
        String cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_CLOSE_CARD);
        LoggerUtil.i_file("关闭寻卡指令：" + cmd);
        mBuffer = ByteUtil.hexStr2bytes(cmd);
        //线程开始工作
        startCardLinster();
    }

    /**
     * Called repeatedly in step -11 of readFJ; each call replaces the sending thread with one that
     * writes the GetUID frame.
     */
    public void getCardUID() {
        String cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_M1_GetUID);
        LoggerUtil.i_file("获取非接卡的UID：" + cmd);
        mBuffer = ByteUtil.hexStr2bytes(cmd);
        //线程开始工作
        startCardLinster();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending timeouts are dropped first so none can reopen or close the port after the
        // service is gone.
        mHandler.removeCallbacksAndMessages(null);
        closeSerialPort();
        LoggerUtil.i_file("HiSoCardServer--onDestroy");
    }

    private int findCardCount = 0;
}
