/*
 * Runs a started Android service that drives a card reader over a serial port: an action intent
 * sets the reader options, the service opens the port, starts a reader thread and writes one hex
 * command frame at a time through a short-lived sender thread. Incoming chunks are buffered until
 * a frame end is detected. Each complete frame is then parsed either as a module or PSAM check or
 * as a card read, where the type byte of the first reply chooses a multi-step exchange (M1
 * authenticate-and-read or UID, ID card request-select-read, native chip card reads). Every result
 * leaves as a JSON broadcast, and most final steps close the port. Shared fields such as mBuffer,
 * readCardType and the step counters carry state from one reply to the next, so commands must go
 * out in the order each reply handler expects.
 */
package com.lorrera.card.server;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.idcard.reader.IdCardReader;
import com.belvolix.card.CardNativeReturnData;
import com.belvolix.cardlibrary.card.CardNativeUtil;
import com.belvolix.cardlibrary.card.vo.CardCheckResult;
import com.belvolix.cardlibrary.card.vo.CardInfo;
import com.lorrera.card.util.CardAnalyUtil;
import com.lorrera.card.util.LibraryConstants;
import com.lorrera.serialporttool.SerialPort;
import com.lorrera.serialporttool.util.ByteUtil;
import com.lorrera.serialporttool.util.CardCommandUtil;
import com.lorrera.serialporttool.util.DigitalTrans;
import com.lorrera.serialporttool.util.FastJsonUtil;
import com.lorrera.serialporttool.util.SerialPortUtil;
import com.lorrera.serialporttool.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Onbinding is not supported, so callers control it only with startService intents. All reply
 * handling runs on the reader thread inside onDataReceived, while commands are written by
 * SendingThread instances.
 */
public class HiLoCardServer extends Service {

    public static final String HI_SO_CARD_SERVER_CHECK_MODULE = "com.belvolix.jso.cardServer.checkModule";//查看模块信息
    public static final String HI_SO_CARD_SERVER_PASM = "com.belvolix.jso.cardServer.PASM";//PASM卡

    public static final String HI_SO_CARD_SERVER_OPEN = "com.belvolix.jso.cardServer.open";//开始读卡
    public static final String HI_SO_CARD_SERVER_CLOSE = "com.belvolix.jso.cardServer.close";//关闭读卡

    /**
     * Read as a string of letters A to E, which sendCardStartCommand turns into a bit mask.
     */
    public static final String INTENT_EXTRA_CARDTYPE = "CARD_TYPE";//读卡类型ABCDE
    public static final String INTENT_EXTRA_UID = "isUid";//是否读方卡UID
    public static final String INTENT_EXTRA_PSAM = "isPsam";//是否 PSAM卡
    public static final String INTENT_EXTRA_CHECK_PSAN = "PASM_TYPE";//PSAM卡座
    public static final String INTENT_EXTRA_ADDR = "addr";//读方卡地址块
    public static final String INTENT_EXTRA_PWD = "pwd";//读方卡密码
    public static final String INTENT_EXTRA_M1TAG = "m1Tag";//卡解析标识

    /**
     * Letters A to E choose the card kinds to search for; the default asks for all five, which
     * sendCardStartCommand sums to 62.
     */
    private String startCardType = "ABCDE";//开启读卡参数类
    /**
     * Decimal block number as text. readCardUUID divides it by 4 to get the sector for
     * authentication, and readCard sends it unchanged as the block to read.
     */
    private String fj_addr = "60";//读M1卡块
    /**
     * Hex key text. Only its first 12 characters are put into the authentication command, so a
     * value shorter than 12 characters makes substring throw.
     */
    private String fj_pwd = "FFFFFFFFFFFFFF";//读M1卡密码
    /**
     * Chooses the parser or native reader in readSO, readCt and analysisFj. It is replaced by
     * every open intent and may become null when the extra is absent.
     */
    private String m1Tag = "";
    /**
     * Set to "readJc" when a contact CPU card reply arrives. readSO does nothing unless this
     * holds, and openSerialPort clears it only when it opens a new port.
     */
    private String cardSoType = "";
    protected SerialPort mSerialPort;
    protected OutputStream mOutputStream;
    private InputStream mInputStream;
    private ReadThread mReadThread;
    /**
     * Monitor taken by each SendingThread around its write, so two sender threads never write at
     * the same time.
     */
    private final Object sDecodeLock = new Object();
    /**
     * Command frame that the next SendingThread writes. Every send method assigns it just before
     * startCardLinster.
     */
    private byte[] mBuffer;
    private SendingThread mSendingThread;
    private StringBuffer mCardNo = new StringBuffer();
    /**
     * Step of the M1 exchange in readFJ: -2 start, -1 awaiting the authentication reply, 0
     * awaiting block data, -11 collecting UID replies.
     */
    private static int readCount = -2;
    private String uidHexStr = "";
    /**
     * Card kind taken from the last type reply: 0 none yet, -1 contact SO, 1 to 5 the kinds in
     * onDataDeal, 16 auto search. It is static, so it outlives a destroyed service instance.
     */
    public static int readCardType = 0;//当前读卡类型
    /**
     * True while an M1 or ID card exchange is running. It stops later replies from being read
     * again as type replies, because their byte 7 holds data and not a card type.
     */
    private boolean isFJ = false;
    private boolean isPsam = false;
    private boolean isUID = false;
    /**
     * Sends complete frames to onDataDeal_checkModule instead of onDataDeal. Only the open action
     * clears it.
     */
    private boolean isCheckModule;//判断模块


    /**
     * Static results of the module check, kept after this service stops; mModuleInfo is filled by
     * the first reply and mHexInfo by the second.
     */
    public static String mModuleInfo;
    public static String mHexInfo;
    /**
     * -1 means a module query; 1 or 2 names the PSAM slot whose cold reset is being checked.
     */
    private int check_PASM = -1;//检测PASM卡


    private int findCardCount = 0;
    private String uidHexString1;
    private String uidHexString2;
    private String uidHexString3;
    /**
     * Counts UID replies stored in uidHexString1 to 3; sendCardData sets it back to 0.
     */
    private int cardUidReadCount = 0;


    /**
     * Chunks of the frame being received. It is guarded by this object's monitor, which
     * onDataReceived holds as a synchronized method.
     */
    private ArrayList<byte[]> byteList = new ArrayList<>();
    private int readSoCount = 0;


    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance and reused for every ID card decode.
        iDCardDevice = new IdCardReader();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the port and ends the reader thread even if no read finished.
        closeSerialPort();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action picks the job; any other action or a null intent does nothing and falls
        // through to the default start result.
        if (null != intent && intent.getAction() != null) {
            if (intent.getAction().equals(HI_SO_CARD_SERVER_OPEN)) {//开始读卡
                try {
                    // Each option keeps its previous value when its extra is missing, so options
                    // from an earlier open intent stay in effect.
                    startCardType = intent.hasExtra(INTENT_EXTRA_CARDTYPE) ? intent.getStringExtra(INTENT_EXTRA_CARDTYPE) : startCardType;
                    fj_addr = intent.hasExtra(INTENT_EXTRA_ADDR) ? intent.getStringExtra(INTENT_EXTRA_ADDR) : fj_addr;
                    fj_pwd = intent.hasExtra(INTENT_EXTRA_PWD) ? intent.getStringExtra(INTENT_EXTRA_PWD) : fj_pwd;
                    // Unlike the options above, these always reset: a missing extra gives false,
                    // or null for m1Tag.
                    isUID = intent.getBooleanExtra(INTENT_EXTRA_UID, false);
                    m1Tag = intent.getStringExtra(INTENT_EXTRA_M1TAG);
                    isPsam = intent.getBooleanExtra(INTENT_EXTRA_PSAM, false);

                    // Marks this as a card read, so frames go to onDataDeal.
                    isCheckModule = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                openSerialPort();
            } else if (intent.getAction().equals(HI_SO_CARD_SERVER_CLOSE)) {//关闭读卡
                // Only a running auto search (type 16) needs the stop command; otherwise the close
                // action sends nothing.
                if (readCardType == 16) {
                    closeCardLinster();
                }

            } else if (intent.getAction().equals(HI_SO_CARD_SERVER_CHECK_MODULE)) {//检测模块信息
                // During a search the reply to the stop-search command is a card reply; the check
                // starts after it.
                isCheckModule = readCardType != 16;
                check_PASM = -1;
                if (readCardType == 16) {
                    closeCardLinster();
                    try {
                        // Blocks the thread that delivers onStartCommand for 1.5 s, giving the
                        // stop command's reply time to pass through onDataDeal before check mode
                        // is turned on.
                        Thread.sleep(1500);
                        isCheckModule = true;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                openSerialPort();
            } else if (intent.getAction().equals(HI_SO_CARD_SERVER_PASM)) {//检测PASM卡
                if (readCardType == 16) {
                    closeCardLinster();
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Set after the pause, so the reply to the stop command is still handled as a card
                // reply.
                isCheckModule = true;
                // Slot 1 or 2 chooses a cold reset in sendQueryModuleData; a missing extra gives
                // -1, which falls back to a module query.
                check_PASM = intent.getIntExtra(INTENT_EXTRA_CHECK_PSAN, -1);

                openSerialPort();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Opens the port only when none is open, so repeated start intents share one port and one
     * reader thread.
     */
    private void openSerialPort() {
        // If opening throws, the exception is swallowed and mSerialPort stays null, so
        // startCardLinster later writes nothing and no broadcast is sent.
        if (mSerialPort == null) {
            try {
                mSerialPort = SerialPortUtil.getInstance().openSerialPort();
                mOutputStream = mSerialPort.getOutputStream();
                mInputStream = mSerialPort.getInputStream();

                mReadThread = new ReadThread();
                mReadThread.start();

                isFJ = false;
                cardSoType = "";
            } catch (SecurityException e) {

            } catch (InvalidParameterException e) {

            } catch (IOException e) {

            }
        }

        // Drops partial chunks left from an earlier exchange so the new command's reply is not
        // joined to stale bytes.
        synchronized (this) {
            byteList.clear();
        }
        // Check mode always starts with a module query (4) unless a PSAM slot was asked for.
        if (isCheckModule) {
            if (check_PASM != -1) {
                sendQueryModuleData(check_PASM);
            } else {
                sendQueryModuleData(4);
            }
        } else {
            // While an auto search is running no new start command is sent; the search keeps
            // going.
            if (readCardType != 16)
                sendCardStartCommand(startCardType);
        }
    }


    /* 发送查询模块信息命令
     *
     *
     * */
    private void sendQueryModuleData(int pasmType) {
        // An unlisted pasmType leaves this empty and the converted buffer is written as it is.
        String cmdHexStr = "";
        switch (pasmType) {
            // -1 sends the beep command.
            case -1: {
                cmdHexStr = CardCommandUtil.getCmd(CardCommandUtil.CMD_BEEP);
                break;
            }
            case 1: {
                cmdHexStr = CardCommandUtil.getCmd(CardCommandUtil.CMD_ColdReset + "0D");
                break;
            }
            case 2: {
                cmdHexStr = CardCommandUtil.getCmd(CardCommandUtil.CMD_ColdReset + "0E");
                break;
            }
            case 3: {
                cmdHexStr = CardCommandUtil.getCmd(CardCommandUtil.CMD_APP);
                break;
            }
            case 4: {
                cmdHexStr = CardCommandUtil.getCmd(CardCommandUtil.CMD_QUERY_CARD);
                break;
            }
            default: {
                break;
            }
        }
        // The command is converted to bytes here and written later by a new SendingThread.
        mBuffer = ByteUtil.hexStr2bytes(cmdHexStr);
        startCardLinster();
    }


    /* 发送读卡命令
     *
     *
     * */
    private void sendCardStartCommand(String cardTypeStr) {
        String startHex = "";
        // Each listed letter adds its bit: A=2, B=4, C=8, D=16, E=32. Other characters are ignored
        // and repeats add again, so "AB" gives 6 and "AA" gives 4.
        char[] chars = cardTypeStr.toUpperCase().toCharArray();
        int cardIntType = 0;
        for (int j = 0; j < chars.length; j++) {
            if (chars[j] == 'A') {
                cardIntType = cardIntType + 2;
            } else if (chars[j] == 'B') {
                cardIntType = cardIntType + 4;
            } else if (chars[j] == 'C') {
                cardIntType = cardIntType + 8;
            } else if (chars[j] == 'D') {
                cardIntType = cardIntType + 16;
            } else if (chars[j] == 'E') {
                cardIntType = cardIntType + 32;
            }

        }
        // The sum is formatted as a two-digit decimal and parsed back, so the same integer (6 for
        // "AB") goes to algorismToHEXString to be appended to the start command.
        String cardTypeHex = DigitalTrans.algorismToHEXString(Integer.parseInt(String.format("%02d", cardIntType)));
        startHex = CardCommandUtil.CMD_START_CARD + cardTypeHex;
        startHex = CardCommandUtil.getCmd(startHex);
        mBuffer = ByteUtil.hexStr2bytes(startHex);
        // Resetting to 0 means a reply before any type is known, with a low length byte of 4, is
        // reported as a failed read in onDataDeal.
        readCardType = 0;
        startCardLinster();
    }

    /**
     * Sends mBuffer on a new thread. Without an open port nothing is sent.
     */
    private void startCardLinster() {
        if (mSerialPort != null) {
            // Interrupting the previous sender ends its 50 ms wait early; the new sender then
            // starts.
            if (null != mSendingThread) {
                if (!mSendingThread.isInterrupted()) {
                    mSendingThread.interrupt();
                }
                mSendingThread = null;
            }
            // Class-level lock around the null check, so two calls cannot both start a sender from
            // this point.
            synchronized (SendingThread.class) {
                if (mSendingThread == null) {
                    mSendingThread = new SendingThread();
                    mSendingThread.start();
                }
            }

        }
    }

    /**
     * Writes once and ends. It reads mBuffer when it runs, so the bytes sent are whatever mBuffer
     * holds at that moment.
     */
    private class SendingThread extends Thread {

        @Override
        public void run() {
            // wait(50) below releases sDecodeLock while waiting, so a following sender can take
            // the lock before this thread exits.
            synchronized (sDecodeLock) {
                try {
                    if (mOutputStream == null) {
                        return;
                    }
                    mOutputStream.write(mBuffer);
                    try {
                        sDecodeLock.wait(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }

        }
    }

    /**
     * Blocks on the port input and passes every non-empty chunk to onDataReceived. It ends when
     * closeSerialPort clears mReadThread, when the stream is null, or on an IOException.
     */
    private class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            while (null != mReadThread) {
                try {
                    // A fresh 5130-byte array per read; onDataReceived copies only the bytes read.
                    byte[] readBytes = new byte[1024 * 5 + 10];
                    if (mInputStream == null) return;
                    // After the ID card READ command (readIdCardCount reaches 4) it waits 800 ms
                    // before reading, so the long reply arrives in fewer chunks; errors in this
                    // branch are logged and the loop goes on.
                    if (readCardType == 5 && readIdCardCount == 4) {
                        try {
                            Thread.sleep(800);
                            int size = mInputStream.read(readBytes);
                            if (size > 0) {
                                onDataReceived(readBytes, size);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        int size = mInputStream.read(readBytes);
                        if (size > 0) {
                            onDataReceived(readBytes, size);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * Collects chunks until isEnd marks a complete frame, then parses the joined frame on the
     * reader thread. Any exception while parsing closes the port and broadcasts an FJ failure. The
     * buffer is cleared after every complete frame.
     */
    private synchronized void onDataReceived(byte[] readBytes, int size) {
        final byte[] buff = new byte[size];
        System.arraycopy(readBytes, 0, buff, 0, size);
        byteList.add(buff);
        if (CardCommandUtil.isEnd(buff)) {
            try {
                if (isCheckModule) {
                    onDataDeal_checkModule(byteList);
                } else {
                    onDataDeal(byteList);
                }
            } catch (Exception e) {
                e.printStackTrace();
                closeSerialPort();
                sendCardData(null, LibraryConstants.CARD_FJ);
            }

            byteList.clear();
        }
    }

    /**
     * Parses a complete frame in check mode. With check_PASM -1 the first success reply has a low
     * length byte of 4 or less and carries module bits in byte 7; the service stores them, sends
     * CMD_APP, and the longer reply's payload becomes mHexInfo before success is broadcast and the
     * service stops. With slot 1 or 2 it reports that slot and closes the port.
     */
    private void onDataDeal_checkModule(ArrayList<byte[]> receivedBytes) {
        if (receivedBytes != null) {

            // Joins all chunks into one array; the hex string then has two characters per byte, so
            // byte n starts at index 2n.
            byte[] receivedDatas = DigitalTrans.copyByte(receivedBytes);
            String dataStr = DigitalTrans.bytesToHexString(receivedDatas);

            // Frames without the fixed four-byte header are ignored without any broadcast.
            if (Pattern.compile("^fafbfcfd+(.*?)+").matcher(dataStr.toLowerCase()).find()) {

                if (check_PASM == -1) {

                    // Byte 6 is the status; 0 means the module accepted the command.
                    if (receivedDatas[6] == 0) {//检测是否读卡
                        CardCheckResult cardCheckResult = new CardCheckResult();
                        int lengthLow = receivedDatas[4] & 0xFF;
                        // Byte 4 is read as the low byte of the frame length; a value above 4
                        // marks the reply that carries text.
                        if (lengthLow > 4) {
                            // Skips the 14 hex characters of the seven header bytes and drops the
                            // last 4 (two trailing bytes), leaving only the payload.
                            String hexInfo = DigitalTrans.hexStringToString(dataStr.substring(14, dataStr.length() - 4), 2);
                            mHexInfo = hexInfo;
                            closeSerialPort();
                            cardCheckResult.setCheckType(1);
                            cardCheckResult.setHexInfo(hexInfo);
                            cardCheckResult.setModuleInfo(mModuleInfo);
                            cardCheckResult.setResultCode(LibraryConstants.CARD_READ_SUCCESS);
                            sendCardCheckResult(cardCheckResult);
                            stopSelf();
                        } else {
                            // mModuleInfo must be set before this second query, because the
                            // success result above reads it.
                            mModuleInfo = checkModule(DigitalTrans.bytes2BinaryStr(receivedDatas[7]));
                            // The next frame comes back through this method because isCheckModule
                            // is still true.
                            sendQueryModuleData(3);
                        }
                    } else {
                        closeSerialPort();
                        CardCheckResult cardCheckResult = new CardCheckResult();
                        cardCheckResult.setCheckType(1);
                        cardCheckResult.setResultCode(LibraryConstants.CARD_READ_FAIL);
                        sendCardCheckResult(cardCheckResult);
                        stopSelf();
                    }

                } else {
                    // Byte 7 of 0x3B counts as a card found in the slot, and the payload hex is
                    // attached after the slot label; any other value or a non-zero status gives
                    // "NULL" and a failure code.
                    CardCheckResult cardCheckResult = new CardCheckResult();
                    if (receivedDatas[6] == 0) {

                        String checkString = "";

                        if (receivedDatas[7] == 0x3B) {//若返回当前的PSAM卡槽信息为 3B.代表PSAM卡槽存在
                            switch (check_PASM) {
                                case 1: {
                                    checkString = "卡座: 1 检测PSAM卡: ";
                                    cardCheckResult.setCheckType(3);
                                    cardCheckResult.setpSam1(checkString + dataStr.substring(14, dataStr.length() - 4));
                                    break;
                                }
                                case 2: {
                                    checkString = "卡座: 2 检测PSAM卡: ";
                                    cardCheckResult.setCheckType(4);
                                    cardCheckResult.setpSam2(checkString + dataStr.substring(14, dataStr.length() - 4));
                                    break;
                                }
                            }
                            cardCheckResult.setResultCode(LibraryConstants.CARD_READ_SUCCESS);
                        } else {
                            switch (check_PASM) {
                                case 1: {
                                    checkString = "卡座: 1 检测PSAM卡: ";
                                    cardCheckResult.setCheckType(3);
                                    cardCheckResult.setpSam1(checkString + "NULL");
                                    break;
                                }
                                case 2: {
                                    checkString = "卡座: 2 检测PSAM卡: ";
                                    cardCheckResult.setCheckType(4);
                                    cardCheckResult.setpSam2(checkString + "NULL");
                                    break;
                                }
                            }
                            cardCheckResult.setResultCode(LibraryConstants.CARD_READ_FAIL);
                        }

                        sendCardCheckResult(cardCheckResult);
                    } else {
                        String checkString = "";
                        switch (check_PASM) {
                            case 1: {
                                checkString = "卡座: 1 检测PSAM卡: ";
                                cardCheckResult.setCheckType(3);
                                cardCheckResult.setpSam1(checkString + "NULL");
                                break;
                            }
                            case 2: {
                                checkString = "卡座: 2 检测PSAM卡: ";
                                cardCheckResult.setCheckType(4);
                                cardCheckResult.setpSam2(checkString + "NULL");
                            }
                            break;
                        }
                        cardCheckResult.setResultCode(LibraryConstants.CARD_READ_FAIL);
                        sendCardCheckResult(cardCheckResult);
                    }

                    // After a PSAM check the port closes and check_PASM goes back to -1; the
                    // service keeps running and isCheckModule stays true until the next open
                    // action.
                    closeSerialPort();
                    check_PASM = -1;
                }

            }
        }
    }


    /*
     *   检测模块信息
     * */
    private String checkModule(String moduleBits) {
        // Drops the first and last characters of the bit string from bytes2BinaryStr; at least
        // three must remain, or the chars index below throws.
        moduleBits = moduleBits.substring(1, moduleBits.length() - 1);
        String moduleInfo = "";
        if (!TextUtils.isEmpty(moduleBits)) {
            char[] chars = moduleBits.toCharArray();
            StringBuilder sb = new StringBuilder();
            // The first three remaining bits add D2, E and D1; A, B and C are always listed. For
            // "101" the result is "D2,D1,A,B,C".
            if (chars[0] == '1') {
                sb.append("D2,");
            }
            if (chars[1] == '1') {
                sb.append("E,");
            }
            if (chars[2] == '1') {
                sb.append("D1,");
            }
            sb.append("A,B,C");
            moduleInfo = sb.toString();
        }

        return moduleInfo;
    }


    /**
     * Parses a complete frame in card mode. While isFJ is false, byte 7 of a success reply selects
     * the card kind; the second switch then either finishes the read and broadcasts it, or sends
     * the next command of a multi-step exchange. A non-zero status closes the port and broadcasts
     * a failure typed by the current readCardType.
     */
    private void onDataDeal(ArrayList<byte[]> receivedBytes) throws UnsupportedEncodingException {
        if (receivedBytes != null) {
            byte[] receivedDatas = DigitalTrans.copyByte(receivedBytes);
            String dataStr = DigitalTrans.bytesToHexString(receivedDatas);
            if (Pattern.compile("^fafbfcfd+(.*?)+").matcher(dataStr.toLowerCase()).find()) {
                if (receivedDatas[6] == 0) {

                    // A reply with low length byte 4 that arrives before any card kind is known
                    // means no card: close and report FJ failure.
                    if (receivedDatas[4] == 4 && readCardType != 5 && (readCardType == 0 || readCardType == -1)) {
                        closeSerialPort();
                        sendCardData(null, LibraryConstants.CARD_FJ);
                        return;
                    }

                    // Skipped during an M1 or ID card exchange, so data replies reach the handler
                    // of the kind already set.
                    if (!isFJ) {
                        // An unknown type byte returns with no broadcast and leaves the port open.
                        switch (receivedDatas[7]) {
                            case 0: {//接触式SO卡:
                                readCardType = -1;
                                break;
                            }
                            case 1: {//接触式CPU卡:
                                readCardType = 1;
                                break;
                            }
                            case 2: {//非接触式SO卡:
                                readCardType = 2;
                                readCount = -2;
                                isFJ = true;
                                break;
                            }
                            // Type 22 marks auto search. No case below handles 16, so the search
                            // keeps running until a close or check action stops it.
                            case 22: {//自动寻卡
                                readCardType = 16;
                                break;
                            }
                            case 3: {//接触式CPU卡:
                                // A type 3 reply counts only if the 16-bit length is above 5; with
                                // high 0 and low 5 readCardType stays as it was, and no case below
                                // may act on it.
                                int lengthHigh = receivedDatas[5] & 0xFF;
                                int lengthLow = receivedDatas[4] & 0xFF;
                                if (lengthHigh > 0) {
                                    readCardType = 3;
                                } else if (lengthLow > 5) {
                                    readCardType = 3;
                                }

                                break;
                            }
                            case 4: {//非接触式CPU卡:
                                // Compares the signed byte, so only low lengths 6 to 127 set type
                                // 4.
                                if (receivedDatas[4] > 5) {
                                    readCardType = 4;
                                }
                                break;
                            }
                            // Starts the ID card exchange at step 1 and clears any earlier frame,
                            // so the next reply in case 5 sends the first command.
                            case 5: {//身份证
                                isFJ = true;
                                readCardType = 5;
                                readIdCardCount = 1;
                                hexIDCardString = null;
                                break;
                            }
                            default: {
                                return;
                            }
                        }
                    }

                    CardInfo cardInfo = null;
                    switch (readCardType) {
                        // Closes this class's port before readSO, whose native calls open
                        // SerialPortUtil.port with its baud rate themselves. readSO does nothing
                        // unless an earlier type 1 reply set cardSoType.
                        case -1: {
                            closeSerialPort();
                            if (readCardType != 16) {
                                boolean isThread = mReadThread == null;
                                readSO();
                            }

                            break;
                        }
                        case 1: {//接触式CPU卡: 1
                            // Marks the contact card for readSO, then sends the close-card
                            // command; the port stays open for the next reply.
                            cardSoType = "readJc";
                            closeCardLinster();
                            break;
                        }
                        case 2: {//非接触式SO卡: 2

                            readFJ(dataStr, cardInfo);
                            break;
                        }
                        case 3: {//接触式CPU卡: 3
                            // Hands the payload bytes, without header and trailing bytes, to
                            // readCt with m1Tag.
                            cardInfo = CardAnalyUtil.readCt(DigitalTrans.hexStringToBytes(dataStr.substring(14, dataStr.length() - 4).trim()), m1Tag);
                            closeSerialPort();
                            sendCardData(cardInfo, LibraryConstants.CARD_CT);
                            break;
                        }
                        case 4: {//非接触式CPU卡:
                            String resultStr = dataStr.substring(14, dataStr.length() - 4).trim();
                            byte[] cardByte_4 = DigitalTrans.hexStringToBytes(resultStr);
                            cardInfo = new CardInfo();
                            byte[] cardByte = DigitalTrans.hexStringToBytes(resultStr);
                            // Payload byte 1 holds the card number length and the number starts at
                            // byte 2; for payload 00 03 31 32 33 the number is "123". A length
                            // past the payload end makes arraycopy throw, which onDataReceived
                            // reports as an FJ failure.
                            byte[] cardNoBytes = new byte[cardByte[1]];
                            System.arraycopy(cardByte, 2, cardNoBytes, 0, cardByte[1]);
                            cardInfo.setCardNo(new String(cardNoBytes));
                            closeSerialPort();
                            sendCardData(cardInfo, LibraryConstants.CARD_TXM);
                            break;
                        }
                        case 5: {
                            // Once a long frame has been stored, later replies are ignored until a
                            // new type 5 reply clears hexIDCardString.
                            if (TextUtils.isEmpty(hexIDCardString)) {
                                // Frames of 256 hex characters or fewer (128 bytes) are step
                                // replies and only lead to readIdCard; a longer one is taken as
                                // the card data.
                                if (dataStr.length() > 256) {
                                    hexIDCardString = dataStr;

                                    String lib_dir = "/data/data/" + getPackageName() + "/lib/";
                                    byte[] cardInfoBytes = DigitalTrans.hexStringToBytes(hexIDCardString.substring(14, hexIDCardString.length() - 4));
                                    // The native decoder fills the fixed-size field arrays and
                                    // BmpFile using the image library in the app's lib directory;
                                    // a negative result is a failure.
                                    int decodeResult = iDCardDevice.decodeIdCard(cardInfoBytes, lib_dir + "libwlt2bmp.so", BmpFile, name, sex, nation, birth, address, IDNo, Department, EffectDate, ExpireDate, pErrMsg);
                                    if (decodeResult >= 0) {
                                        Log.d("HiLoCardServer", "name:" + name);
                                        CardInfo idCardInfo = new CardInfo();
                                        // IDNo fills both cardNo and idCardNo, so sendCardData
                                        // sees a non-empty number and reports success; each field
                                        // is decoded with the "Unicode" charset and trimmed.
                                        idCardInfo.setCardNo(new String(IDNo, "Unicode").trim());
                                        idCardInfo.setAddress(new String(address, "Unicode").trim());
                                        idCardInfo.setCardName(new String(name, "Unicode").trim());
                                        idCardInfo.setIdCardNo(new String(IDNo, "Unicode").trim());
                                        idCardInfo.setSex(new String(sex, "Unicode").trim());
                                        idCardInfo.setNation(new String(nation, "Unicode").trim());
                                        idCardInfo.setCardTypeZH("身份证");
                                        // If BmpFile does not decode, bitmapToBase64 returns null
                                        // and the length call throws; onDataReceived catches that,
                                        // closes the port and broadcasts an FJ failure.
                                        Bitmap bmpImg = BitmapFactory.decodeByteArray(BmpFile, 0, BmpFile.length);
                                        Log.d("HiLoCardServer", "length():" + bitmapToBase64(bmpImg).length());
                                        idCardInfo.setBackup01(bitmapToBase64(bmpImg));
                                        closeSerialPort();
                                        sendCardData(idCardInfo, LibraryConstants.CARD_SFZ);
                                    } else {
                                        closeSerialPort();
                                        sendCardData(null, LibraryConstants.CARD_SFZ);
                                    }
                                }
                                // Sends REQ, SEL and READ on successive replies. After decoding,
                                // the counter is past 3, so this call only increments it.
                                readIdCard();
                            }
                            break;
                        }
                    }
                } else {
                    // Non-zero status: the failure is typed by the kind already known; before any
                    // kind (0 or -1) it is reported as FJ.
                    closeSerialPort();
                    switch (readCardType) {
                        case 1: {
                            sendCardData(null, LibraryConstants.CARD_JC);
                            break;
                        }
                        case 2: {
                            sendCardData(null, LibraryConstants.CARD_FJ);
                            break;
                        }
                        case 3: {
                            sendCardData(null, LibraryConstants.CARD_CT);
                            break;
                        }
                        case 4: {
                            sendCardData(null, LibraryConstants.CARD_TXM);
                            break;
                        }
                        case 5: {
                            sendCardData(null, LibraryConstants.CARD_SFZ);
                            break;
                        }
                        default: {
                            sendCardData(null, LibraryConstants.CARD_FJ);
                            break;
                        }
                    }

                }
            }

        }
    }

    /**
     * Reads a contact card through the native library on the reader thread. m1Tag chooses the
     * native routine and how its fields map onto CardInfo; every branch broadcasts once, and a
     * null native result gives a failure.
     */
    private void readSO() {
        if (cardSoType.equals("readJc")) {
            // Opens the port inside the native library with the same settings SerialPortUtil uses.
            CardNativeUtil.getInstance().openSerial(SerialPortUtil.port, SerialPortUtil.baudrate);
            if ("SMYK".equals(m1Tag)) {
                CardNativeReturnData readCardInfo = CardNativeUtil.getInstance().readSMYK();
                if (readCardInfo != null) {
                    CardInfo cardInfo = new CardInfo();
                    if (!TextUtils.isEmpty(readCardInfo.cardNo)) {
                        cardInfo.setCardNo(readCardInfo.cardNo);
                    }
                    sendCardData(cardInfo, LibraryConstants.CARD_JC);
                } else {
                    sendCardData(null, LibraryConstants.CARD_JC);
                }
            } else if ("NBSB".equals(m1Tag)) {
                CardNativeReturnData readCardInfo = CardNativeUtil.getInstance().readTSicardNingbo();
                CardInfo cardInfo = new CardInfo();
                if (readCardInfo != null) {
                    // Expects at least six '|'-separated fields: computer ID, card number, ID
                    // number, name, sex and district code. Fewer fields or a null cardNo throw,
                    // which onDataReceived reports as an FJ failure.
                    String[] fields = readCardInfo.cardNo.split("\\|");
                    cardInfo.setComputerId(fields[0]);
                    cardInfo.setIdCardNo(fields[2]);
                    cardInfo.setCardNo(fields[1]);
                    cardInfo.setCardName(StringUtil.isLetterDigitOrChinese(fields[3]));
                    cardInfo.setSex(fields[4]);
                    cardInfo.setDistrictCode(fields[5]);
                    sendCardData(cardInfo, LibraryConstants.CARD_JC);
                } else {
                    sendCardData(null, LibraryConstants.CARD_JC);
                }
            } else if ("DGYH".equals(m1Tag)) {
                CardNativeReturnData readCardInfo = CardNativeUtil.getInstance().readChipCard(isPsam);
                // Both native reads run before the null check, and either result being null fails
                // the whole read.
                CardNativeReturnData readCardInfo_DGYH = CardNativeUtil.getInstance().readDGYH();

                if (readCardInfo_DGYH == null || readCardInfo == null) {
                    sendCardData(null, LibraryConstants.CARD_JC);
                    return;
                }
                CardInfo cardInfo = new CardInfo();
                if (!TextUtils.isEmpty(readCardInfo.cardNo)) {
                    cardInfo.setCardNo(readCardInfo.cardNo);
                }
                if (!TextUtils.isEmpty(readCardInfo.idCardNo)) {
                    cardInfo.setIdCardNo(readCardInfo.idCardNo.trim());
                }
                if (!TextUtils.isEmpty(readCardInfo.idCardNo)) {
                    cardInfo.setSex(CardAnalyUtil.checkCardSex(readCardInfo.idCardNo));
                }
                if (!TextUtils.isEmpty(readCardInfo.ssckey)) {
                    cardInfo.setBackup01(readCardInfo.ssckey.trim());
                }
                if (!TextUtils.isEmpty(readCardInfo.name)) {
                    cardInfo.setCardName(readCardInfo.name.trim());
                }
                // A non-empty DGYH card number replaces the ssckey put in backup01 above.
                if (!TextUtils.isEmpty(readCardInfo_DGYH.cardNo)) {
                    cardInfo.setBackup01(readCardInfo_DGYH.cardNo);
                }
                sendCardData(cardInfo, LibraryConstants.CARD_JC);

            } else if ("BANK".equals(m1Tag)) {
                CardNativeReturnData readCardInfo_BANK = CardNativeUtil.getInstance().readBank();
                if (readCardInfo_BANK != null) {
                    CardInfo cardInfo = new CardInfo();
                    if (!TextUtils.isEmpty(readCardInfo_BANK.cardNo)) {
                        cardInfo.setCardNo(readCardInfo_BANK.cardNo);
                    }
                    sendCardData(cardInfo, LibraryConstants.CARD_JC);
                } else {
                    sendCardData(null, LibraryConstants.CARD_JC);
                }
            } else {
                // Fields are copied only when resultCode is 0; otherwise the empty CardInfo has no
                // card number and sendCardData marks it as a failure.
                CardNativeReturnData readCardInfo = CardNativeUtil.getInstance().readChipCard(isPsam);
                if (readCardInfo != null) {
                    CardInfo cardInfo = new CardInfo();
                    if (readCardInfo.resultCode == 0) {
                        if (!TextUtils.isEmpty(readCardInfo.cardNo)) {
                            cardInfo.setCardNo(readCardInfo.cardNo);
                        }
                        if (!TextUtils.isEmpty(readCardInfo.idCardNo)) {
                            cardInfo.setIdCardNo(readCardInfo.idCardNo.trim());
                        }
                        if (!TextUtils.isEmpty(readCardInfo.idCardNo)) {
                            cardInfo.setSex(CardAnalyUtil.checkCardSex(readCardInfo.idCardNo));
                        }
                        if (!TextUtils.isEmpty(readCardInfo.ssckey)) {
                            cardInfo.setBackup01(readCardInfo.ssckey.trim());
                        }
                        if (!TextUtils.isEmpty(readCardInfo.name)) {
                            cardInfo.setCardName(readCardInfo.name.trim());
                        }
                        if (!TextUtils.isEmpty(readCardInfo.districtCode)) {
                            cardInfo.setDistrictCode(readCardInfo.districtCode.trim());
                        }
                    }
                    sendCardData(cardInfo, LibraryConstants.CARD_JC);
                } else {
                    sendCardData(null, LibraryConstants.CARD_JC);
                }
            }

        }
    }

    /**
     * readIdCardCount is the next ID card step (1 REQ, 2 SEL, 3 READ) and hexIDCardString holds
     * the frame already decoded. The byte arrays are output buffers for decodeIdCard, reused
     * across reads without being cleared.
     */
    private int readIdCardCount = 1;
    private String hexIDCardString;
    private byte[] name = new byte[32];
    private byte[] sex = new byte[6];
    private byte[] birth = new byte[18];
    private byte[] nation = new byte[12];
    private byte[] address = new byte[72];
    private byte[] Department = new byte[32];
    private byte[] IDNo = new byte[38];
    private byte[] EffectDate = new byte[18];
    private byte[] ExpireDate = new byte[18];
    private byte[] pErrMsg = new byte[20];
    private byte[] BmpFile = new byte[38862];
    private IdCardReader iDCardDevice;

    /**
     * Sends the command for the current step and always increments. At step 4 the reader thread
     * adds its 800 ms delay; steps above 3 send nothing.
     */
    private void readIdCard() {
        switch (readIdCardCount) {
            case 1: {
                mBuffer = ByteUtil.hexStr2bytes(CardCommandUtil.getCmd(CardCommandUtil.CMD_REQ));
                startCardLinster();
                break;
            }
            case 2: {
                mBuffer = ByteUtil.hexStr2bytes(CardCommandUtil.getCmd(CardCommandUtil.CMD_SEL));
                startCardLinster();
                break;
            }
            case 3: {
                mBuffer = ByteUtil.hexStr2bytes(CardCommandUtil.getCmd(CardCommandUtil.CMD_READ));
                startCardLinster();
                break;
            }
        }
        readIdCardCount++;
    }


    /**
     * 读M1卡M1卡基础信息
     */
    private void readFJ(String dataStr, CardInfo cardInfo) {
        // Each call handles one reply and either sends the next command or finishes. The UID path
        // jumps to -11, while the block path moves -2, -1, 0.
        switch (readCount) {
            // First call, made with the type reply: with isUID, ask for the UID; otherwise
            // authenticate the sector for fj_addr.
            case -2:
                if (isUID) {
                    getCardUID();
                    readCount = -11;
                } else {
                    readCardUUID(fj_addr, fj_pwd);
                    readCount++;
                }
                break;
            case -1:
                readCount++;
                // Stores the authentication reply's payload, which analysisFj later takes as the
                // UID, then asks for the block.
                uidHexStr = dataStr.substring(14, dataStr.length() - 4);
                readCard(fj_addr);
                break;
            // Block data has arrived: parse it with the stored UID, reset to -2, close and
            // broadcast.
            case 0:
                CardInfo fjCardInfo = CardAnalyUtil.analysisFj(uidHexStr, dataStr.substring(14, dataStr.length() - 4).trim(), m1Tag);
                readCount = -2;
                closeSerialPort();
                sendCardData(fjCardInfo, LibraryConstants.CARD_FJ);
                break;
            // The first three replies are stored; each triggers another UID request. The fourth
            // supplies the card number, sent only if the first three full frames, header and
            // trailing bytes included, are identical.
            case -11:
                if (cardUidReadCount < 3) {
                    switch (cardUidReadCount) {
                        case 0:
                            uidHexString1 = dataStr;
                            break;
                        case 1:
                            uidHexString2 = dataStr;
                            break;
                        case 2:
                            uidHexString3 = dataStr;
                            break;
                    }
                    cardUidReadCount++;
                    getCardUID();
                } else {
                    boolean uidsMatch = (uidHexString1.equals(uidHexString2) && uidHexString2.equals(uidHexString3));
                    CardInfo uidCardInfo = new CardInfo();

                    // The card number comes from the fourth reply's payload.
                    uidCardInfo.setCardNo(dataStr.substring(14, dataStr.length() - 4).trim());
                    closeSerialPort();
                    sendCardData(uidsMatch ? uidCardInfo : null, LibraryConstants.CARD_FJ);

                }

                break;
            // Parses the payload with cqetReadCard, then resets the step, closes and broadcasts
            // like case 0.
            case -10:
                cardInfo = CardAnalyUtil.cqetReadCard(dataStr.substring(14, dataStr.length() - 4));
                readCount = -2;
                closeSerialPort();
                sendCardData(cardInfo, LibraryConstants.CARD_FJ);
                break;
        }
    }

    /**
     * Broadcasts a check result as JSON under RECEIVER_EXTRA_KEY with the check action.
     */
    public void sendCardCheckResult(CardCheckResult cardCheckResult) {
        Intent intentCard = new Intent();
        intentCard.putExtra(LibraryConstants.RECEIVER_EXTRA_KEY, FastJsonUtil.toJson(cardCheckResult));
        intentCard.setAction(LibraryConstants.RECEIVER_ACTION_CHECK);//用于获取模块信息
        sendBroadcast(intentCard);

    }

    /**
     * Resets the per-read counters, sets the card type and result code, and broadcasts the card as
     * JSON. Null input, an empty card number or the literal "Random code" count as failure; any
     * other non-empty number counts as success.
     */
    public void sendCardData(CardInfo cardInfo, String type) {
        readSoCount = 0;
        findCardCount = 0;
        cardUidReadCount = 0;
        // A failure still carries its type, so a receiver can tell which read failed.
        if (cardInfo == null) {
            cardInfo = new CardInfo();
            cardInfo.setCardType(type);
            cardInfo.setResultCode(LibraryConstants.CARD_READ_FAIL);

        } else {
            if (!TextUtils.isEmpty(cardInfo.getCardNo())) {
                if (cardInfo.getCardNo().equals("Random code")) {
                    cardInfo.setCardType(type);
                    cardInfo.setResultCode(LibraryConstants.CARD_READ_FAIL);
                } else {
                    cardInfo.setCardType(type);
                    cardInfo.setResultCode(LibraryConstants.CARD_READ_SUCCESS);
                }
            } else {
                cardInfo.setCardType(type);
                cardInfo.setResultCode(LibraryConstants.CARD_READ_FAIL);
            }

        }
        String cardInfoJson = FastJsonUtil.toJson(cardInfo);
        Intent intentCard = new Intent();
        intentCard.putExtra(LibraryConstants.RECEIVER_EXTRA_KEY, cardInfoJson);
        intentCard.setAction(LibraryConstants.RECEIVER_ACTION);//用户获取卡的信息
        sendBroadcast(intentCard);
    }


    /**
     * Interrupting does not clear the reference; nulling mReadThread is what ends the reader loop
     * after its current read returns. Clearing mSerialPort makes the next openSerialPort open the
     * port again.
     */
    private void closeSerialPort() {
        if (mReadThread != null) {
            mReadThread.interrupt();
        }
        SerialPortUtil.getInstance().closeSerialPort();
        mSerialPort = null;
        mReadThread = null;
    }


    /**
     * 读M1卡UUID
     */
    public void readCardUUID(String addr, String pwd) {
        // Integer division turns the block into its sector: block 60 gives 15, sent as "0f". Text
        // that is not a number throws NumberFormatException.
        int block = Integer.parseInt(addr);
        block = block / 4;
        String blockHex = String.format("%02x", block);
        // The key comes from the first 12 hex characters of pwd, after the fixed "60" and the
        // sector.
        String cmd = CardCommandUtil.CMD_M1_AUTH + "60" + blockHex + pwd.substring(0, 12);
        cmd = CardCommandUtil.getCmd(cmd);
        mBuffer = ByteUtil.hexStr2bytes(cmd);
        startCardLinster();
    }

    /**
     * 读M1卡
     */
    public void readCard(String addr) {
        // The block number goes as two lowercase hex digits; "60" becomes "3c".
        String addrHex = String.format("%02x", Integer.parseInt(addr));
        String cmd = CardCommandUtil.CMD_M1_Read + addrHex;
        cmd = CardCommandUtil.getCmd(cmd);
        mBuffer = ByteUtil.hexStr2bytes(cmd);
        startCardLinster();
    }

    /**
     * Sends the stop command through the normal sender; the port stays open so its reply can be
     * read.
     */
    private void closeCardLinster() {
        mBuffer = ByteUtil.hexStr2bytes(CardCommandUtil.getCmd(CardCommandUtil.CMD_CLOSE_CARD));
        startCardLinster();
    }

    /**
     * Requests the UID; readFJ step -11 handles each reply.
     */
    public void getCardUID() {
        mBuffer = ByteUtil.hexStr2bytes(CardCommandUtil.getCmd(CardCommandUtil.CMD_M1_GetUID));
        startCardLinster();
    }

    /**
     * Returns null for a null bitmap or on an IOException; otherwise the JPEG bytes as Base64
     * text.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                // Quality 100 keeps the most detail, at the cost of a larger Base64 string in the
                // broadcast JSON.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                // Base64.DEFAULT inserts line breaks into the output, so the text contains
                // newlines.
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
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

}
