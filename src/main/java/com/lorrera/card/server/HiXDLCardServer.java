/*
 * Runs an Android service that drives a card reader over a serial port. Start intents choose a
 * mode, openSerialPort opens the port and queues a command, a short-lived SendingThread writes
 * mBuffer, and a ReadThread collects reply chunks. Each complete frame goes to onDataDeal for card
 * reads or to onDataDeal_checkModule for module and PSAM checks. A handler usually sets mBuffer to
 * the next command, so one read is a chain of request and reply steps kept in fields such as
 * readCardType, readCount, readIdCardCount and isFJ. Results leave as broadcasts carrying
 * FastJsonUtil JSON, and some card types are handed to the native CardNativeUtil library after the
 * service closes its own port handle.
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
 * onBind returns null, so the service is driven only by start intents handled in onStartCommand.
 * Frame handling runs on the ReadThread, while onStartCommand runs on the main thread.
 */
public class HiXDLCardServer extends Service {
    /**
     * Action for a PSAM slot check: the PASM_TYPE extra is read into check_PASM and module-check
     * mode is forced on.
     */
    public final static String HI_SO_CARD_SERVER_PASM = "com.belvolix.jso.cardServer.PASM";
    //开机自检
    public final static String HI_SO_CARD_SERVER_CHECK_MODULE = "com.belvolix.jso.cardServer.checkModule";
    //开启读卡动作
    public final static String HI_SO_CARD_SERVER_OPEN = "com.belvolix.jso.cardServer.open";
    //关闭读卡动作
    public final static String HI_SO_CARD_SERVER_CLOSE = "com.belvolix.jso.cardServer.close";
    //     CARD_TYPE:"ABCD"
    public final static String INTENT_EXTRA_CARDTYPE = "CARD_TYPE";
    //     isUid:true
    public final static String INTENT_EXTRA_UID = "isUid";
    //     isPsam:true
    public final static String INTENT_EXTRA_PSAM = "isPsam";
    //检测模块
   public final static String INTENT_EXTRA_CHECK_PSAN="PASM_TYPE";
    /**
     * -1 means a plain module query. 1 or 2 selects a PSAM slot, which picks both the reset
     * command and the check type reported (3 or 4). Reset to -1 by every CHECK_MODULE intent and
     * after each PSAM check.
     */
    private int check_PASM=-1;
    //    addr:"60"
    public final static String INTENT_EXTRA_ADDR = "addr";
    //     pwd:"FFFFFFFFFFFFFF"
    public final static String INTENT_EXTRA_PWD = "pwd";
    //m1Type
    public final static String INTENT_EXTRA_M1TAG = "m1Tag";

    /**
     * Decimal text parsed with Integer.parseInt by readCardUUID and readCard. Non-numeric text
     * throws inside frame handling, and onDataReceived then closes the port and broadcasts a
     * CARD_FJ failure.
     */
    private String fj_addr = "60";
    /**
     * readCardUUID sends only the first 12 characters, so the last two of this 14-character
     * default are never sent. A value shorter than 12 characters throws.
     */
    private String fj_pwd = "FFFFFFFFFFFFFF";
    /**
     * Chooses the native read in readSO and is passed to the CardAnalyUtil parsers. An OPEN intent
     * without the extra sets it to null, because getStringExtra returns null; the
     * "X".equals(m1Tag) tests in readSO accept that.
     */
    private String m1Tag = "";



    /**
     * Letters A to E that sendCardStartCommand turns into a bit sum. OPEN intents without
     * CARD_TYPE reuse the last value.
     */
    private String startCardType = "ABCDE";

    /**
     * Set to "readJc" when the reader reports type 0x01, and required by readSO before any native
     * read. Cleared only when the port is freshly opened.
     */
    private String cardSoType = "";

    protected SerialPort mSerialPort;
    protected OutputStream mOutputStream;
    private InputStream mInputStream;
    private ReadThread mReadThread;
    /**
     * SendingThreads hold this monitor while writing, so two writes never overlap. The wait inside
     * releases it.
     */
    private final Object sDecodeLock = new Object();
    /**
     * The next command to send. Callers assign it and then call startCardLinster, and the new
     * thread reads the field only when it runs.
     */
    private byte[] mBuffer;
    private SendingThread mSendingThread;
    private StringBuffer mCardNo = new StringBuffer();

    /**
     * Step of readFJ: -2 start, -1 after the auth command, 0 after the block read, -11 while
     * reading UIDs. It is static, so it keeps its value across service instances until a type 0x02
     * frame resets it to -2.
     */
    private static int readCount = -2;
    /**
     * Payload of the auth reply, later passed together with the block data to
     * CardAnalyUtil.analysisFj.
     */
    private String uidHexStr = "";

    /**
     * Static and reset to 0 by every start command. The value 0x10 gates CLOSE, makes CHECK_MODULE
     * and PSAM send the close command first, and stops openSerialPort from resending the start
     * command.
     */
    public static int readCardType = 0;     // -1 调用SO 1 读交通 2 读富捷 3 铁电 4 psam 5 身份证 16 读卡动作关闭
    /**
     * Once true, later frames skip the type switch in onDataDeal and reuse readCardType, which
     * lets the multi-step reads for types 0x02 and 0x05 continue. It is cleared only when the port
     * is freshly opened.
     */
    private boolean isFJ = false;
    private boolean isPsam = false;
    private boolean isUID = false;

    /**
     * Routes complete frames to onDataDeal_checkModule instead of onDataDeal. It also suppresses
     * the failure broadcast when the port cannot be opened.
     */
    private boolean isCheckModule=false;
    /**
     * Static module-check results. mModuleInfo comes from a short reply and mHexInfo from a long
     * one, so a check that gets only a long reply reports whatever mModuleInfo held from before.
     */
    public static String mModuleInfo;
    public static  String mHexInfo;
    /**
     * 寻卡次数
     */
    private int findCardCount = 0;
    /**
     * Whole hex frames of the first three GetUID replies, compared in readFJ. cardUidReadCount
     * counts them from 0 to 3 and goes back to 0 after the comparison.
     */
    private String uidHexString1;
    private String uidHexString2;
    private String uidHexString3;
    private int cardUidReadCount = 0;



    /**
     * Chunks of the frame being received. onDataReceived adds to it and openSerialPort clears it,
     * both under this service's monitor, so leftovers never join the reply to a new command.
     */
    private ArrayList<byte[]> byteList = new ArrayList<byte[]>();

    /**
     * Created once per service instance in onCreate. Its decodeIdCard fills the byte arrays below.
     */
    private IdCardReader iDCardDevice;   //身份证阅读器

    // 启动SO卡器的个数
    private int readSoCount = 0;
    /**
     * Output buffers for decodeIdCard, kept as fields and reused for every ID card read. Text
     * fields are later decoded with the "Unicode" charset and trimmed, and BmpFile is decoded as a
     * bitmap.
     */
    private byte[] name = new byte[32];
    private byte[] sex = new byte[6];
    private byte[] birth = new byte[18];
    private byte[] nation = new byte[12];// 民族
    private byte[] address = new byte[72];// 地址
    private byte[] Department = new byte[32];// 发证机关
    private byte[] IDNo = new byte[38];// 身份证号码
    private byte[] EffectDate = new byte[18];// 有效期限， 如：20300707
    private byte[] ExpireDate = new byte[18];// 有效期限， 如：20300707
    private byte[] pErrMsg = new byte[20];//错误信息
    private byte[] BmpFile = new byte[38862];
    /**
     * ID card step: 1 sends REQ, 2 SEL and 3 READ. At exactly 4, ReadThread sleeps 800 ms before
     * reading the long reply.
     */
    private int readIdCardCount = 1;
    /**
     * Holds the first long ID card frame. While it is set, later type 5 frames trigger nothing; it
     * is reset to null when the reader reports type 0x05.
     */
    private String hexIDCardString;


    @Override
    public void onCreate() {
        super.onCreate();
        iDCardDevice = new IdCardReader();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing the port also ends the ReadThread loop, because closeSerialPort clears
        // mReadThread.
        closeSerialPort();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without an action are ignored, but the superclass result is still returned.
        if (intent != null && intent.getAction() != null) {

            if (intent.getAction().equals(HI_SO_CARD_SERVER_OPEN)) {
                try {

                    // Missing extras keep the previous card type, address and password. isUID and
                    // isPsam fall back to false on every OPEN.
                    startCardType = intent.hasExtra(INTENT_EXTRA_CARDTYPE) ? intent.getStringExtra(INTENT_EXTRA_CARDTYPE) : startCardType;
                    fj_addr = intent.hasExtra(INTENT_EXTRA_ADDR) ? intent.getStringExtra(INTENT_EXTRA_ADDR) : fj_addr;
                    fj_pwd = intent.hasExtra(INTENT_EXTRA_PWD) ? intent.getStringExtra(INTENT_EXTRA_PWD) : fj_pwd;
                    isUID = intent.getBooleanExtra(INTENT_EXTRA_UID, false);
                    m1Tag = intent.getStringExtra(INTENT_EXTRA_M1TAG);
                    isPsam = intent.getBooleanExtra(INTENT_EXTRA_PSAM, false);
                    // OPEN always leaves module-check mode, so its replies go to onDataDeal.
                    isCheckModule=false;

                } catch (Exception e) {
                    e.printStackTrace();
                }

                openSerialPort();
            } else if (intent.getAction().equals(HI_SO_CARD_SERVER_CLOSE)) {
                // In any other state, CLOSE sends nothing.
                if (readCardType == 0x10) {//处于0x10状态时关闭读卡线程
                    closeCardLinster();
                }

            } else if (intent.getAction().equals(HI_SO_CARD_SERVER_CHECK_MODULE)) {
                 // If the reader is in state 0x10, the flag stays false while the close command is
                 // sent and the thread waits. Any reply in that window is therefore handled by
                 // onDataDeal, and the flag is set only after the wait.
                 isCheckModule=readCardType != 0x10;
                 check_PASM=-1;
                if (readCardType == 0x10) {//处于0x10状态时关闭读卡线程
                    closeCardLinster();
                    try {
                        // onStartCommand runs on the main thread, so this blocks it for 1.5 s.
                        Thread.sleep(1500);
                        isCheckModule=true;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                openSerialPort();
            } else if (intent.getAction().equals(HiXDLCardServer.HI_SO_CARD_SERVER_PASM)) {
                if(readCardType==0x10){
                    closeCardLinster();
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                isCheckModule=true;
                // PASM_TYPE 1 or 2 picks the slot. A missing extra leaves -1, and openSerialPort
                // then runs a plain module query.
                check_PASM=intent.getIntExtra(INTENT_EXTRA_CHECK_PSAN,-1);
                openSerialPort();

            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 打开串口
     */
    private void openSerialPort() {
        // An already open port is reused. A new ReadThread starts only with a new port, and only
        // then are isFJ and cardSoType reset.
        if (mSerialPort == null) {
            try {
                mSerialPort = SerialPortUtil.getInstance().openSerialPort();
                mOutputStream = mSerialPort.getOutputStream();
                mInputStream = mSerialPort.getInputStream();
                mReadThread = new ReadThread();
                mReadThread.start();
                isFJ = false;
                cardSoType = "";
            } catch (SecurityException | IOException | InvalidParameterException e) {
                if (!isCheckModule) {
                    sendCardData(null, LibraryConstants.CARD_FJ);
                }
            }
        }
        synchronized (this) {
            byteList.clear();
        }
        if (isCheckModule) {
            // A plain check sends command 4, which begins the two-reply module check handled in
            // onDataDeal_checkModule.
            if(check_PASM!=-1){
                sendQueryModuleData(check_PASM);
            }else{
                sendQueryModuleData(4);
            }
        }else {
            // In state 0x10 the port is (re)opened but no start command is sent.
            if (readCardType != 0x10)
                sendCardStartCommand(startCardType);

        }
    }

    /* *
     * 发送开机自检
     * */
    private  void sendQueryModuleData(int pasmType){
        String command = "";

        // 1 and 2 reset a PSAM slot, 3 is the second module-check query, 4 the first, and -1 a
        // beep command.
        switch (pasmType) {

            case 1:
                command = CardCommandUtil.getCmd(CardCommandUtil.CMD_ColdReset + "0D");
                break;
            case 2:
                command = CardCommandUtil.getCmd(CardCommandUtil.CMD_ColdReset + "0E");
                break;
            case 3:
                command = CardCommandUtil.getCmd(CardCommandUtil.CMD_APP);
                break;
            case 4:
                command = CardCommandUtil.getCmd(CardCommandUtil.CMD_QUERY_CARD);
                break;
            case -1:
                command = CardCommandUtil.getCmd(CardCommandUtil.CMD_BEEP);
                break;
        }

        mBuffer = ByteUtil.hexStr2bytes(command);
       startCardLinster();
    }

    /**
     * 发送启动命令
     *
     * @param cardType
     */
    private void sendCardStartCommand(String cardType) {
        String needCard = "";
        String startType = "";
        /*
02	A卡
04	B卡
08	C卡
16	D卡
32	E卡
* */
        char[] chars = cardType.toUpperCase().toCharArray();

        // Each letter adds its bit, case-insensitively. For example, "ABCDE" gives 2+4+8+16+32 =
        // 62 and "AC" gives 10. Other characters are ignored, and a repeated letter is added
        // again.
        int cardIntType = 0;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == 'A') {
                cardIntType += 2;
            } else if (chars[i] == 'B') {
                cardIntType += 4;
            } else if (chars[i] == 'C') {
                cardIntType += 8;
            } else if (chars[i] == 'D') {
                cardIntType += 16;
            } else if (chars[i] == 'E') {
                cardIntType += 32;
            }
        }

        // Formatting with %02d and parsing back returns the same number (10 becomes "10" and then
        // 10), so the hex conversion receives the plain sum.
        String cardTypeHex = DigitalTrans.algorismToHEXString(Integer.parseInt(String.format("%02d", cardIntType)));


        needCard = CardCommandUtil.CMD_START_CARD + cardTypeHex;
        mBuffer = ByteUtil.hexStr2bytes(CardCommandUtil.getCmd(needCard));
        // With 0 set, the next reply's type byte decides the card type in onDataDeal.
        readCardType = 0;
        startCardLinster();

    }


    /**
     * 开启读卡线程
     */
    private void startCardLinster() {
        // Without an open port nothing is written; mBuffer keeps the command.
        if (mSerialPort == null) {
            return;
        }
        // Interrupting the previous thread ends its 50 ms wait early. Dropping the reference means
        // the null check below always starts a new thread.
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

    /**
     * 发送数据线程
     */
    private class SendingThread extends Thread {

        @Override
        public void run() {
            // The write happens while holding sDecodeLock. wait(50) then releases it and pauses
            // this thread for up to 50 ms, or less if startCardLinster interrupts it.
            synchronized (sDecodeLock) {
                try {
                    // If the stream is gone after a close, this thread sends nothing.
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
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 读串口数据线程
     */
    private class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            // The loop is checked after each read returns. It stops once closeSerialPort sets
            // mReadThread to null or a newer ReadThread replaces it.
            while (mReadThread == this) {
                try {
                    // A fresh 5130-byte buffer is used per read, and onDataReceived copies only
                    // the bytes actually read.
                    byte[] buffer = new byte[5130];
                    if (mInputStream == null)
                        return;
                    // 读身份证第四步时先等待800ms再读数据
                    if (readCardType == 5 && readIdCardCount == 4) {
                        try {
                            // In this branch any exception, IOException included, is caught and
                            // the loop continues. In the other branch an IOException ends the
                            // thread.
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
                } catch (IOException e) {
                    // The thread ends here without clearing mReadThread.
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * @param readBytes  读卡数据返回
     * @param size 长度
     */
    private synchronized void onDataReceived(final byte[] readBytes, int size) {
        //复制收到的数据
        byte[] copyArray = new byte[size];
        System.arraycopy(readBytes, 0, copyArray, 0, size);
        byteList.add(copyArray);

        // isEnd looks only at the newest chunk. The handlers join all chunks with
        // DigitalTrans.copyByte before parsing.
        if (CardCommandUtil.isEnd(copyArray)) {
            try {
                if(isCheckModule){
                    onDataDeal_checkModule(byteList);
                }else{
                    onDataDeal(byteList);
                }
            } catch (Exception e) {
                e.printStackTrace();
                closeSerialPort();
                sendCardData(null, LibraryConstants.CARD_FJ);
            }
            // Cleared after handling, so the next frame starts empty.
            byteList.clear();
        }
    }



    //处理模组数据返回
    private void onDataDeal_checkModule(ArrayList<byte[]> receivedBytes) {
        if (receivedBytes != null) {
            byte[] bytes = DigitalTrans.copyByte(receivedBytes);
            String hexStr = DigitalTrans.bytesToHexString(bytes);
            // The hex is lowercased so the fafbfcfd prefix test ignores case. Frames without the
            // prefix are dropped and no further command is sent.
            if (Pattern.compile("^fafbfcfd+(.*?)+").matcher(hexStr.toLowerCase()).find()) {
               CardCheckResult checkResult=null;
                if(check_PASM==-1){//未传PSAM卡座参数,则模块检测
                    // bytes[6] is the status byte, with 0 meaning success, and bytes[4] is the low
                    // length byte.
                    int cmd = bytes[6];
                    if (cmd == 0x00) {//应答命令,成功
                         checkResult=new CardCheckResult();
                        int lengthLow = bytes[4] & 0xFF;
                        if (lengthLow > 4) {//返回的报文>4个字节，读取
                            // substring(14, length-4) drops the first 7 bytes (14 hex characters)
                            // and the last 2 bytes (4 hex characters). For a 12-byte frame of 24
                            // hex characters it keeps characters 14 to 19, which are bytes 7 to 9.
                            mHexInfo = DigitalTrans.hexStringToString(hexStr.substring(14, hexStr.length()-4), 2);
                        } else {
                            // A short first reply stores the module flags from bytes[7] and sends
                            // query 3 on the still-open port. The method returns so the second
                            // reply can finish the check.
                            mModuleInfo = checkModule(DigitalTrans.bytes2BinaryStr(bytes[7]));
                            sendQueryModuleData(3);
                            return;
                        }
                        // The long reply ends the check: the port closes, a type 1 success is
                        // broadcast, and the service stops itself.
                        closeSerialPort();
                        checkResult.setCheckType(1);
                        checkResult.setHexInfo(mHexInfo);
                        checkResult.setModuleInfo(mModuleInfo);
                        checkResult.setResultCode(LibraryConstants.CARD_READ_SUCCESS);
                        sendCardCheckResult(checkResult);
                        stopSelf();
                    }else{
                        // A non-zero status ends the check as a type 1 failure, and the service
                        // stops.
                        checkResult=new CardCheckResult();
                        closeSerialPort();
                        checkResult.setCheckType(1);
                        checkResult.setResultCode(LibraryConstants.CARD_READ_FAIL);
                        sendCardCheckResult(checkResult);
                        stopSelf();
                    }

                }else{
                    //PSAM卡检测
                    checkResult=new CardCheckResult();
                    int cmd = bytes[6];
                    if(cmd==0){//如果没错
                        String pSamSoltName="";
                        // bytes[7] equal to 0x3B counts as a card present. The reported text is
                        // the slot label plus the payload hex.
                        if(bytes[7]==0x3B){//检测到卡
                            switch (check_PASM){
                                case 1:
                                    pSamSoltName="卡座: 1 检测PSAM卡: ";
                                    checkResult.setCheckType(3);
                                    checkResult.setpSam1(pSamSoltName+hexStr.substring(14, hexStr.length()-4));
                                    break;
                                case 2:
                                    pSamSoltName="卡座: 2 检测PSAM卡: ";
                                    checkResult.setCheckType(4);
                                    checkResult.setpSam2(pSamSoltName+hexStr.substring(14, hexStr.length()-4));
                                    break;
                            }
                            checkResult.setResultCode(LibraryConstants.CARD_READ_SUCCESS);
                        }else{
                            switch (check_PASM){
                                case 1:
                                    pSamSoltName="卡座: 1 检测PSAM卡: ";
                                    checkResult.setCheckType(3);
                                    checkResult.setpSam1(pSamSoltName+"NULL");
                                    break;
                                case 2:
                                    pSamSoltName="卡座: 2 检测PSAM卡: ";
                                    checkResult.setCheckType(4);
                                    checkResult.setpSam2(pSamSoltName+"NULL");
                                    break;
                            }
                            checkResult.setResultCode(LibraryConstants.CARD_READ_FAIL);
                        }
                        sendCardCheckResult(checkResult);
                    }else{
                        String pSamSoltName="";
                        switch (check_PASM){
                            case 1:
                                pSamSoltName="卡座: 1 检测PSAM卡: ";
                                checkResult.setCheckType(3);
                                checkResult.setpSam1(pSamSoltName+"NULL");
                                break;
                            case 2:
                                pSamSoltName="卡座: 2 检测PSAM卡: ";
                                checkResult.setCheckType(4);
                                checkResult.setpSam2(pSamSoltName+"NULL");
                                break;
                        }
                        checkResult.setResultCode(LibraryConstants.CARD_READ_FAIL);
                        sendCardCheckResult(checkResult);
                    }
                    // After a PSAM check the port closes and check_PASM is reset, but the service
                    // keeps running and isCheckModule stays true until the next OPEN.
                    closeSerialPort();
                    check_PASM=-1;
                }
            }


        }
    }
    private String checkModule(String moduleBits) {
        // The first and last characters are dropped, and the first three remaining characters are
        // tested for '1' (0x31). For "01010000" the middle is "101000", giving "D2,D1,A,B,C". An
        // empty middle returns the empty string. A,B,C is always appended.
        String module = moduleBits.substring(1, moduleBits.length() - 1);
        String moduleInfo = "";
        if (!TextUtils.isEmpty(module)) {
            char[] chars = module.toCharArray();
            StringBuilder sb = new StringBuilder();
            if (chars[0] == 0X31) sb.append("D2,");
            if (chars[1] == 0X31) sb.append("E,");
            if (chars[2] == 0X31) sb.append("D1,");
            sb.append("A,B,C");
            moduleInfo = sb.toString();
        }
        return moduleInfo;
    }

    /**
     * 处理返回结果
     *
     * @param receivedBytes
     */
    private void onDataDeal(ArrayList<byte[]> receivedBytes) throws UnsupportedEncodingException {
        if (receivedBytes != null) {
            byte[] bytes = DigitalTrans.copyByte(receivedBytes);
            String hexStr = DigitalTrans.bytesToHexString(bytes);
            if (Pattern.compile("^fafbfcfd+(.*?)+").matcher(hexStr.toLowerCase()).find()) {
                // Status byte: 0 means the reply carries data, anything else is handled as a
                // failed read below.
                int flag = bytes[6];
                //flag==0  正常数据
                if (flag == 0) {
                    // A reply with low length 4 that arrives while no card type is known (0 or -1)
                    // is reported as a CARD_FJ failure.
                    if (bytes[4] == 0x04 && (readCardType != 5) && (readCardType == 0 || readCardType == -1)) {
                        closeSerialPort();
                        sendCardData(null, LibraryConstants.CARD_FJ);
                        return;
                    }

                    // The type byte bytes[7] is read only outside a multi-step read.
                    if (!isFJ) {
                        switch (bytes[7]) {

                            case 0x00://磁条卡

                                readCardType = -1;

                                break;
                            case 0x16://读卡动作关闭

                                readCardType = 0x10;

                                break;

                            case 0x04://psam卡
                                // For 0x04 and 0x03, short replies leave readCardType unchanged,
                                // so the second switch runs with the previous type.
                                if (bytes[4] > 5) {
                                    readCardType = 0x04;
                                }
                                break;

                            case 0x03://TCL
                                // Type 3 is accepted when the high length byte is non-zero or the
                                // low one exceeds 5.
                                int lengthHigh=bytes[5] & 0xFF;
                                int lengthLow = bytes[4] & 0xFF;
                                if(lengthHigh>0){
                                     readCardType = 0x03;
                                }else {
                                    if (lengthLow > 5) {
                                        readCardType = 0x03;
                                    }
                                }
                                break;

                            case 0x01://读交通
                                readCardType = 0x01;

                                break;

                            case 0x02:

                                // This starts readFJ at step -2, and isFJ sends the following
                                // replies straight back to readFJ.
                                readCardType = 0X02;
                                readCount = -2;
                                isFJ = true;
                                break;

                            case 0x05:

                                // This starts the ID card sequence at step 1 with no stored frame.
                                isFJ = true;
                                readCardType = 0X05;
                                readIdCardCount = 1;
                                hexIDCardString = null;
                                break;

                            default:
                                // Unknown type bytes drop the frame without sending anything.
                                return;
                        }
                    } else {
                        // isMagnetic is set by closeMagnetic. The reply to that close command
                        // lands here, closes the port and ends the multi-step read.
                        if (isMagnetic) {
                            isMagnetic = false;
                            closeSerialPort();
                            return;
                        }
                    }
                    //根据卡类型处理
                    CardInfo cardInfo = null;
                    switch (readCardType) {
                        case -1:
                            // The service's own handle is closed before readSO opens the same port
                            // and baud rate through CardNativeUtil. readSO acts only if an earlier
                            // type 0x01 frame set cardSoType to "readJc"; otherwise nothing is
                            // broadcast.
                            closeSerialPort();
                            if (readCardType != 0x10 )
                                readSO();
                            break;

                        case 1://读交通部命令关闭
                            // The close command is sent here. Its reply comes back through this
                            // method, and a type 0x00 reply then leads to readSO.
                            cardSoType = "readJc";
                            closeCardLinster();
                            break;

                        case 2://读富捷.
                            readFJ(hexStr, cardInfo);

                            break;

                        case 3: //铁电卡
                            // The payload bytes and m1Tag go to CardAnalyUtil.readCt.
                            cardInfo = CardAnalyUtil.readCt(DigitalTrans.hexStringToBytes( hexStr.substring(14, hexStr.length() - 4).trim()),m1Tag);
                            closeSerialPort();
                            sendCardData(cardInfo, LibraryConstants.CARD_CT);

                            break;
                        case 4://psam卡
                            String resultStr = hexStr.substring(14, hexStr.length() - 4).trim();
                            byte[] bytes1 = DigitalTrans.hexStringToBytes(resultStr);
                            cardInfo = new CardInfo();
                            byte[] cardByte = DigitalTrans.hexStringToBytes(resultStr);

                            // Payload byte 1 is a length and the number starts at byte 2. For
                            // example, payload 00 03 41 42 43 gives three bytes decoded in the
                            // platform default charset as "ABC".
                            byte[] cardNoBytes = new byte[cardByte[1]];
                            System.arraycopy(cardByte, 2, cardNoBytes, 0, cardByte[1]);
                            cardInfo.setCardNo(new String(cardNoBytes));
                            closeSerialPort();
                            sendCardData(cardInfo, LibraryConstants.CARD_TXM);

                            break;
                        case 5://身份证

                            if (TextUtils.isEmpty(hexIDCardString)) {
                                // Only a frame longer than 256 hex characters (over 128 bytes) is
                                // decoded as ID data. The shorter replies to REQ and SEL just move
                                // the sequence on.
                                if (hexStr.length() > 256) {
                                    hexIDCardString = hexStr;
                                    String libPath = "";
                                    // The native decoder library path is built from this app's
                                    // package name.
                                    libPath = "/data/data/" + this.getPackageName() + "/lib/libwlt2bmp.so";
                                    byte[] cardInfoBytes = DigitalTrans.hexStringToBytes(hexIDCardString.substring(14, hexIDCardString.length() - 4));
                                    int decodeResult = iDCardDevice.decodeIdCard(cardInfoBytes, libPath, BmpFile, name,
                                            sex, nation, birth, address, IDNo, Department,
                                            EffectDate, ExpireDate, pErrMsg);
                                    if (decodeResult >= 0) {
                                        Log.d("HiLoCardServer", "name:" + name);
                                        cardInfo = new CardInfo();
                                        // trim also strips trailing NUL characters. IDNo fills
                                        // both the card number and the ID number, so sendCardData
                                        // sees a non-empty card number.
                                        cardInfo.setCardNo(new String(IDNo, "Unicode").trim());
                                        cardInfo.setAddress(new String(address, "Unicode").trim());
                                        cardInfo.setCardName(new String(name, "Unicode").trim());
                                        cardInfo.setIdCardNo(new String(IDNo, "Unicode").trim());
                                        cardInfo.setSex(new String(sex, "Unicode").trim());
                                        cardInfo.setNation(new String(nation, "Unicode").trim());
                                        cardInfo.setCardTypeZH("身份证");
                                        Bitmap bitmap = BitmapFactory.decodeByteArray(BmpFile, 0, BmpFile.length);
                                        Log.d("HiLoCardServer", "length():" + bitmapToBase64(bitmap).length());
                                        // The photo is stored as Base64 JPEG text in backup01.
                                        cardInfo.setBackup01(bitmapToBase64(bitmap));

                                        // The port is closed later, when the close command's reply
                                        // reaches the isMagnetic branch.
                                        closeMagnetic();
                                        sendCardData(cardInfo, LibraryConstants.CARD_SFZ);

                                    } else {
                                        closeSerialPort();
                                        sendCardData(null, LibraryConstants.CARD_SFZ);
                                    }

                                }
                                // This runs on every type 5 frame while no ID data is stored,
                                // including the one just decoded. Steps 1 to 3 send commands;
                                // later counts send nothing.
                                readIdCard();
                            }
                            break;
                    }
                } else {
                    // The port is closed and a failure is reported, tagged with the card type in
                    // progress.
                    closeSerialPort();
                    switch (readCardType) {

                        case 1:
                            //没卡。发送东西到UI处理。
                            sendCardData(null, LibraryConstants.CARD_JC);
                            break;
                        case 2:
                            //没卡。发送东西到UI处理。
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
    }

    /**
     * 读身份证
     */
    private void readIdCard() {
        switch (readIdCardCount) {
            case 1:
                mBuffer = ByteUtil.hexStr2bytes(CardCommandUtil.getCmd(CardCommandUtil.CMD_REQ));
                startCardLinster();
                break;
            case 2:
                mBuffer = ByteUtil.hexStr2bytes(CardCommandUtil.getCmd(CardCommandUtil.CMD_SEL));
                startCardLinster();
                break;
            case 3:
                mBuffer = ByteUtil.hexStr2bytes(CardCommandUtil.getCmd(CardCommandUtil.CMD_READ));
                startCardLinster();
                break;
        }
        // The counter rises even when nothing is sent, so the 800 ms pause in ReadThread applies
        // only at exactly 4.
        readIdCardCount++;
    }

    private void readFJ(String hexStr, CardInfo cardInfo) {
        switch (readCount) {
            case -11://获取uid
                // Each of the first three GetUID replies is stored and triggers another GetUID.
                // The fourth reply reaches the comparison below.
                if (cardUidReadCount < 3) {//获取三次卡号确认是否可以读到数据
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
                    getCardUID();
                } else {
                    // The card number comes from the fourth reply's payload. It is sent only if
                    // the first three whole frames are identical; otherwise a failure is sent.
                    boolean uidsMatch = uidHexString1.equals(uidHexString2) && uidHexString2.equals(uidHexString3);
                    cardUidReadCount = 0;
                    cardInfo = new CardInfo();
                    cardInfo.setCardNo(hexStr.substring(14, hexStr.length() - 4).trim());
                    closeMagnetic();
                    sendCardData(uidsMatch ? cardInfo : null, LibraryConstants.CARD_FJ);
                }
                break;
            case -10:
                // Parsed with CardAnalyUtil.cqetReadCard, and the step goes back to -2.
                cardInfo = CardAnalyUtil.cqetReadCard(hexStr.substring(14, hexStr.length() - 4));
                readCount = -2;
                closeMagnetic();
                sendCardData(cardInfo, LibraryConstants.CARD_FJ);
                break;
            case -2:
                // The frame being handled here is the type 0x02 reply itself. It chooses between
                // the UID loop and the auth-then-read path.
                if (isUID) {
                    //获取uid动作
                    getCardUID();
                    readCount = -11;
                } else {
                    readCardUUID(fj_addr, fj_pwd);
                    readCount++;
                }
                break;

            case -1:
                readCount++;
                // The auth reply's payload is kept for analysisFj, then the block at fj_addr is
                // read.
                uidHexStr = hexStr.substring(14, hexStr.length() - 4);
                readCard(fj_addr);
                break;

            case 0:
                // The block payload, the stored auth payload and m1Tag go to analysisFj, and the
                // step goes back to -2.
                cardInfo = CardAnalyUtil.analysisFj(uidHexStr, hexStr.substring(14, hexStr.length() - 4).trim(),m1Tag);
                readCount = -2;
                closeMagnetic();
                sendCardData(cardInfo, LibraryConstants.CARD_FJ);
                break;
        }
    }

    /**
     * 检测模块返回动作
     */
    public void sendCardCheckResult(CardCheckResult cardCheckResult) {
        Intent intent = new Intent();
        // The result is sent as JSON under RECEIVER_EXTRA_KEY with the check action, separate from
        // card results.
        intent.putExtra(LibraryConstants.RECEIVER_EXTRA_KEY, FastJsonUtil.toJson(cardCheckResult));
        intent.setAction(LibraryConstants.RECEIVER_ACTION_CHECK);
        sendBroadcast(intent);
    }

    /**
     * 发送读卡结果广播
     */
    public void sendCardData(CardInfo cardInfo, String cardType) {
        // Both counters restart with every result sent.
        readSoCount = 0;
        findCardCount = 0;
        // null, an empty card number or the value "Random code" all give a failure; any other card
        // number is a success. The card type is always set to cardType.
        if (cardInfo == null) {
            cardInfo = new CardInfo();
            cardInfo.setCardType(cardType);
            cardInfo.setResultCode(LibraryConstants.CARD_READ_FAIL);
        } else {
            if (!TextUtils.isEmpty(cardInfo.getCardNo())) {
                if (cardInfo.getCardNo().equals("Random code")) {//过滤随机码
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
        String cardInfoJson = FastJsonUtil.toJson(cardInfo);
        Intent intent = new Intent();
        intent.putExtra(LibraryConstants.RECEIVER_EXTRA_KEY, cardInfoJson);
        intent.setAction(LibraryConstants.RECEIVER_ACTION);
        sendBroadcast(intent);
    }

    private boolean isMagnetic = false;

    /**
     * 发送关闭命令，收到应答后关闭串口
     */
    private void closeMagnetic() {
        // The flag makes onDataDeal close the port when the reply to this fixed command arrives.
        isMagnetic = true;
        String command = "FAFBFCFD05002B012FBB";
        mBuffer = ByteUtil.hexStr2bytes(command);
        startCardLinster();
    }


    /**
     * 调用SO方法
     */
    private void readSO() {
        CardInfo cardInfo = null;

        // Without "readJc" nothing is read or broadcast. m1Tag selects the native read, and every
        // result is tagged "1".
        if (cardSoType.equals("readJc")) {

            CardNativeUtil.getInstance().openSerial(SerialPortUtil.port, SerialPortUtil.baudrate);

            if("SMYK".equals(m1Tag)){
                CardNativeReturnData cardNativeReturnData = CardNativeUtil.getInstance().readSMYK();
                if(cardNativeReturnData!=null){
                    cardInfo=new CardInfo();
                    if(!TextUtils.isEmpty(cardNativeReturnData.cardNo)){
                        cardInfo.setCardNo(cardNativeReturnData.cardNo);
                    }
                    // A non-null result with an empty card number is still sent, and sendCardData
                    // turns it into a failure.
                    sendCardData(cardInfo,"1");
                }else{
                    sendCardData(null,"1");
                }
            }else if ("NBSB".equals(m1Tag)) {
                CardNativeReturnData cardNativeReturnData = CardNativeUtil.getInstance().readTSicardNingbo();
                cardInfo=new CardInfo();
                if(cardNativeReturnData!=null){
                    // The fields are separated by "|": 0 computer id, 1 card number, 2 ID number,
                    // 3 name, 4 sex, 5 district code. Fewer than six fields throw, and
                    // onDataReceived then reports a CARD_FJ failure.
                    String[] split = cardNativeReturnData.cardNo.split("\\|");
                    cardInfo.setComputerId(split[0]);
                    cardInfo.setIdCardNo(split[2]);
                    cardInfo.setCardNo(split[1]);
                    cardInfo.setCardName(StringUtil.isLetterDigitOrChinese(split[3]));
                    cardInfo.setSex(split[4]);
                    cardInfo.setDistrictCode(split[5]);
                    sendCardData(cardInfo,"1");
                }else{
                    sendCardData(null,"1");
                }
            } else if ("DGYH".equals(m1Tag)) {//读芯片卡后再读DGYH
                // Both the chip read and the DGYH read must return non-null for any data to be
                // sent.
                CardNativeReturnData chipCard = CardNativeUtil.getInstance().readChipCard(isPsam);
                CardNativeReturnData cardNativeReturnData = CardNativeUtil.getInstance().readDGYH();
                if(cardNativeReturnData!=null&&chipCard!=null){
                    cardInfo=new CardInfo();
                    if(!TextUtils.isEmpty(chipCard.cardNo)){
                        cardInfo.setCardNo(chipCard.cardNo);
                    }
                    if(!TextUtils.isEmpty(chipCard.idCardNo)){
                        cardInfo.setIdCardNo(chipCard.idCardNo.trim());
                    }
                    if(!TextUtils.isEmpty(chipCard.idCardNo)){
                        cardInfo.setSex(CardAnalyUtil.checkCardSex(chipCard.idCardNo));
                    }
                    if(!TextUtils.isEmpty(chipCard.ssckey)){
                        cardInfo.setBackup01(chipCard.ssckey.trim());
                    }
                    if(!TextUtils.isEmpty(chipCard.name)){
                        cardInfo.setCardName(chipCard.name.trim());
                    }
                    if(!TextUtils.isEmpty(cardNativeReturnData.cardNo)){
                        // A non-empty DGYH card number overwrites the ssckey already put in
                        // backup01.
                        cardInfo.setBackup01(cardNativeReturnData.cardNo);
                    }
                    sendCardData(cardInfo,"1");
                }else{
                    sendCardData(null,"1");
                }
            } else if ("BANK".equals(m1Tag)) {//读BANK卡

                CardNativeReturnData cardNativeReturnData = CardNativeUtil.getInstance().readBank();
                if(cardNativeReturnData!=null){
                    cardInfo=new CardInfo();
                    if(!TextUtils.isEmpty(cardNativeReturnData.cardNo)){
                        cardInfo.setCardNo(cardNativeReturnData.cardNo);
                    }
                    sendCardData(cardInfo,"1");
                }else{
                    sendCardData(null,"1");
                }

            }else {
                // Fields are copied only when resultCode is 0. Otherwise the empty CardInfo is
                // sent and becomes a failure.
                CardNativeReturnData chipCard = CardNativeUtil.getInstance().readChipCard(isPsam);

                if (chipCard != null) {
                    cardInfo=new CardInfo();
                    if(chipCard.resultCode==0){//成功
                        if(!TextUtils.isEmpty(chipCard.cardNo)){
                            cardInfo.setCardNo(chipCard.cardNo);
                        }
                        if(!TextUtils.isEmpty(chipCard.idCardNo)){
                            cardInfo.setIdCardNo(chipCard.idCardNo.trim());
                        }
                        if(!TextUtils.isEmpty(chipCard.idCardNo)){
                            cardInfo.setSex(CardAnalyUtil.checkCardSex(chipCard.idCardNo));
                        }
                        if(!TextUtils.isEmpty(chipCard.ssckey)){
                            cardInfo.setBackup01(chipCard.ssckey.trim());
                        }
                        if(!TextUtils.isEmpty(chipCard.name)){
                            cardInfo.setCardName(chipCard.name.trim());
                        }
                        if(!TextUtils.isEmpty(chipCard.districtCode)){
                            cardInfo.setDistrictCode(chipCard.districtCode.trim());
                        }
                    }

                    sendCardData(cardInfo,"1");
                }else{
                    sendCardData(null,"1");
                }
            }
        }
    }

    /**
     * 关闭串口
     */
    private void closeSerialPort() {
        // Clearing mReadThread ends the read loop after its current read returns. The port itself
        // is closed through SerialPortUtil.
        if (mReadThread != null)
            mReadThread.interrupt();
        SerialPortUtil.getInstance().closeSerialPort();
        mSerialPort = null;
        mReadThread = null;
    }

    /**
     * 读取CARD UUID
     *
     * @param addr 地址多少
     * @param pwd  密码多少
     */
    public void readCardUUID(String addr, String pwd) {
        // Address "60" gives block 60/4 = 15, sent as "0f", followed by the first 12 characters of
        // pwd.
        int block = Integer.parseInt(addr) / 4;
        String blockHex = String.format("%02x", block);
        String command = CardCommandUtil.CMD_M1_AUTH + "60" + blockHex + pwd.substring(0, 12);
        command = CardCommandUtil.getCmd(command);
        mBuffer = ByteUtil.hexStr2bytes(command);
        startCardLinster();
    }

    /**
     * 读取指定地址的卡数据
     *
     * @param addr 地址多少
     */
    public void readCard(String addr) {
        // Address "60" becomes "3c" in the read command.
        String addrHex = String.format("%02x", Integer.parseInt(addr));
        String command = CardCommandUtil.CMD_M1_Read + addrHex;
        command = CardCommandUtil.getCmd(command);
        mBuffer = ByteUtil.hexStr2bytes(command);
        startCardLinster();
    }

    /**
     * 关闭读卡线程
     */
    private void closeCardLinster() {
        // The reply to this close command is handled in onDataDeal like any other frame.
        mBuffer = ByteUtil.hexStr2bytes(CardCommandUtil.getCmd(CardCommandUtil.CMD_CLOSE_CARD));
        startCardLinster();
    }

    public void getCardUID() {
        // When isUID is set, the reply is handled by readFJ at step -11.
        mBuffer = ByteUtil.hexStr2bytes(CardCommandUtil.getCmd(CardCommandUtil.CMD_M1_GetUID));
        startCardLinster();
    }

    /**
     * 将Bitmap转换成base64
     *
     * @param bitmap
     * @return
     */
    public static String bitmapToBase64(Bitmap bitmap) {

        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            // A null bitmap returns null.
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                // The image is encoded as JPEG at quality 100. Base64.DEFAULT wraps the output
                // into lines.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                // Closing a ByteArrayOutputStream has no effect, so toByteArray still works
                // afterwards and the second close in finally is harmless.
                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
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
