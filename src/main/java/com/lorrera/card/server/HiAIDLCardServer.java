/*
 * Drives a serial-port card reader from an Android Service. It opens the port, writes command
 * frames, collects the reply frames and turns each outcome into JSON that is broadcast to
 * registered AIDL callbacks. Requests arrive either as start intents or through the bound
 * HiCardInterface stub, and both paths set shared fields (card types, block, key, flags) before
 * calling openSerialPort. A ReadThread gathers bytes until CardCommandUtil.isEnd accepts a frame,
 * and then onDataDeal or onDataDeal_checkModule advances a state machine held in readCardType,
 * readCount and readIdCardCount. Each step puts the next command in mBuffer and starts a
 * SendingThread, while InnerHandler timeouts restart the search or close the port. Every card read
 * ends in sendCardData and every check ends in sendCardCheckResult.
 */
package com.lorrera.card.server;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import com.belvolix.card.CardNativeReturnData;
import com.belvolix.cardlibrary.card.CardNativeUtil;
import com.belvolix.cardlibrary.card.vo.CardCheckResult;
import com.belvolix.cardlibrary.card.vo.CardInfo;
import com.lanvitec.convert.Rgb24Converter;
import com.lanvitec.idcard.IdCardReader;
import com.lorrera.card.entry.CardInParameter;
import com.lorrera.card.ipc.CardNotifyCallback;
import com.lorrera.card.ipc.HiCardInterface;
import com.lorrera.card.util.CardAnalyUtil;
import com.lorrera.card.util.LibraryConstants;
import com.lorrera.card.util.LoggerUtil;
import com.lorrera.serialporttool.SerialPort;
import com.lorrera.serialporttool.util.ByteUtil;
import com.lorrera.serialporttool.util.CardCommandUtil;
import com.lorrera.serialporttool.util.DigitalTrans;
import com.lorrera.serialporttool.util.FastJsonUtil;
import com.lorrera.serialporttool.util.SerialPortUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All reader state sits in instance fields shared by the ReadThread, short-lived SendingThreads,
 * the main thread and binder threads. Only onDataReceived and the byteList clear in openSerialPort
 * synchronize on the instance, so the strict command/reply order is what keeps the steps from
 * overlapping.
 */
public class HiAIDLCardServer extends Service {

    /**
     * Start-intent actions handled in onStartCommand: OPEN starts a card search, CLOSE stops a
     * running search, CHECK_MODULE reports module flags and firmware text, and PASM tests one PSAM
     * slot.
     */
    public static final String HI_SO_CARD_SERVER_OPEN = "com.belvolix.jso.cardServer.open";
    public static final String HI_SO_CARD_SERVER_CLOSE = "com.belvolix.jso.cardServer.close";
    public static final String HI_SO_CARD_SERVER_CHECK_MODULE = "com.belvolix.jso.cardServer.checkModule";
    public static final String HI_SO_CARD_SERVER_PASM = "com.belvolix.jso.cardServer.PASM";

    /**
     * Letter string read by the OPEN action; sendCardStartCommand turns it into the search mask.
     */
    public static final String INTENT_EXTRA_CARDTYPE = "CARD_TYPE";

    public static final String INTENT_EXTRA_UID = "isUid";
    public static final String INTENT_EXTRA_PSAM = "isPsam";
    /**
     * Integer extra of the PASM action; 1 or 2 selects the slot whose cold-reset command
     * sendQueryModuleData sends.
     */
    public static final String INTENT_EXTRA_CHECK_PSAN = "PASM_TYPE";
    public static final String INTENT_EXTRA_ADDR = "addr";
    public static final String INTENT_EXTRA_PWD = "pwd";
    public static final String INTENT_EXTRA_M1TAG = "m1Tag";


    /**
     * Contactless block number as a decimal string. readCardUUID divides it by 4 to get the sector
     * and readCard formats it as hex, so it must parse as an int.
     */
    private String fj_addr = "60";
    /**
     * Key as a hex string; only its first 12 characters go into the authentication command, so a
     * shorter value makes substring throw.
     */
    private String fj_pwd = "FFFFFFFFFFFFFF";
    /**
     * Passed to CardAnalyUtil and compared with "SMYK" and "DGYH" in readSO to pick a native read
     * routine; it is null when the intent or JSON leaves it out.
     */
    private String m1Tag = "";

    /**
     * By default every letter A to E is enabled, which sums to a mask of 62 in
     * sendCardStartCommand.
     */
    private String startCardType = "ABCDE";
    /**
     * Set to "readJc" when a contact card is found. readSO reads only while it holds that value,
     * and openSerialPort clears it whenever it opens the port.
     */
    private String cardSoType = "";
    /**
     * Non-null means the Java side holds the port open; openSerialPort skips opening and
     * startCardLinster sends only when this is set.
     */
    protected SerialPort mSerialPort;
    protected OutputStream mOutputStream;
    private InputStream mInputStream;
    /**
     * The read loop runs only while this field points at it, so closeSerialPort ends the loop by
     * nulling it.
     */
    private ReadThread mReadThread;
    /**
     * Each SendingThread holds this lock while it writes, so two frames are never written at the
     * same time; wait(50) releases the lock during the pause that follows.
     */
    private final Object sDecodeLock = new Object();
    /**
     * The next command frame. It must be assigned before startCardLinster, because a SendingThread
     * copies the reference when it is constructed.
     */
    private byte[] mBuffer;
    private SendingThread mSendingThread;
    private StringBuffer mCardNo = new StringBuffer();

    /**
     * Step counter for the contactless read in readFJ. At -2 the first command is sent, at -1 the
     * authentication reply is handled and at 0 the block read is handled; -11 and -10 are the
     * repeated-UID modes. The field is static, so its value outlives a single service instance in
     * the same process.
     */
    private static int readCount = -2;
    /**
     * Payload of the authentication reply, kept from step -1 so it can be combined with the block
     * data at step 0.
     */
    private String uidHexStr = "";
    //读卡类型：1 接触卡，2 非接卡，3 磁条卡，4 一维/二维码，5 身份证
    public static int readCardType = 0;
    /**
     * Set once a contactless card or ID card is found. While it is true, later frames skip the
     * type switch in onDataDeal and go straight to the handler for readCardType, because their
     * data[7] is reply data rather than a type code.
     */
    private boolean isFJ = false;
    /**
     * Handed to CardNativeUtil.readChipCard in readSO.
     */
    private boolean isPsam = false;
    /**
     * When true, a contactless card is identified by repeated UID reads instead of sector
     * authentication followed by a block read.
     */
    private boolean isUID = false;
    /**
     * Chooses which handler onDataReceived calls for a complete frame: onDataDeal_checkModule when
     * true, onDataDeal otherwise.
     */
    private boolean isCheckModule = false;
    /**
     * Module list from the first check-module reply, held until the firmware reply so both go out
     * in one CardCheckResult.
     */
    public static String mModuleInfo;
    public static String mHexInfo;
    /**
     * Counts restarts made by findCardToRectify; sendCardData resets it to 0.
     */
    private int findCardCount = 0;//是否存在未找到卡片的情况计数


    /**
     * In the -11 path the three stored replies must be equal before a UID is reported.
     */
    private String uidHexString1;//uid  第一次读取值
    private String uidHexString2;//uid  第二次读取值
    private String uidHexString3;//uid  第三次读取值
    /**
     * Counts stored UID replies from 0 to 3; the reply that arrives when it is 3 triggers the
     * comparison.
     */
    private int cardUidReadCount = 0;//uid读取的次数


    /**
     * Reset to -1 after a PSAM result, so a later check request queries the module unless the PASM
     * action sets a slot again.
     */
    private int check_PASM = -1;//-1 表示模块检测，1、2 表示PSAM卡座

    /**
     * Holds the delayed messages -100, -98 and -96, which are the search watchdog, the
     * module-check timeout and the PSAM timeout.
     */
    private final InnerHandler mHandler = new InnerHandler(this);
    //获取串口返回的指令集
    private ArrayList<byte[]> byteList = new ArrayList<byte[]>();
    //是否存在未找到卡片的情况计数
    private int readSoCount = 0;

    //身份证读取全局参数
    private byte[] name = new byte[32];
    /**
     * Output buffers handed to IdCardReader.read, which fills them with text fields; onDataDeal
     * later decodes them with the "Unicode" charset. Their sizes are fixed here.
     */
    private byte[] sex = new byte[6];
    private byte[] birth = new byte[18];
    private byte[] nation = new byte[12];
    private byte[] address = new byte[72];
    private byte[] Department = new byte[32];
    private byte[] IDNo = new byte[38];
    private byte[] EffectDate = new byte[18];
    private byte[] ExpireDate = new byte[18];
    private byte[] pErrMsg = new byte[20];
    /**
     * Photo buffer of 38556 bytes, which is 102 x 126 pixels x 3 bytes and matches the 102 x 126
     * bitmap built from it in onDataDeal.
     */
    private byte[] BmpFile = new byte[38556];
    private IdCardReader iDCardDevice;   //建立连接实例
    //读取身份证计数器
    private int readIdCardCount = 1;
    /**
     * The whole hex reply of the ID-card read. Once it is set, later frames of the same read skip
     * decoding, and it is cleared to null when a new ID card is found.
     */
    private String hexIDCardString;//身份证返回数据十六进制字符串

    /**
     * One IdCardReader is created per service instance and reused for every ID-card decode.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        iDCardDevice = new IdCardReader();
        LoggerUtil.initXLog();
    }

    /**
     * Dispatches on the intent action, and every branch ends in openSerialPort, closeCardLinster
     * or both, so the reply to whatever was sent arrives through ReadThread. The value from super
     * is returned, so restart behaviour follows the Service default.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(HI_SO_CARD_SERVER_OPEN)) {//打开cardserver
                // Card types, block and key replace the stored values only when the extra is
                // present. isUID, m1Tag and isPsam are read unconditionally, so leaving them out
                // resets them to false or null.
                try {
                    startCardType = intent.hasExtra(INTENT_EXTRA_CARDTYPE) ? intent.getStringExtra(INTENT_EXTRA_CARDTYPE) : startCardType;
                    fj_addr = intent.hasExtra(INTENT_EXTRA_ADDR) ? intent.getStringExtra(INTENT_EXTRA_ADDR) : fj_addr;
                    fj_pwd = intent.hasExtra(INTENT_EXTRA_PWD) ? intent.getStringExtra(INTENT_EXTRA_PWD) : fj_pwd;
                    isUID = intent.getBooleanExtra(INTENT_EXTRA_UID, false);
                    m1Tag = intent.getStringExtra(INTENT_EXTRA_M1TAG);
                    isPsam = intent.getBooleanExtra(INTENT_EXTRA_PSAM, false);
                    isCheckModule = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                openSerialPort();
            } else if (intent.getAction().equals(HI_SO_CARD_SERVER_CLOSE)) {//关闭cardserver
                LoggerUtil.i_file("HI_SO_CARD_SERVER_CLOSE :" + readCardType);
                // readCardType 16 means a continuous-search reply has been seen, and only then is
                // the close-search command sent.
                if (readCardType == 16) {
                    closeCardLinster();
                }
                // Cancels the 5 s search watchdog so the handler does not reopen the port and
                // restart the search.
                mHandler.removeMessages(-100);
            } else if (intent.getAction().equals(HI_SO_CARD_SERVER_CHECK_MODULE)) {
                // While a search is running, isCheckModule stays false so that the reply to the
                // close-search command is still handled by onDataDeal; it becomes true only after
                // the pause.
                isCheckModule = readCardType != 16;
                // A 15 s overall limit. sendCardCheckResult removes it when a result is reported;
                // otherwise the handler closes the port without reporting.
                mHandler.sendEmptyMessageDelayed(-98, 15000);
                if (readCardType == 16) {
                    closeCardLinster();
                    try {
                        // Blocks the calling thread for 1.5 s so the reader can answer the
                        // close-search command before the check query is written.
                        Thread.sleep(1500);
                        isCheckModule = true;
                        openSerialPort();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    openSerialPort();
                }
            } else if (intent.getAction().equals(HI_SO_CARD_SERVER_PASM)) {//psam卡
                // A running search is stopped and given 1.5 s before the PSAM query, in the same
                // way as in the check-module branch.
                if (readCardType == 16) {
                    closeCardLinster();
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // isCheckModule is set before openSerialPort so the PSAM reply goes to
                // onDataDeal_checkModule. The 3 s timer closes the port and stops the service if
                // no reply comes.
                isCheckModule = true;
                check_PASM = intent.getIntExtra(INTENT_EXTRA_CHECK_PSAN, -1);
                mHandler.sendEmptyMessageDelayed(-96, 3000);
                openSerialPort();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Opens the port only when none is open. With a port already open it just clears leftover
     * chunks and sends the next command, so a second call never starts a second ReadThread.
     */
    private void openSerialPort() {

        if (mSerialPort == null) {
            try {
                mSerialPort = SerialPortUtil.getInstance().openSerialPort();
                mOutputStream = mSerialPort.getOutputStream();
                mInputStream = mSerialPort.getInputStream();
                /* Create a receiving thread */
                mReadThread = new ReadThread();
                mReadThread.start();
                isFJ = false;//寻卡标志位
                cardSoType = "";
            } catch (SecurityException | IOException | InvalidParameterException e) {
                // On an open failure a card read reports a CARD_FJ failure at once. In check mode
                // nothing is sent, and the pending -98 or -96 timer ends the request.
                if (!isCheckModule) {
                    sendCardData(null, LibraryConstants.CARD_FJ);
                }
                return;
            }
            LoggerUtil.i_file("打开串口 :" + mSerialPort);
        }
        // Without this clear, partial chunks left from an earlier command would be joined with the
        // new reply.
        synchronized (this) {
            byteList.clear();
        }
        // In check mode a PSAM slot (1 or 2) gets its cold reset and otherwise position 4 starts
        // the module query; a normal read sends the search command instead.
        if (isCheckModule) {
            if (check_PASM != -1) {
                sendQueryModuleData(check_PASM);
            } else {
                sendQueryModuleData(4);
            }
        } else {
            sendCardStartCommand(startCardType);
        }
    }

    /**
     * Builds one query frame by position: 1 and 2 cold-reset a PSAM slot with suffix 0D or 0E, 3
     * sends CMD_APP, 4 queries the module and -1 beeps. Any other position leaves hexStr empty.
     */
    private void sendQueryModuleData(int position) {
        String hexStr = "";
        switch (position) {
            case 1:
                hexStr = CardCommandUtil.getCmd(CardCommandUtil.CMD_ColdReset + "0D");
                break;
            case 2:
                hexStr = CardCommandUtil.getCmd(CardCommandUtil.CMD_ColdReset + "0E");
                break;
            case 3:
                hexStr = CardCommandUtil.getCmd(CardCommandUtil.CMD_APP);
                break;
            case 4:
                hexStr = CardCommandUtil.getCmd(CardCommandUtil.CMD_QUERY_CARD);
                break;
            case -1:
                hexStr = CardCommandUtil.getCmd(CardCommandUtil.CMD_BEEP);
                break;
        }
        LoggerUtil.i_file("读取固件hex信息：" + hexStr);
        mBuffer = ByteUtil.hexStr2bytes(hexStr);
        startCardLinster();
    }

    /**
     * Turns the letter string into a sum, case-insensitively: A=2, B=4, C=8, D=16, E=32. Other
     * characters are ignored and a repeated letter is counted again. "ABCDE" gives 62, "AC" gives
     * 10 and "AA" gives 4.
     */
    private void sendCardStartCommand(String cardType) {
        char[] chars = cardType.toUpperCase().toCharArray();
        String hexString_type = "";
        int hex10Code = 0;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == 'A') {
                hex10Code = hex10Code + 2;
            } else if (chars[i] == 'B') {
                hex10Code = hex10Code + 4;
            } else if (chars[i] == 'C') {
                hex10Code = hex10Code + 8;
            } else if (chars[i] == 'D') {
                hex10Code = hex10Code + 16;
            } else if (chars[i] == 'E') {
                hex10Code = hex10Code + 32;
            }
        }

        // The format-and-parse round trip leaves the sum unchanged (62 stays 62).
        // DigitalTrans.algorismToHEXString then produces the type field that is appended to
        // CMD_START_CARD.
        hexString_type = DigitalTrans.algorismToHEXString(Integer.parseInt(String.format("%02d", hex10Code)));

        String hexStr = CardCommandUtil.getCmd(CardCommandUtil.CMD_START_CARD + hexString_type);
        LoggerUtil.i_file("寻卡指令 :" + hexStr);
        mBuffer = ByteUtil.hexStr2bytes(hexStr);
        // readCardType is reset so the reply is classified afresh, and the 5 s watchdog restarts;
        // if no result arrives, the handler reopens the port and this command is sent again.
        readCardType = 0;
        mHandler.removeMessages(-100);
        mHandler.sendEmptyMessageDelayed(-100, 5000);
        startCardLinster();
    }

    /**
     * Sends mBuffer by starting a fresh SendingThread; with no open port nothing is written.
     */
    private void startCardLinster() {

        if (mSerialPort == null) {
            return;
        }

        // Interrupting the previous sender wakes it from its 50 ms wait so it ends; its own write
        // may already have gone out.
        if (mSendingThread != null) {
            if (!mSendingThread.isInterrupted()) {
                mSendingThread.interrupt();
            }
            mSendingThread = null;
        }

        // Creation happens under the SendingThread class lock, so concurrent callers start one
        // sender here, not two.
        synchronized (SendingThread.class) {
            if (mSendingThread == null) {
                mSendingThread = new SendingThread();
                mSendingThread.start();
            }
        }
    }

    /**
     * 处理串口返回数据
     *
     * @param buffer
     * @param size
     */
    private synchronized void onDataReceived(final byte[] buffer, final int size) {
        // Runs on ReadThread. A reply may be split over several reads, so each read is copied to
        // exactly size bytes and kept in byteList until CardCommandUtil.isEnd accepts the last
        // chunk; the joined frame is then handled once.
        final byte[] chunk = new byte[size];
        System.arraycopy(buffer, 0, chunk, 0, size);
        byteList.add(chunk);
        if (CardCommandUtil.isEnd(chunk)) {

            try {
                if (isCheckModule) {
                    onDataDeal_checkModule(byteList);
                } else {
                    onDataDeal(byteList);
                }
            } catch (Exception e) {
                //关闭串口
                e.printStackTrace();
                LoggerUtil.e_file("Exception :" + e.toString());
                // Any exception from either handler closes the port and reports a contactless
                // failure, in check mode as well.
                closeSerialPort();
                sendCardData(null, LibraryConstants.CARD_FJ);
            }
            // The list is cleared after handling. The ReadThread that called this method does not
            // read again until it returns, so the reply to a command sent by the handler starts a
            // fresh list.
            byteList.clear();
        }
    }

    /**
     * Check-module replies drive a two-step check. The position-4 reply gives module flags from
     * data3[7] and sends position 3; the next reply gives firmware text, and both values are
     * reported together. In PSAM mode a single reply decides the result.
     */
    private void onDataDeal_checkModule(ArrayList<byte[]> byteList1) {
        if (byteList1 != null) {
            CardCheckResult cardCheckResult = null;
            byte[] data3 = DigitalTrans.copyByte(byteList1);
            String hexStr = DigitalTrans.bytesToHexString(data3);
            // The frame must begin with fafbfcfd in hex. Anything else is dropped without a
            // result, and the pending timeout ends the request.
            Pattern framePattern = Pattern.compile("^fafbfcfd+(.*?)+");
            Matcher matcher = framePattern.matcher(hexStr.toLowerCase());
            if (matcher.find()) {
                LoggerUtil.i_file("HiBase--hexStr: " + hexStr);
                //串口指令处理
                if (check_PASM == -1) {
                    //获取连通性是否正确
                    if (data3[6] == (byte) 0x00) {
                        /**模块 检测*/
                        cardCheckResult = new CardCheckResult();
                        // Byte 4 picks the step: 60 or more is taken as the firmware reply, and
                        // smaller values as the module-flag reply.
                        if (data3[4] >= 60) {
                            /**固件版本信息 */
                            String info = DigitalTrans.hexStringToString(hexStr.substring(14, hexStr.length() - 4),2);
                            LoggerUtil.i_file("固件版本信息：:" + info);
                            mHexInfo = info;
                            // The 15 s timeout is cancelled before the port closes, and the
                            // service stops itself once the result is broadcast.
                            mHandler.removeMessages(-98);
                            closeSerialPort();
                            cardCheckResult.setCheckType(1);
                            cardCheckResult.setHexInfo(info);
                            cardCheckResult.setModuleInfo(mModuleInfo);
                            cardCheckResult.setResultCode(LibraryConstants.CARD_READ_SUCCESS);
                            sendCardCheckResult(cardCheckResult);
                            stopSelf();
                        } else {
                            // The flag byte goes through DigitalTrans.bytes2BinaryStr and then
                            // checkModule; mModuleInfo keeps the result for the firmware reply.
                            String moduleInfo = DigitalTrans.bytes2BinaryStr(data3[7]);
                            LoggerUtil.i_file("模块检测:" + checkModule(moduleInfo));
                            mModuleInfo = checkModule(moduleInfo);
                            sendQueryModuleData(3);
                        }
                    } else {
                        // A nonzero status in byte 6 ends the module check as a failure and stops
                        // the service.
                        closeSerialPort();
                        cardCheckResult = new CardCheckResult();
                        cardCheckResult.setCheckType(1);
                        cardCheckResult.setResultCode(LibraryConstants.CARD_READ_FAIL);
                        sendCardCheckResult(cardCheckResult);
                        stopSelf();
                    }
                } else {
                    // PSAM result: slot 1 is reported as check type 3 and slot 2 as type 4, with a
                    // label prefixed to the value.
                    cardCheckResult = new CardCheckResult();
                    if (data3[6] == (byte) 0x00) {
                        String psamHeader = "";
                        switch (check_PASM) {
                            case 1:
                                psamHeader = "卡座: 1 检测PSAM卡: ";
                                cardCheckResult.setCheckType(3);
                                break;
                            case 2:
                                psamHeader = "卡座: 2 检测PSAM卡: ";
                                cardCheckResult.setCheckType(4);
                                break;
                        }

                        // Only a reply whose first payload byte is 0x3B counts as a card present,
                        // and its payload hex is reported after the label.
                        if (data3[7] == (byte) 0x3B) {
                            cardCheckResult.setpSam1(psamHeader + hexStr.substring(14, hexStr.length() - 4));
                            cardCheckResult.setResultCode(LibraryConstants.CARD_READ_SUCCESS);
                        } else {
                            cardCheckResult.setpSam1(psamHeader + "NULL");
                            cardCheckResult.setResultCode(LibraryConstants.CARD_READ_FAIL);
                        }

                        sendCardCheckResult(cardCheckResult);
                    } else {
                        String psamHeader = "";
                        switch (check_PASM) {
                            case 1:
                                psamHeader = "卡座: 1 检测PSAM卡: ";
                                cardCheckResult.setCheckType(3);
                                break;
                            case 2:
                                psamHeader = "卡座: 2 检测PSAM卡: ";
                                cardCheckResult.setCheckType(4);
                                break;
                        }

                        cardCheckResult.setpSam1(psamHeader + "NULL");
                        cardCheckResult.setResultCode(LibraryConstants.CARD_READ_FAIL);
                        sendCardCheckResult(cardCheckResult);
                    }
                    //关闭定时
                    mHandler.removeMessages(-96);
                    closeSerialPort();
                    // Unlike the module check, the PSAM path leaves the service running after
                    // closing the port.
                    check_PASM = -1;
                }
            }
        }
    }

    /**
     * Drops the first and last characters of the binary string and reads the next three as flags
     * for D2, E and D1; "A,B,C" is always appended. For "01010000" the middle is "101000", giving
     * "D2,D1,A,B,C". An input of two characters or fewer leaves the middle empty, logs the failure
     * and returns "".
     */
    private String checkModule(String moduleRes) {

        LoggerUtil.i("moduleRes:" + moduleRes);
        String dataTemp = moduleRes.substring(1, moduleRes.length() - 1);
        if (!TextUtils.isEmpty(dataTemp)) {
            char[] charModule = dataTemp.toCharArray();
            StringBuilder moduleResult = new StringBuilder();
            if (charModule[0] == '1') {
                moduleResult.append("D2,");
            }
            if (charModule[1] == '1') {
                moduleResult.append("E,");
            }
            if (charModule[2] == '1') {
                moduleResult.append("D1,");
            }
            moduleResult.append("A,B,C");
            return moduleResult.toString();
        } else {
            LoggerUtil.e_file("模块检测失败");
        }
        return "";
    }

    /**
     * 数据处理
     *
     * @param byteList
     */
    private void onDataDeal(ArrayList<byte[]> byteList) {

        // Handles one complete frame of a card read, where byte 6 equal to zero means the command
        // succeeded. Before a contactless or ID card is found, data[7] names what the search
        // found; after that, each reply goes to the handler for readCardType. That handler either
        // sends the next command or closes the port and reports.
        try {
            if (byteList != null) {
                byte[] data = DigitalTrans.copyByte(byteList);
                String hexStr = DigitalTrans.bytesToHexString(data);
                //解析数据
                Pattern framePattern = Pattern.compile("^fafbfcfd+(.*?)+");
                Matcher matcher = framePattern.matcher(hexStr.toLowerCase());
                // CardCommandUtil.isALegalByte must also accept the frame. Rejected frames are
                // dropped without a reply, leaving the watchdog to retry.
                if (matcher.find() && CardCommandUtil.isALegalByte(data)) {
                    //串口指令处理
                    if (readCardType != 16) {
                        // ID-card replies run to thousands of hex characters, so only their length
                        // goes into the file log.
                        if (hexStr.length() < 1000) {
                            LoggerUtil.i_file("jSoCardhex:" + hexStr);
                        } else {
                            LoggerUtil.i_file("身份证数据长度:" + hexStr.length());
                        }

                    } else {
                        // During a continuous search, replies are logged with LoggerUtil.i instead
                        // of i_file.
                        LoggerUtil.i("jSoCardhex:" + hexStr);
                    }
                    //获取连通性是否正确
                    if (data[6] == (byte) 0x00) {
                        // A reply whose byte 4 is 0x04 is an error unless an ID card is being
                        // read. After a "nothing found" reply (-1) such a frame is ignored without
                        // closing the port.
                        if (data[4] == (byte) 0x04 && readCardType != 5) {
                            LoggerUtil.e_file("jSoCardhex--error :" + hexStr);
                            if (readCardType != -1) {
                                closeSerialPort();
                                sendCardData(null, LibraryConstants.CARD_FJ);
                            }
                            return;
                        }
                        LoggerUtil.i("isFJ:" + isFJ);
                        LoggerUtil.i("(data[7]:" + data[7]);
                        // Classification runs only until a contactless or ID card is found.
                        // Magnetic and barcode reads finish on this same frame, and a contact read
                        // finishes on a later 0x00 reply.
                        if (!isFJ) {

                            switch (data[7]) {
                                // Type 0x00 becomes -1, which closes the port and calls readSO;
                                // readSO reads only if a contact card was found earlier.
                                case (byte) 0x00:
                                    readCardType = -1;
                                    break;
                                case (byte) 0x01:
                                    //发现接触卡
                                    LoggerUtil.i_file("寻到接触卡，开始读卡");
                                    readCardType = 1;
                                    break;
                                case (byte) 0x02:
                                    //发现非接卡
                                    LoggerUtil.i_file("寻到非接卡，开始读卡");
                                    readCardType = 2;
                                    // The contactless step counter restarts at -2 so readFJ sends
                                    // the first command for this card.
                                    readCount = -2;
                                    isFJ = true;
                                    break;
                                case (byte) 0x03:
                                    // Magnetic and barcode results need byte 4 above 5; a shorter
                                    // reply leaves readCardType unchanged.
                                    if ((data[4] & 0xFF) > 5) {
                                        //发现磁卡
                                        LoggerUtil.i_file("寻到磁条卡，开始读卡");
                                        readCardType = 3;
                                    }
                                    break;
                                case (byte) 0x04:
                                    if ((data[4] & 0xFF) > 5) {
                                        //发现一二维，开始读卡
                                        LoggerUtil.i_file("寻到一/二维/条形码，开始读卡");
                                        readCardType = 4;
                                    }
                                    break;
                                case (byte) 0x05:
                                    //发现身份证
                                    LoggerUtil.i_file("寻到身份证，开始读卡");
                                    isFJ = true;
                                    readCardType = 5;
                                    // Starts the ID-card command sequence at step 1 and drops any
                                    // earlier stored reply.
                                    readIdCardCount = 1;
                                    hexIDCardString = null;
                                    break;
                                case (byte) 0x16:
                                    // 0x16 marks an ongoing search, and each such reply re-arms
                                    // the 5 s watchdog. The switch below has no case 16, so
                                    // nothing else happens.
                                    readCardType = 16;
                                    mHandler.removeMessages(-100);
                                    mHandler.sendEmptyMessageDelayed(-100, 5000);
                                    break;
                                // Unknown type codes are dropped without a result.
                                default:
                                    LoggerUtil.i_file("寻卡未知异常");
                                    return;
                            }

                        }

                        CardInfo cardInfo = null;
                        if (readCardType != 16) {
                            LoggerUtil.i_file("卡类型readCardType:" + readCardType);
                        }
                        switch (readCardType) {
                            case -1:
                                // The Java port is closed first, because readSO opens the same
                                // port and baud rate through CardNativeUtil.
                                closeSerialPort();
                                if (readCardType != 16) {
                                    LoggerUtil.i_file("readSO :" + cardSoType);
                                    boolean readThreadIsNull = mReadThread == null;
                                    LoggerUtil.i_file("mReadThread is Null: " + readThreadIsNull);
                                    readSO();
                                }
                                break;
                            case 1:
                                //读接触卡
                                cardSoType = "readJc";
                                closeCardLinster();
                                break;
                            case 2:
                                //读非接卡
                                readFJ(hexStr, cardInfo);
                                break;
                            case 3:
                                //读取磁条卡
                                //数据返回的ASCII
                                String asciiCardNo = hexStr.substring(14, hexStr.length() - 4).trim();
                                //十进制16进制转 string
                                LoggerUtil.e_file("磁条卡hexString：" + asciiCardNo);
                                // The payload from byte 7 onward, without the last two bytes, is
                                // parsed by CardAnalyUtil.readCt.
                                CardInfo cardInfo_CT = CardAnalyUtil.readCt(DigitalTrans.hexStringToBytes(asciiCardNo), m1Tag);
                                closeSerialPort();
                                sendCardData(cardInfo_CT, LibraryConstants.CARD_CT);
                                break;
                            case 4:
                                //扫码
                                String hexString = hexStr.substring(14, hexStr.length() - 4).trim();
                                DigitalTrans.hexStringToBytes(hexString);
                                CardInfo cardInfo1 = new CardInfo();
                                //第二字节为长度，内容从第三字节开始
                                byte[] codebyte = DigitalTrans.hexStringToBytes(hexString);
                                // In the barcode payload, byte 1 is the length and the content
                                // starts at byte 2. For payload 00 03 41 42 43 the length is 3 and
                                // the card number is "ABC". A length larger than the bytes that
                                // follow, or a payload under two bytes, reports failure.
                                int codeLength = (codebyte != null && codebyte.length > 1) ? codebyte[1] & 0xFF : -1;
                                if (codeLength < 0 || codeLength > codebyte.length - 2) {
                                    LoggerUtil.e_file("jSoCardhex--error :" + hexStr);
                                    closeSerialPort();
                                    sendCardData(null, LibraryConstants.CARD_TXM);
                                    break;
                                }
                                byte[] cardNobyt = new byte[codeLength];
                                System.arraycopy(codebyte, 2, cardNobyt, 0, codeLength);
                                cardInfo1.setCardNo(new String(cardNobyt));
                                closeSerialPort();
                                sendCardData(cardInfo1, LibraryConstants.CARD_TXM);
                                break;
                            case 5:
                                //身份证
                                if (TextUtils.isEmpty(hexIDCardString)) {
                                    // Replies of 256 hex characters or fewer answer REQ or SEL.
                                    // While nothing is stored, each frame calls readIdCard, which
                                    // sends REQ, SEL and READ in turn; the first longer reply is
                                    // stored and decoded.
                                    if (hexStr.length() > 256) {
                                        hexIDCardString = hexStr;
                                        String packageName = getPackageName();
                                        // The path of the photo decoder library inside the app
                                        // data directory, passed to IdCardReader.read.
                                        String decoderLibPath = "/data/data/" + packageName + "/lib/libwlt2bmp.so";//照片解析模块的绝对路径
                                        byte[] content = DigitalTrans.hexStringToBytes(hexIDCardString.substring(14, hexIDCardString.length() - 4));
                                        int decodeResult = iDCardDevice.read(content, decoderLibPath, BmpFile, name, sex, nation, birth, address, IDNo, Department, EffectDate, ExpireDate, pErrMsg);
                                        // A negative result means decoding failed, and pErrMsg
                                        // holds the reason.
                                        if (decodeResult >= 0) {
                                            CardInfo cardInfo_ID = new CardInfo();
                                            // Fields are decoded with Java's "Unicode" charset
                                            // (UTF-16, read by byte-order mark, big-endian without
                                            // one) and trimmed. The card number and the ID number
                                            // both come from IDNo.
                                            cardInfo_ID.setCardNo(new String(IDNo, "Unicode").trim());
                                            //账号默认和证件号码一致
                                            cardInfo_ID.setAddress(new String(address, "Unicode").trim());
                                            cardInfo_ID.setCardName(new String(name, "Unicode").trim());
                                            cardInfo_ID.setIdCardNo(new String(IDNo, "Unicode").trim());
                                            cardInfo_ID.setSex(new String(sex, "Unicode").trim());
                                            cardInfo_ID.setNation(new String(nation, "Unicode").trim());

                                            cardInfo_ID.setDepartment(new String(Department, "Unicode").trim());
                                            cardInfo_ID.setEffectDate(new String(EffectDate, "Unicode").trim());
                                            cardInfo_ID.setExpireDate(new String(ExpireDate, "Unicode").trim());
                                            cardInfo_ID.setCardTypeZH("身份证");
                                            LoggerUtil.i("BmpFile.length: " + BmpFile.length);
                                            if (BmpFile != null && BmpFile.length > 0) {
                                                // Rgb24Converter.toArgb turns the RGB bytes into a
                                                // 102 x 126 ARGB_8888 bitmap that
                                                // CardAnalyUtil.saveBitmap stores; the photo is not
                                                // part of the JSON result.
                                                Bitmap IdCardImageBitmap_TH = Bitmap.createBitmap(Rgb24Converter.toArgb(BmpFile), 102, 126, Bitmap.Config.ARGB_8888);
                                                CardAnalyUtil.saveBitmap(IdCardImageBitmap_TH, getApplicationContext());
                                            }
                                            closeSerialPort();
                                            sendCardData(cardInfo_ID, LibraryConstants.CARD_SFZ);

                                        } else {
                                            LoggerUtil.i("读卡错误，原因：" + new String(pErrMsg, "Unicode"));
                                            closeSerialPort();
                                            sendCardData(null, LibraryConstants.CARD_SFZ);
                                        }
                                    }
                                    // After a decode readIdCardCount is already 4, so this call
                                    // sends nothing and only advances the counter.
                                    readIdCard();
                                }
                                break;
                            default:
                                break;
                        }

                    } else {
                        //指令错误
                        LoggerUtil.e_file("jSoCardhex--error :" + hexStr);
                        // Failure status: the port closes and the failure is tagged with the type
                        // being read, or contactless when none is set.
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
        } catch (Throwable throwable) {
            // Lets any Throwable reach onDataReceived without a throws clause, including the
            // UnsupportedEncodingException that new String(bytes, charset) can raise; it is caught
            // there as an Exception.
            throw rethrow(throwable);
        }
    }

    /**
     * 读取接触卡
     */
    private void readSO() {
        // Reads a contact card entirely through CardNativeUtil on its own serial connection. An
        // m1Tag of "SMYK" or "DGYH" picks a dedicated routine; anything else, null included, uses
        // readChipCard with isPsam. A null return reports failure, and an empty card number also
        // ends as a failure in sendCardData. The Java port stays closed afterwards.
        if (cardSoType.equals("readJc")) {
            CardNativeUtil.getInstance().setLog(1);
            CardNativeUtil.getInstance().openSerial(SerialPortUtil.port, SerialPortUtil.baudrate);
            LoggerUtil.i("m1Tag: " + m1Tag);
            if ("SMYK".equals(m1Tag))
            {
                CardNativeReturnData cardNativeReturnData = CardNativeUtil.getInstance().readSMYK();
                if (cardNativeReturnData != null) {
                    CardInfo cardInfo = new CardInfo();
                    if (!TextUtils.isEmpty(cardNativeReturnData.cardNo)) {
                        cardInfo.setCardNo(cardNativeReturnData.cardNo);
                    }
                    sendCardData(cardInfo, LibraryConstants.CARD_JC);
                } else {
                    sendCardData(null, LibraryConstants.CARD_JC);
                }


            } else if ("DGYH".equals(m1Tag))
            {
                CardNativeReturnData cardNativeReturnData = CardNativeUtil.getInstance().readDGYH();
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
                CardNativeReturnData cardNativeReturnData = CardNativeUtil.getInstance().readChipCard(isPsam);
                LoggerUtil.i("cardNativeReturnData: " + FastJsonUtil.toJson(cardNativeReturnData));
                if (cardNativeReturnData != null) {
                    CardInfo cardInfo = new CardInfo();
                    if (!TextUtils.isEmpty(cardNativeReturnData.cardNo)) {
                        cardInfo.setCardNo(cardNativeReturnData.cardNo);
                    }
                    if (!TextUtils.isEmpty(cardNativeReturnData.idCardNo)) {
                        // The ID number is trimmed, and the sex field is derived from the
                        // untrimmed number by CardAnalyUtil.checkCardSex.
                        cardInfo.setIdCardNo(cardNativeReturnData.idCardNo.trim());
                    }
                    if (!TextUtils.isEmpty(cardNativeReturnData.idCardNo)) {
                        cardInfo.setSex(CardAnalyUtil.checkCardSex(cardNativeReturnData.idCardNo));
                    }
                    if (!TextUtils.isEmpty(cardNativeReturnData.ssckey)) {
                        cardInfo.setBackup01(cardNativeReturnData.ssckey.trim());
                    }
                    if (!TextUtils.isEmpty(cardNativeReturnData.name)) {
                        cardInfo.setCardName(cardNativeReturnData.name.trim());
                    }
                    sendCardData(cardInfo, LibraryConstants.CARD_JC);
                } else {
                    sendCardData(null, LibraryConstants.CARD_JC);
                }

            }


        }
    }

    /**
     * 身份证读取
     */

    private void readIdCard() {
        // Sends the ID-card command for the current step (1 REQ, 2 SEL, 3 READ) and always
        // advances the counter; from step 4 on nothing is sent. At step 4 ReadThread delays each
        // read by 800 ms.
        String readIDCardCmd_B2 = "";
        String readIDCardCmd = "";
        LoggerUtil.i("readIdCardCount:" + readIdCardCount);
        switch (readIdCardCount) {
            case 1://发送B0读身份证 01
                readIDCardCmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_REQ);
                LoggerUtil.i_file("身份证读取 01：" + readIDCardCmd);
                mBuffer = ByteUtil.hexStr2bytes(readIDCardCmd);
                startCardLinster();
                break;
            case 2:
                readIDCardCmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_SEL);
                LoggerUtil.i_file("身份证读取 02：" + readIDCardCmd);
                mBuffer = ByteUtil.hexStr2bytes(readIDCardCmd);
                startCardLinster();
                break;
            case 3:
                readIDCardCmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_READ);
                LoggerUtil.i_file("身份证读取 03：" + readIDCardCmd);
                mBuffer = ByteUtil.hexStr2bytes(readIDCardCmd);
                startCardLinster();

                break;
            default:
                break;
        }
        readIdCardCount += 1;
    }

    /**
     * 读取非接卡
     */
    private void readFJ(String hexStr, CardInfo cardInfo) {
        // The contactless read moves one step per reply. At -2 it sends GetUID (isUID, then -11)
        // or sector authentication (then -1). At -1 it keeps the authentication payload and sends
        // the block read. At 0 it combines both payloads through CardAnalyUtil.analysisFj, reports
        // and resets to -2.
        switch (readCount) {
            case -11:
                //uid获取，读取三次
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
                    cardUidReadCount += 1;
                    LoggerUtil.e_file("直接读取卡uid的读取次数 :" + cardUidReadCount);
                    getCardUID();
                } else {
                    cardUidReadCount = 0;
                    boolean isSame = (uidHexString1.equals(uidHexString2) && uidHexString2.equals(uidHexString3));
                    LoggerUtil.i_file("三次读取结果isSame: " + isSame);
                    if (!isSame) {
                        LoggerUtil.i_file("uidHexString1: " + uidHexString1);
                        LoggerUtil.i_file("uidHexString2: " + uidHexString2);
                        LoggerUtil.i_file("uidHexString3: " + uidHexString3);
                        closeSerialPort();
                        sendCardData(null, LibraryConstants.CARD_FJ);
                        break;
                    }
                    CardInfo cardInfo_UID = new CardInfo();
                    cardInfo_UID.setCardNo(hexStr.substring(14, hexStr.length() - 4).trim());
                    closeSerialPort();
                    sendCardData(cardInfo_UID, LibraryConstants.CARD_FJ);
                }
                break;
            case -10:
                //uid获取，读取三次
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
                    cardUidReadCount += 1;
                    LoggerUtil.e_file("直接读取卡uid的读取次数 :" + cardUidReadCount);
                    getCardUID();
                } else {
                    boolean isSame = (uidHexString1.equals(uidHexString2) && uidHexString2.equals(uidHexString3));
                    LoggerUtil.i_file("三次读取结果isSame: " + isSame);
                    if (!isSame) {
                        LoggerUtil.i_file("uidHexString1: " + uidHexString1);
                        LoggerUtil.i_file("uidHexString2: " + uidHexString2);
                        LoggerUtil.i_file("uidHexString3: " + uidHexString3);
                    }
                    CardInfo cardInfoCqet = CardAnalyUtil.cqetReadCard(hexStr.substring(14, hexStr.length() - 4));
                    readCount = -2;
                    closeSerialPort();
                    sendCardData(cardInfoCqet, LibraryConstants.CARD_FJ);
                }
                break;
            case -2:
                if (isUID) {
                    getCardUID();
                    //直接获取UID
                    readCount = -11;
                } else {
                    LoggerUtil.i(fj_addr);
                    //计算扇区

                    readCardUUID(fj_addr, fj_pwd);
                    readCount += 1;
                }
                break;
            case -1:
                readCount += 1;
                //截取 ASCII
                uidHexStr = hexStr.substring(14, hexStr.length() - 4);
                readCard(fj_addr);
                break;
            case 0:
                //截取 ASCII
                String userHexStr = hexStr.substring(14, hexStr.length() - 4);
                CardInfo cardInfo2 = CardAnalyUtil.analysisFj(uidHexStr, userHexStr.trim(), m1Tag);
                readCount = -2;
                closeSerialPort();
                sendCardData(cardInfo2, LibraryConstants.CARD_FJ);
                break;
            default:
                break;
        }
    }


    /**
     * 读取模块检测结果，并返回
     *
     * @param cardCheckResult
     */
    public void sendCardCheckResult(CardCheckResult cardCheckResult) {
        // Both check timeouts are cancelled first so they cannot close the port after the result;
        // the result goes to the callbacks as JSON.
        mHandler.removeMessages(-96);
        mHandler.removeMessages(-98);
        String checkResult = FastJsonUtil.toJson(cardCheckResult);
        LoggerUtil.i("模块检测： " + checkResult);
        notifyCallBack(checkResult);
    }


    /**
     * 读取卡，并返回
     */
    public void sendCardData(CardInfo cardInfo, String cardType) {
        // Every card read ends here. The watchdog is cancelled and the retry counters are reset
        // before reporting. A null cardInfo, an empty card number or the value "Random code" is
        // reported as CARD_READ_FAIL and anything else as success; the cardType is always set.
        mHandler.removeMessages(-100);
        readSoCount = 0;
        findCardCount = 0;

        if (cardInfo == null) {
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
                }
            } else {
                cardInfo.setCardType(cardType);
                cardInfo.setResultCode(LibraryConstants.CARD_READ_FAIL);
            }
        }
        String connectResult = FastJsonUtil.toJson(cardInfo);

        LoggerUtil.i_file("读卡： " + connectResult);
        notifyCallBack(connectResult);
    }

    /**
     * 关闭串口
     */

    private void closeSerialPort() {
        // Nulling mReadThread ends its loop once the current read returns or fails. Nulling
        // mSerialPort makes the next openSerialPort open the port again and start a new reader.
        if (mReadThread != null) {
            mReadThread.interrupt();
        }
        SerialPortUtil.getInstance().closeSerialPort();
        mSerialPort = null;
        mReadThread = null;
        LoggerUtil.i_file("关闭串口 :" + "closeSerialPort()");
    }

    /**
     * 读取UID  扇区
     *
     * @param fj_addr
     * @param fj_pwd
     */
    public void readCardUUID(String fj_addr, String fj_pwd) {
        // The sector is the block divided by 4, written as two hex digits: block "8" gives sector
        // 2 ("02") and block "13" gives 3 ("03"). The command also carries the first 12 key
        // characters, and the reply is handled at readCount -1.
        int blockIndex = Integer.parseInt(fj_addr) / 4;
        //扇区转换
        String blockIndexHex = String.format("%02x", blockIndex);
        //块数1字节（1~255）认证密码（认证密钥）6字节    扇区转  16进制
        String hexStr = CardCommandUtil.getCmd(CardCommandUtil.CMD_M1_AUTH + "60" + blockIndexHex + fj_pwd.substring(0, 12));
        //指令中含认证密钥，日志只记录扇区
        LoggerUtil.i_file("readCardUUID :" + blockIndexHex);
        mBuffer = ByteUtil.hexStr2bytes(hexStr);
        startCardLinster();
    }

    /**
     * 读取第几块的数据
     *
     * @param fj_addr
     */
    public void readCard(String fj_addr) {
        // The block is written as hex: "8" becomes "08" and "16" becomes "10", and values above
        // 255 produce more digits. The reply is handled at readCount 0.
        String addrStr = String.format("%02x", Integer.parseInt(fj_addr));
        String hexStr = CardCommandUtil.getCmd(CardCommandUtil.CMD_M1_Read + addrStr);
        LoggerUtil.i_file("readCard :" + hexStr);
        mBuffer = ByteUtil.hexStr2bytes(hexStr);
        startCardLinster();
    }

    /**
     * 关闭连续寻卡指令
     */
    private void closeCardLinster() {
        // Stops a continuous search. The port stays open, so the reply still reaches onDataDeal.
        String hexStr = CardCommandUtil.getCmd(CardCommandUtil.CMD_CLOSE_CARD);
        LoggerUtil.i_file("关闭寻卡指令：" + hexStr);
        mBuffer = ByteUtil.hexStr2bytes(hexStr);
        startCardLinster();
    }


    /**
     * 获取非接卡的UID
     */
    public void getCardUID() {
        // The reply is handled by readFJ at readCount -11 or -10.
        String hexStr = CardCommandUtil.getCmd(CardCommandUtil.CMD_M1_GetUID);
        LoggerUtil.i_file("获取非接卡的UID：" + hexStr);
        mBuffer = ByteUtil.hexStr2bytes(hexStr);
        startCardLinster();
    }


    /**
     * 查找是否存在未找到卡片的情况
     */
    private void findCardToRectify() {
        // Restarts up to five times by closing and reopening the port, which resends the search or
        // query. The sixth call gives up and reports a failure tagged with readCardType,
        // contactless by default; sendCardData resets the count.
        LoggerUtil.i_file("开启寻卡未反应----纠错机制开始:" + findCardCount);
        findCardCount += 1;
        if (findCardCount > 5) {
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
        } else {
            closeSerialPort();
            openSerialPort();
        }
    }

    @Override
    public void onDestroy() {
        // Closes the port and drops every pending timeout, so no handler message reopens the port
        // after the service is gone.
        super.onDestroy();
        closeSerialPort();
        mHandler.removeCallbacksAndMessages(null);

        LoggerUtil.i_file("HiSoCardServer--onDestroy");
    }


    //回调集合
    private RemoteCallbackList<CardNotifyCallback> mCallbacks = new RemoteCallbackList<CardNotifyCallback>();

    /**
     * Binder calls run on binder threads and mirror the start intents: openModule acts like OPEN,
     * closeModule like CLOSE and queryModuleVersion like CHECK_MODULE. There is no PSAM method
     * here.
     */
    HiCardInterface.Stub stub = new HiCardInterface.Stub() {

        @Override
        public void registerCallBack(CardNotifyCallback callBack) throws RemoteException {
            // Null callbacks are ignored, and results reach only callbacks registered through this
            // stub.
            if (callBack != null) {

                mCallbacks.register(callBack);
            }
        }

        @Override
        public void unregisterCallBack(CardNotifyCallback callBack) throws RemoteException {
            if (callBack != null) {

                mCallbacks.unregister(callBack);
            }
        }

        @Override
        public void openModule(String cardInParameterJson) throws RemoteException {
            // Non-null getters replace the stored card types, block and key, while isUID, m1Tag
            // and isPsam are always overwritten. If parsing yields null, the NullPointerException
            // is caught and openSerialPort runs with the earlier settings.
            CardInParameter cardInParameter = FastJsonUtil.fromJson(cardInParameterJson, CardInParameter.class);
            try {
                startCardType = cardInParameter.getStartCardType() != null ? cardInParameter.getStartCardType() : startCardType;
                fj_addr = cardInParameter.getFj_addr() != null ? cardInParameter.getFj_addr() : fj_addr;
                fj_pwd = cardInParameter.getFj_pwd() != null ? cardInParameter.getFj_pwd() : fj_pwd;
                isUID = cardInParameter.isUID();
                m1Tag = cardInParameter.getM1Tag();
                isPsam = cardInParameter.isPsam();
                isCheckModule = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
            openSerialPort();
        }

        @Override
        public void closeModule() throws RemoteException {
            LoggerUtil.i_file("HI_SO_CARD_SERVER_CLOSE :" + readCardType);
            if (readCardType == 16) {
                closeCardLinster();
            }
            mHandler.removeMessages(-100);
        }

        @Override
        public void queryModuleVersion() throws RemoteException {
            isCheckModule = readCardType != 16;
            mHandler.sendEmptyMessageDelayed(-98, 15000);
            if (readCardType == 16) {
                closeCardLinster();
                try {
                    // The 1.5 s pause blocks the calling binder thread until the check query is
                    // sent.
                    Thread.sleep(1500);
                    isCheckModule = true;
                    openSerialPort();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                openSerialPort();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {

        // Each bind creates a new callback list, so callbacks registered before it are no longer
        // notified. The same stub is returned every time.
        mCallbacks = new RemoteCallbackList<CardNotifyCallback>();

        return stub;
    }

    /**
     * 读取线程
     */
    private class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            // Loops while this thread is the current reader. Each pass reads up to 5130 bytes into
            // a new buffer and passes any positive count to onDataReceived; a null input stream or
            // an IOException ends the thread.
            while (mReadThread == this) {
                try {
                    byte[] buffer = new byte[5130];
                    if (mInputStream != null) {
                        LoggerUtil.e("readIdCardCount:" + readIdCardCount);
                        // At ID-card step 4 (after READ is sent) each read waits 800 ms first,
                        // giving the long reply time to arrive. Exceptions here, including an
                        // interrupt from closeSerialPort during the sleep, are only logged, and
                        // the loop condition decides whether to go on.
                        if (readCardType == 5 && readIdCardCount == 4) {
                            try {
                                Thread.sleep(800);
                                int size = mInputStream.read(buffer);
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

    //发送短线程
    private class SendingThread extends Thread {
        /**
         * The frame is fixed when the thread is constructed, so a later change to mBuffer does not
         * alter what this thread writes.
         */
        private final byte[] buffer = mBuffer;

        @Override
        public void run() {
            // The write and the 50 ms pause run under sDecodeLock; an interrupt from
            // startCardLinster ends the pause early.
            synchronized (sDecodeLock) {
                try {
                    if (mOutputStream == null) {
                        return;
                    }
                    mOutputStream.write(buffer);
                    try {
                        sDecodeLock.wait(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * Holds the service weakly, so a pending delayed message does not keep a destroyed service
     * reachable; once it is collected, messages do nothing.
     */
    private static class InnerHandler extends Handler {

        private final WeakReference<HiAIDLCardServer> serviceRef;

        public InnerHandler(HiAIDLCardServer service) {
            serviceRef = new WeakReference<HiAIDLCardServer>(service);
        }

        @Override
        public void handleMessage(Message msg) {

            HiAIDLCardServer service = serviceRef.get();
            if (service != null) {
                switch (msg.what) {
                    // Search watchdog: reopening the port resends the search command, which arms a
                    // new 5 s timer. The search therefore repeats until sendCardData or a close
                    // request removes the message.
                    case -100:
                        LoggerUtil.i_file("读卡未反应----纠错机制开始");
                        removeMessages(-100);
                        service.closeSerialPort();
                        service.openSerialPort();
                        break;
                    // The module check timed out: the port closes, no result is sent and the
                    // service keeps running.
                    case -98:
                        LoggerUtil.i_file("模块检测超时---关闭串口");
                        service.closeSerialPort();
                        break;
                    // The PSAM check timed out: the port closes and the service stops itself
                    // without sending a result.
                    case -96://关闭psma卡定时
                        LoggerUtil.i_file("psam检测超时---关闭串口");
                        service.closeSerialPort();
                        service.stopSelf();
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Sends the data to every registered callback, and beginBroadcast must always be paired with
     * finishBroadcast. A callback that throws RemoteException is skipped and the rest are still
     * notified.
     */
    private void notifyCallBack(String data) {

        final int N = mCallbacks.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                mCallbacks.getBroadcastItem(i).onCardNotify(data);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
                e.printStackTrace();
            }
        }
        mCallbacks.finishBroadcast();
    }

    //不声明而抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original Throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write "throw rethrow(t)" so the compiler
        // sees the method end there.
        throw (T) thrown;
    }

}
