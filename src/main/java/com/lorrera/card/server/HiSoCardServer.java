/*
 * Drives a card reader over a serial port as an Android started service. Intents choose a card
 * read, a stop of the running search, a module check or a PSAM slot check, and each path opens the
 * port and writes one framed command. Short-lived SendingThreads write each command from mBuffer,
 * while a ReadThread collects reply chunks into byteList until CardCommandUtil.isEnd reports a
 * full frame. Each frame goes to onDataDeal or onDataDeal_checkModule, which read the status byte
 * at index 6 and the type byte at index 7, advance a per-card step counter and send the next
 * command from the reader thread. Results leave as JSON broadcasts from sendCardData or
 * sendCardCheckResult, and most finished reads close the port, so the next intent opens it again.
 */
package com.lorrera.card.server;

import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.idcard.decoder.IdCardReader;
import com.belvolix.card.CardNativeReturnData;
import com.belvolix.cardlibrary.card.CardNativeUtil;
import com.belvolix.cardlibrary.card.vo.CardCheckResult;
import com.belvolix.cardlibrary.card.vo.CardInfo;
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
 * 连接so库的读卡服务
 */
public class HiSoCardServer extends Service {
    /**
     * Actions handled by onStartCommand: OPEN starts a read with the extras below, CLOSE stops a
     * running search, and CHECK_MODULE and PASM run checks whose results go out through
     * sendCardCheckResult.
     */
    public final static String HI_SO_CARD_SERVER_OPEN = "com.belvolix.jso.cardServer.open";
    public final static String HI_SO_CARD_SERVER_CLOSE = "com.belvolix.jso.cardServer.close";
    public final static String HI_SO_CARD_SERVER_BEEP = "com.belvolix.jso.cardServer.beep";
    public final static String HI_SO_CARD_SERVER_CHECK_MODULE = "com.belvolix.jso.cardServer.checkModule";//检测加密模块

    public final static String HI_SO_CARD_SERVER_PASM = "com.belvolix.jso.cardServer.PASM";//检测psam卡

    /**
     * Extra keys read by the OPEN action, except PASM_TYPE, which the PASM action reads as the
     * slot number to check.
     */
    public final static String INTENT_EXTRA_CARDTYPE = "CARD_TYPE";
    public final static String INTENT_EXTRA_UID = "isUid";
    public final static String INTENT_EXTRA_PSAM = "isPsam";
    public final static String INTENT_EXTRA_CHECK_PSAN = "PASM_TYPE";

    public final static String INTENT_EXTRA_ADDR = "addr";
    public final static String INTENT_EXTRA_PWD = "pwd";
    public final static String INTENT_EXTRA_M1TAG = "m1Tag";

    /**
     * Decimal address text. readCardUUID sends addr / 4 as the block index and readCard sends addr
     * itself, so the default 60 becomes 0f and 3c in hex.
     */
    private String fj_addr = "60";//密码地址
    /**
     * Only its first 12 characters go into the authentication command. A shorter value makes
     * readCardUUID throw, and onDataReceived turns that into a closed port and a contactless
     * failure broadcast.
     */
    private String fj_pwd = "FFFFFFFFFFFFFF";//密码

    /**
     * Passed to CardAnalyUtil for magnetic and contactless parsing. It also picks the native read
     * in readSO: SMYK, DGYH, BANK, or the chip read for any other value, including null.
     */
    private String m1Tag = "";//读卡标识

    /**
     * Letters A to F, in either case. Each one adds a bit to the search mask built by
     * sendCardStartCommand. A missing extra keeps the previous value.
     */
    private String startCardType = "ABCDE";//寻卡类型
    /**
     * Empty until a contact card is found, when onDataDeal sets it to readJc. readSO reads only in
     * that state, and openSerialPort clears it whenever it opens a new port.
     */
    private String cardSoType = "";//so库读卡对象


    protected SerialPort mSerialPort;
    protected OutputStream mOutputStream;
    private InputStream mInputStream;
    private ReadThread mReadThread;
    /**
     * Monitor each SendingThread holds while it writes, so two threads never write to the output
     * stream at once.
     */
    private final Object sDecodeLock = new Object();
    /**
     * Bytes of the next command. Every sender sets it and then calls startCardLinster, whose new
     * SendingThread copies the reference when it is created.
     */
    private byte[] mBuffer;
    private SendingThread mSendingThread;
    private StringBuffer mCardNo = new StringBuffer();
    /**
     * Step of the contactless read in readFJ: -2 before authentication, -1 waiting for its reply,
     * 0 waiting for block data, -10 waiting for a UID. It is static, so every instance of the
     * service shares it.
     */
    private static int readCount = -2;

    /**
     * Payload of the authentication reply. It is saved at step -1 and handed to analysisFj
     * together with the block data at step 0.
     */
    private String uidHexStr = "";

    /**
     * What the current frame belongs to: 0 after a search command, -1 after a type byte of 0x00, 1
     * to 6 for the card kind found, and 16 while the reader reports it is still searching.
     * onStartCommand compares it with 16 to tell whether a search is running.
     */
    public static int readCardType = 0;

    /**
     * Set once an ID card or contactless card is found, so later frames skip the type switch and
     * go to the running read. It is reset only when a new port is opened.
     */
    private boolean isFJ = false;//是否寻非接卡
    /**
     * Handed to the native chip read in readSO.
     */
    private boolean isPsam = false;//是否读取Psam卡数据
    /**
     * Makes readFJ send a UID query in place of sector authentication.
     */
    private boolean isUID = false;//是否读取UID（当uid==true:读取UID）

    /**
     * 是否开启模块检测
     */
    private boolean isCheckModule;
    /**
     * Static results of the last module check. mModuleInfo comes from the first reply and is
     * copied into the result when the firmware reply arrives.
     */
    public static String mModuleInfo;
    public static String mHexInfo;
    /**
     * Counts still-searching frames (type 0x16) since the last broadcast. sendCardData resets it.
     */
    private int findCardCount = 0;

    private String uidHexString1;
    private String uidHexString2;
    private String uidHexString3;
    private int cardUidReadCount = 0;
    /**
     * Used to post and remove the delayed timeout messages below.
     */
    private final InnerHandler mHandler = new InnerHandler(this);


    /**
     * 是否已发送关闭场强指令
     */
    private boolean isMagnetic = false;

    /**
     * Delayed-message codes. The module check gets 15 s, a PSAM check 3 s, and each
     * still-searching frame reschedules a 5 s message. Results and stop commands remove them.
     */
    private static final int MSG_CHECK_MODULE_TIME_OUT = -98;
    private static final int MSG_CLOSE_MAGNETIC_TIME_OUT = -100;
    private static final int MSG_CHECK_PASM_TIME_OUT = -96;

    /**
     * Chunks of the frame being received. onDataReceived is a synchronized method, and
     * openSerialPort locks the same monitor before clearing the list, so a new command starts with
     * an empty list.
     */
    private ArrayList<byte[]> byteList = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // One ID-card decoder per service, reused for every ID card read.
        iDCardDevice = new IdCardReader();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service is driven only by start intents.
        return null;
    }


    /**
     * 待检测的PSAM卡座，-1为模块检测
     */
    private int check_PASM = -1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals(HI_SO_CARD_SERVER_OPEN)) {
                    try {
                        // All the extras sit in one try block. An exception skips the remaining
                        // assignments, but the port is still opened and a search sent.
                        this.startCardType = intent.hasExtra(INTENT_EXTRA_CARDTYPE) ? intent.getStringExtra(INTENT_EXTRA_CARDTYPE) : startCardType;
                        // A missing extra keeps the field's value.
                        this.fj_addr = intent.hasExtra(INTENT_EXTRA_ADDR) ? intent.getStringExtra(INTENT_EXTRA_ADDR) : fj_addr;
                        this.fj_pwd = intent.hasExtra(INTENT_EXTRA_PWD) ? intent.getStringExtra(INTENT_EXTRA_PWD) : fj_pwd;
                        this.isUID = intent.getBooleanExtra(INTENT_EXTRA_UID, false);
                        // Unlike the lines above, a missing extra sets m1Tag to null, which readSO
                        // handles like any unknown tag.
                        this.m1Tag = intent.getStringExtra(INTENT_EXTRA_M1TAG);
                        isPsam = intent.getBooleanExtra(INTENT_EXTRA_PSAM, false);
                        // A read clears check mode left over from an earlier check, so replies go
                        // to onDataDeal.
                        isCheckModule = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    openSerialPort();
                } else if (intent.getAction().equals(HI_SO_CARD_SERVER_CLOSE)) {
                    LoggerUtil.i_file("HI_SO_CARD_SERVER_CLOSE :" + readCardType);
                    // A stop is sent only while a search is running, and its reply is parsed by
                    // onDataDeal like any other frame.
                    if (readCardType == 16) {
                        closeCardLinster();
                        mHandler.removeMessages(MSG_CLOSE_MAGNETIC_TIME_OUT);
                    }
                } else if (intent.getAction().equals(HI_SO_CARD_SERVER_CHECK_MODULE)) {
                    //模块检测
                    // During a search the reply to the stop-search command below is a card reply;
                    // the check starts after it.
                    isCheckModule = readCardType != 16;
                    check_PASM = -1;
                    // Posted before the port is opened. sendCardCheckResult removes it when a
                    // result goes out.
                    mHandler.sendEmptyMessageDelayed(MSG_CHECK_MODULE_TIME_OUT, 15 * 1000);

                    if (readCardType == 16) {
                        closeCardLinster();
                        try {
                            // This sleep blocks the thread that delivers onStartCommand, which is
                            // the main thread. It gives the stop-search command time to be
                            // answered, which closes the port, before the check opens it again.
                            Thread.sleep(1500);
                            isCheckModule = true;
                            openSerialPort();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        openSerialPort();
                    }
                } else if (intent.getAction().equals(HI_SO_CARD_SERVER_PASM)) {
                    if (readCardType == 16) {
                        closeCardLinster();
                        try {
                            // As for the module check: the stop-search command is answered, as a
                            // card reply, before the check starts.
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    isCheckModule = true;
                    check_PASM = intent.getIntExtra(INTENT_EXTRA_CHECK_PSAN, -1);
                    // 3 s timeout for the PSAM reply, removed once onDataDeal_checkModule handles
                    // it.
                    mHandler.sendEmptyMessageDelayed(MSG_CHECK_PASM_TIME_OUT, 3000);
                    openSerialPort();
                } else if (intent.getAction().equals(HI_SO_CARD_SERVER_BEEP)) {
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Opens the port only when none is open. An open failure leaves mSerialPort null and, for a
     * read, is broadcast as a failure; every later command is dropped by startCardLinster. isFJ
     * and cardSoType are reset only when a new port is opened.
     */
    private void openSerialPort() {
        if (mSerialPort == null) {
            try {  //开启串口
                // SerialPortUtil picks the device and baud rate. readSO later hands the same
                // SerialPortUtil.port and baudrate to the native library.
                mSerialPort = SerialPortUtil.getInstance().openSerialPort();
                mOutputStream = mSerialPort.getOutputStream();
                mInputStream = mSerialPort.getInputStream();
                // Each opened port gets a new ReadThread. The old thread stops once mReadThread no
                // longer points at it.
                mReadThread = new ReadThread();
                mReadThread.start();
                isFJ = false;
                cardSoType = "";
            } catch (SecurityException e) {
            } catch (IOException e) {
            } catch (InvalidParameterException e) {
            }
            // In check mode an open failure sends no broadcast here, and startCardLinster drops
            // the check command because no port is open.
            if (mSerialPort == null && !isCheckModule) {
                sendCardData(null, LibraryConstants.CARD_FJ);
            }
            LoggerUtil.i_file("打开串口 :" + mSerialPort);
        }

        // Takes the same monitor as onDataReceived, so this clear cannot interleave with a frame
        // being assembled on the reader thread.
        synchronized (this) {
            byteList.clear();
        }

        if (isCheckModule) {
            // Slot 1 or 2 sends that slot's cold reset. A value of -1 sends the module query (type
            // 4), whose reply leads to the firmware query.
            if (check_PASM != -1) {
                //检测psam卡
                sendQueryModuleData(check_PASM);
            } else {
                sendQueryModuleData(4);
            }
        } else {
            // While a search is running no new search is sent, so an OPEN intent then only clears
            // the frame buffer.
            if (readCardType != 16) {
                sendCardStartCommand(startCardType);
            }
        }
    }


    /**
     * Sends a fixed frame and sets isMagnetic. During a contactless or ID card read, the reply to
     * it reaches the isFJ branch of onDataDeal, which clears the flag and closes the port to end
     * the session.
     */
    private void closeMagnetic() {
        isMagnetic = true;
        String cmd = "FAFBFCFD05002B012FBB";
        LoggerUtil.i_file("关闭场强指令：" + cmd);
        mBuffer = ByteUtil.hexStr2bytes(cmd);
        startCardLinster();
    }

    /**
     * Builds one check command from type: -1 beep, 1 and 2 cold resets with slot codes 0D and 0E,
     * 3 firmware query, 4 module query. Because isCheckModule is set, the replies go to
     * onDataDeal_checkModule.
     */
    private void sendQueryModuleData(int type) {
        String cmd = "";
        switch (type) {
            case -1:
                //查询模块
                cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_BEEP);
                break;
            case 1:
                //psam卡1
                cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_ColdReset + "0D");
                break;
            case 2:
                //psam卡2
                cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_ColdReset + "0E");
                break;
            case 3:
                //读取固件信息
                cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_APP);
                LoggerUtil.i_file("读取固件hex指令：" + cmd);
                break;
            case 4:
                //模块检测
                cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_QUERY_CARD);
                LoggerUtil.i_file("模块检测指令：" + cmd);
                break;
        }

        mBuffer = ByteUtil.hexStr2bytes(cmd);
        startCardLinster();
    }

    /**
     * Turns the letters into a search mask and sends the start-search command. The default ABCDE
     * gives 2+4+8+16+32 = 62. Letters outside A to F are skipped, a repeated letter counts twice
     * (AA gives 4, the same as B), and an empty string gives 0.
     */
    private void sendCardStartCommand(String startCardType) {
        char configChar[] = startCardType.toUpperCase().toCharArray();
        String funcStr = "";

        //每个卡类型字母对应一个寻卡位
        int Mem = 0;

        for (int i = 0; i < configChar.length; i++) {
            if (configChar[i] == 'A') {
                Mem += 2;
            } else if (configChar[i] == 'B') {
                Mem += 4;
            } else if (configChar[i] == 'C') {
                Mem += 8;
            } else if (configChar[i] == 'D') {
                Mem += 16;
            } else if (configChar[i] == 'E') {
                Mem += 32;
            } else if (configChar[i] == 'F') {
                Mem += 64;
            }
        }

        // For these non-negative sums, formatting with %02d and parsing back gives the same
        // number, so DigitalTrans gets Mem unchanged. Its hex form is appended to the start-search
        // code.
        funcStr = DigitalTrans.algorismToHEXString(Integer.parseInt(String.format("%02d", Mem)));
        String cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_START_CARD + funcStr);
        LoggerUtil.i_file("寻卡指令 :" + cmd);
        mBuffer = ByteUtil.hexStr2bytes(cmd);

        // Reset before the reply arrives. A success reply whose byte 4 is 4 is then treated as a
        // failed search in onDataDeal, unless a card type has been set in between.
        readCardType = 0;
        startCardLinster();

    }


    /**
     * Each command gets its own SendingThread, which writes what mBuffer held when it was created.
     * Every caller sets mBuffer just before calling. With no port open, the command is dropped.
     */
    private void startCardLinster() {
        if (null != mSerialPort) {
            if (mSendingThread != null) {
                // The interrupt cuts short the old thread's 50 ms wait. If that thread is still
                // writing, the new thread waits on sDecodeLock until it finishes.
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

    //------------------------------队列读取串口数据---------start
    private synchronized void onDataReceived(byte[] buffer, int size) {
        byte[] chunk = new byte[size];
        System.arraycopy(buffer, 0, chunk, 0, size);
        byteList.add(chunk);
        //一帧数据接收完毕
        if (CardCommandUtil.isEnd(chunk)) {
            try {
                if (isCheckModule) {
                    onDataDeal_checkModule(byteList);
                } else {
                    onDataDeal(byteList);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LoggerUtil.e_file("Exception :" + e.toString());
                closeSerialPort2();
                sendCardData(null, LibraryConstants.CARD_FJ);
            }
            byteList.clear();
        }
    }
    //------------------------------队列读取串口数据---------end

    /**
     * 模块检测数据处理
     *
     * @param byteList
     */
    private void onDataDeal_checkModule(ArrayList<byte[]> byteList) {
        if (byteList == null) {
            return;
        }
        // Joins the chunks into one frame. The hex text has two characters per byte, so index 14
        // is byte 7, and length - 4 drops the last two bytes.
        byte[] bufferData = DigitalTrans.copyByte(byteList);
        String jSoCardhex = DigitalTrans.bytesToHexString(bufferData);
        // Matches only text that starts with fafbfcfd. Other frames are dropped without a
        // broadcast, and the caller still clears byteList.
        String regex = "^fafbfcfd+(.*?)+";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(jSoCardhex.toLowerCase());
        if (matcher.find()) {
            LoggerUtil.i_file("HiBase--hexStr: " + jSoCardhex);
            CardCheckResult result = null;
            if (check_PASM == -1) {
                // Byte 6 is the status, and 0x00 means success.
                if (bufferData[6] == 0x00) {
                    result = new CardCheckResult();

                    // A length byte above 4, read unsigned, marks the firmware reply. The shorter
                    // module reply comes first, so a check runs query 4, then query 3, and ends
                    // here.
                    if (Integer.valueOf(bufferData[4] & 0xFF) > 4) {
                        //固件版本信息
                        String versionStr = DigitalTrans.hexStringToString(jSoCardhex.substring(14, jSoCardhex.length() - 4), 2);
                        LoggerUtil.i_file("固件版本信息：:" + versionStr);
                        mHexInfo = versionStr;
                        mHandler.removeMessages(MSG_CHECK_MODULE_TIME_OUT);
                        closeSerialPort2();

                        result.setCheckType(1);
                        result.setHexInfo(versionStr);
                        result.setModuleInfo(mModuleInfo);
                        result.setResultCode(LibraryConstants.CARD_READ_SUCCESS);
                        sendCardCheckResult(result);

                        //自动停止服务
                        stopSelf();
                    } else {
                        // Byte 7 holds the module bits. checkModule turns them into letters, and
                        // the firmware query goes out on the same open port.
                        String bits = DigitalTrans.bytes2BinaryStr(bufferData[7]);
                        LoggerUtil.i_file("模块检测:" + checkModule(bits));
                        mModuleInfo = checkModule(bits);
                        //继续查询固件信息
                        sendQueryModuleData(3);
                    }
                } else {
                    //检测模块失败
                    closeSerialPort2();
                    result = new CardCheckResult();
                    result.setCheckType(1);
                    result.setResultCode(LibraryConstants.CARD_READ_FAIL);
                    sendCardCheckResult(result);
                    stopSelf();
                }

            } else {
                // Slot 1 reports check type 3 and slot 2 type 4. Any other slot leaves the type
                // unset and the prefix empty.
                result = new CardCheckResult();
                //psam卡查询
                if (bufferData[6] == 0x00) {
                    String per = "";
                    switch (check_PASM) {
                        case 1:
                            result.setCheckType(3);
                            per = "卡座: 1 检测PSAM卡: ";
                            break;
                        case 2:
                            result.setCheckType(4);
                            per = "卡座: 2 检测PSAM卡: ";
                            break;
                    }
                    // Success also needs byte 7 to be 0x3B. The payload hex then follows the slot
                    // prefix; otherwise NULL is reported with a failure code.
                    if (bufferData[7] == 0x3B) {
                        String psamStr = jSoCardhex.substring(14, jSoCardhex.length() - 4);
                        result.setpSam1(per + psamStr);
                        result.setResultCode(LibraryConstants.CARD_READ_SUCCESS);

                    } else {
                        result.setpSam1(per + "NULL");
                        result.setResultCode(LibraryConstants.CARD_READ_FAIL);
                    }
                    sendCardCheckResult(result);
                } else {
                    String per = "";
                    switch (check_PASM) {
                        case 1:
                            result.setCheckType(3);
                            per = "卡座: 1 检测PSAM卡: ";
                            break;
                        case 2:
                            result.setCheckType(4);
                            per = "卡座: 2 检测PSAM卡: ";
                            break;
                    }
                    result.setpSam1(per + "NULL");
                    result.setResultCode(LibraryConstants.CARD_READ_FAIL);
                    sendCardCheckResult(result);
                }

                // The PSAM check ends here whatever the reply: the timeout is removed, the port
                // closed and the slot reset to -1. isCheckModule stays set until the next OPEN.
                mHandler.removeMessages(MSG_CHECK_PASM_TIME_OUT);
                closeSerialPort2();
                check_PASM = -1;
            }

        }

    }

    /**
     * 解析模块检测结果
     *
     * @param bits 二进制位字符串
     * @return 支持的模块列表
     */
    private String checkModule(String bits) {
        // Drops the first and last characters, then reads the next three: a 1 in the first adds
        // D2, in the second E, in the third D1, and A,B,C is always appended. For 01100000 the
        // trimmed 110000 gives D2,E,A,B,C. If the string trims to one or two characters, the
        // indexing throws.
        LoggerUtil.i("moduleRes:" + bits);
        bits = bits.substring(1, bits.length() - 1);

        if (!TextUtils.isEmpty(bits)) {
            char bitChars[] = bits.toCharArray();
            StringBuilder builder = new StringBuilder();
            if (bitChars[0] == '1') {
                builder.append("D2,");
            }
            if (bitChars[1] == '1') {
                builder.append("E,");
            }
            if (bitChars[2] == '1') {
                builder.append("D1,");
            }
            builder.append("A,B,C");

            return builder.toString();
        } else {
            LoggerUtil.e_file("模块检测失败");
            return "";
        }

    }

    /**
     * 数据处理
     *
     * @param byteList
     */
    private void onDataDeal(ArrayList<byte[]> byteList) throws UnsupportedEncodingException {

        if (byteList == null) {
            return;
        }
        // Same framing as in the check handler: index 14 of the hex text is byte 7, and the last
        // four characters are the two tail bytes.
        byte[] bufferData = DigitalTrans.copyByte(byteList);
        String jSoCardhex = DigitalTrans.bytesToHexString(bufferData);
        String regex = "^fafbfcfd+(.*?)+";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(jSoCardhex.toLowerCase());
        if (matcher.find()) {
            // During a search, frames go only to the logcat log. Other frames go to the file log
            // when they are under 10000 hex characters.
            if (readCardType != 16) {
                if (jSoCardhex.length() < 10000) {
                    LoggerUtil.i_file("jSoCardhex:" + jSoCardhex);
                }
            } else {
                LoggerUtil.i("jSoCardhex:" + jSoCardhex);
            }

            Log.d("HiSoCardServer", "data[6]:" + bufferData[6]);

            if (bufferData[6] == 0x00) {
                // A success frame with length byte 4, arriving right after a search command or a
                // 0x00 type, counts as a failed search: the port is closed and a contactless
                // failure sent.
                if (bufferData[4] == 4) {
                    LoggerUtil.i("readCardType: " + readCardType);
                    if (readCardType != 5 && (readCardType == 0 || readCardType == -1)) {
                        LoggerUtil.e_file("jSoCardhex--error :" + jSoCardhex);
                        closeSerialPort();
                        sendCardData(null, LibraryConstants.CARD_FJ);
                        return;
                    }
                }
                LoggerUtil.i("isFJ:" + isFJ);
                LoggerUtil.i("(data[7]:" + bufferData[7]);

                // Until a contactless or ID card is found, byte 7 names what the reader found.
                // After that the frame belongs to the running read.
                if (!isFJ) {
                    switch (bufferData[7]) {
                        // Type 0x00 sets -1, which below closes the port and calls readSO. readSO
                        // reads only if a contact card was found earlier.
                        case 0x00:
                            readCardType = -1;
                            break;
                        // The contact card is read later by the native library. Case 1 below
                        // records readJc and stops the search, and a stop reply with type 0x00
                        // then lands in case -1.
                        case 0x01:
                            LoggerUtil.i_file("寻到接触卡，开始读卡");
                            readCardType = 1;
                            break;
                        case 0x02:
                            LoggerUtil.i_file("寻到非接卡，开始读卡");
                            readCardType = 2;
                            // Starts readFJ at authentication, or at the UID query when isUID is
                            // set.
                            readCount = -2;
                            isFJ = true;
                            break;
                        case 0x03:

                            Log.d("HiSoCardServer", "data[4]:" + bufferData[4]);
                            // Accepted as a magnetic card when byte 5 is non-zero or the unsigned
                            // length byte is above 5. Otherwise readCardType keeps its value,
                            // which is 0 right after a search, so nothing is read below.
                            int dataIndex5 = Integer.valueOf(bufferData[5] & 0xFF);
                            int datalength = Integer.valueOf(bufferData[4] & 0xFF);
                            if (dataIndex5 > 0) {
                                LoggerUtil.i_file("寻到磁条卡，开始读卡");
                                readCardType = 3;
                                break;
                            }
                            if (datalength > 5) {
                                LoggerUtil.i_file("寻到磁条卡，开始读卡");
                                readCardType = 3;
                            }
                            break;
                        case 0x04:
                            // Byte 4 is compared as a signed Java byte here, so only lengths 6 to
                            // 127 count as a barcode.
                            if (bufferData[4] > 5) {
                                LoggerUtil.i_file("寻到一/二维/条形码，开始读卡");
                                readCardType = 4;
                            }
                            break;
                        case 0x05:
                            LoggerUtil.i_file("寻到身份证，开始读卡");
                            // Resets the ID steps: readIdCard will send REQ, SEL and READ in turn,
                            // and the null hexIDCardString lets the next long frame be decoded.
                            isFJ = true;
                            readCardType = 5;
                            readIdCardCount = 1;
                            hexIDCardString = null;
                            break;
                        case 0x06:
                            LoggerUtil.i_file("寻到加密磁条卡，开始读卡");
                            readCardType = 6;
                            break;
                        case 0x16:
                            // The reader is still searching. The 5 s message is pushed back each
                            // time, and no case below matches 16, so nothing is read.
                            readCardType = 16;

                            mHandler.removeMessages(MSG_CLOSE_MAGNETIC_TIME_OUT);
                            mHandler.sendEmptyMessageDelayed(MSG_CLOSE_MAGNETIC_TIME_OUT, 5000);


                            findCardCount++;
                            LoggerUtil.e("findCardCount:" + findCardCount);
                            break;
                        default:
                            // An unknown type is logged and dropped with no broadcast, and the
                            // port stays open for further frames.
                            LoggerUtil.i_file("寻卡未知异常");
                            return;
                    }
                } else {
                    // The reply to closeMagnetic ends the read: the port is closed without the
                    // frame being parsed.
                    if (isMagnetic) {
                        isMagnetic = false;
                        closeSerialPort2();
                        return;
                    }
                    switch (bufferData[7]) {
                        // A 0x00 byte 7 during a read closes the port, but the frame still goes
                        // through the readCardType switch below.
                        case 0x00:

                            closeSerialPort2();
                    }
                }


                String result = "";
                if (readCardType != 16) {
                    LoggerUtil.i_file("卡类型readCardType:" + readCardType);
                }
                switch (readCardType) {
                    case 2:
                        readFJ(jSoCardhex, null);
                        break;
                    case -1:
                        // The Java port is closed before readSO, so the native library opens the
                        // same port and baud rate on its own.
                        closeSerialPort2();
                        if (readCardType != 16) {
                            LoggerUtil.i_file("readSO :" + cardSoType);
                            boolean readThreadIsNull = mReadThread == null;
                            LoggerUtil.i_file("mReadThread is Null: " + readThreadIsNull);
                            readSO();
                        }

                        break;
                    case 1:
                        // Remembers the contact card and stops the search. The native read happens
                        // when the stop reply arrives.
                        cardSoType = "readJc";
                        closeCardLinster();

                        break;
                    case 5:
                        // While hexIDCardString is empty, each frame sends the next readIdCard
                        // step. A frame longer than 256 hex characters (128 bytes) is taken as the
                        // ID data: it is decoded and stored, so later frames skip this block.
                        // Trace: found frame sends REQ, its reply SEL, that reply READ, and the
                        // long reply is decoded, after which step 4 sends nothing.
                        if (TextUtils.isEmpty(hexIDCardString)) {
                            if (jSoCardhex.length() > 256) {

                                hexIDCardString = jSoCardhex;
                                String packageName = getPackageName();
                                // Path of the native picture decoder in the app's data directory,
                                // passed to decodeIdCard.
                                String decoderLibPath = "/data/data/" + packageName + "/lib/libwlt2bmp.so";
                                // Cuts off the 7-byte header and the 2-byte tail before decoding.
                                byte[] buffer = DigitalTrans.hexStringToBytes(hexIDCardString.substring(14, hexIDCardString.length() - 4));

                                // decodeIdCard fills the fixed-size byte arrays declared near
                                // readIdCard. A negative result is a failure, with the reason in
                                // pErrMsg.
                                int decodeResult = iDCardDevice.decodeIdCard(buffer, decoderLibPath, BmpFile, name, sex, nation, birth, address, IDNo, Department, EffectDate, ExpireDate, pErrMsg);
                                if (decodeResult < 0) {
                                    LoggerUtil.i("读卡错误，原因：" + new String(pErrMsg, "Unicode"));
                                    closeSerialPort();
                                    sendCardData(null, LibraryConstants.CARD_SFZ);
                                } else {
                                    CardInfo cardInfo = new CardInfo();
                                    // Text fields come back as bytes in the Unicode (UTF-16)
                                    // charset. trim removes the padding, including NUL characters.
                                    result = new String(IDNo, "Unicode");

                                    cardInfo.setCardNo(result.trim());
                                    cardInfo.setAddress(new String(address, "Unicode").trim());
                                    cardInfo.setCardName(new String(name, "Unicode").trim());
                                    cardInfo.setIdCardNo(new String(IDNo, "Unicode").trim());
                                    cardInfo.setSex(new String(sex, "Unicode").trim());
                                    cardInfo.setNation(new String(nation, "Unicode").trim());
                                    cardInfo.setCardTypeZH("身份证");

                                    BitmapFactory.decodeByteArray(BmpFile, 0, BmpFile.length);

                                    // The close-field command goes out before the broadcast. Its
                                    // reply later closes the port through the isMagnetic check.
                                    closeMagnetic();
                                    sendCardData(cardInfo, LibraryConstants.CARD_SFZ);

                                }

                            }
                            readIdCard();
                        }
                        break;
                    case 3://磁条卡
                        // The payload starts at byte 7, so the type byte itself is the first byte
                        // readCt receives.
                        result = jSoCardhex.substring(14, jSoCardhex.length() - 4).trim();
                        LoggerUtil.e_file("磁条卡hexString：" + result);
                        byte bs[] = DigitalTrans.hexStringToBytes(result);
                        CardInfo magneticInfo = CardAnalyUtil.readCt(bs, m1Tag);
                        closeSerialPort2();
                        sendCardData(magneticInfo, LibraryConstants.CARD_CT);
                        break;
                    case 4://一/二维/条形码
                        // Payload byte 0 is the type byte, byte 1 the text length, and the text
                        // follows. For payload 04 03 41 42 43 the card number is ABC. A negative
                        // length byte throws, and onDataReceived turns that into a failure
                        // broadcast.
                        result = jSoCardhex.substring(14, jSoCardhex.length() - 4).trim();
                        byte bsmsgc[] = DigitalTrans.hexStringToBytes(result);
                        CardInfo msgtInfo = new CardInfo();
                        byte cardNoByte[] = new byte[bsmsgc[1]];
                        System.arraycopy(bsmsgc, 2, cardNoByte, 0, bsmsgc[1]);
                        // new String uses the platform default charset.
                        String cardNoStr = new String(cardNoByte);
                        msgtInfo.setCardNo(cardNoStr);
                        closeSerialPort2();
                        sendCardData(msgtInfo, LibraryConstants.CARD_TXM);
                        break;
                    case 6://加密磁条卡
                        String hex = jSoCardhex.substring(14, jSoCardhex.length() - 4);
                        byte bytes[] = StringUtil.hexStringToBytes(hex);
                        CardInfo cardInfo2 = null;
                        String funcNamePer = "JMCT ";
                        // readCardData splits the payload into fields, and element 1 is used as
                        // the card number. An empty number is broadcast as a failure.
                        String[] retStr = StringUtil.readCardData(bytes);
                        cardNoStr = retStr[1];
                        if (TextUtils.isEmpty(cardNoStr)) {
                            LoggerUtil.e_file("CardService " + funcNamePer + "CardNo is null");
                            sendCardData(cardInfo2, LibraryConstants.CARD_CT);
                            return;
                        }

                        cardInfo2 = new CardInfo(cardNoStr, LibraryConstants.CARD_CT);
                        sendCardData(cardInfo2, LibraryConstants.CARD_CT);
                        closeSerialPort();
                        break;

                }
            } else {
                // A non-zero status closes the port and sends a failure typed by the card being
                // read, or contactless when no type is known.
                LoggerUtil.e_file("jSoCardhex--error :" + jSoCardhex);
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
     * 读非接卡
     *
     * @param jSoCardhex
     * @param cardInfo
     */
    private void readFJ(String jSoCardhex, CardInfo cardInfo) {

        // Runs one contactless step per frame, starting with the card-found frame. Default path:
        // found sends sector authentication (readCount -1); its reply is saved and a block read
        // sent (0); the block reply is parsed, the field closed and the result broadcast (back to
        // -2). With isUID, the found frame sends the UID query (-10), and its reply is parsed and
        // the field closed.
        switch (readCount) {
            case -2:
                if (isUID) {
                    //读取uid
                    getCardUID();
                    readCount = -10;
                } else {
                    //验证扇区密码
                    LoggerUtil.i(fj_addr);
                    LoggerUtil.i(fj_pwd);
                    readCardUUID(fj_addr, fj_pwd);
                    readCount++;
                }
                break;
            case -11:

                if (cardUidReadCount < 3) {

                    switch (cardUidReadCount) {
                        case 0:
                            uidHexString1 = jSoCardhex;
                            break;
                        case 1:
                            uidHexString2 = jSoCardhex;
                            break;
                        case 2:
                            uidHexString3 = jSoCardhex;
                            break;
                    }
                    cardUidReadCount++;
                    LoggerUtil.e_file("直接读取卡uid的读取次数 :" + cardUidReadCount);
                    getCardUID();

                } else {
                    boolean isSame = true;
                    isSame = (uidHexString1.equals(uidHexString2) && uidHexString2.equals(uidHexString3));
                    LoggerUtil.i_file("三次读取结果isSame: " + isSame);
                    if (!isSame) {
                        LoggerUtil.i_file("uidHexString1: " + uidHexString1);
                        LoggerUtil.i_file("uidHexString2: " + uidHexString2);
                        LoggerUtil.i_file("uidHexString3: " + uidHexString3);
                    }
                    CardInfo cardUIDInfo = new CardInfo();
                    cardUIDInfo.setCardNo(jSoCardhex.substring(14, jSoCardhex.length() - 4).trim());
                    closeMagnetic();
                    sendCardData(cardUIDInfo, LibraryConstants.CARD_FJ);
                }
                break;
            case -10:
                //读UID结果
                String payloadHex = jSoCardhex.substring(14, jSoCardhex.length() - 4);

                // The UID payload goes to CardAnalyUtil.cqetReadCard, and the step resets to -2
                // before the field is closed.
                CardAnalyUtil.cqetReadCard(payloadHex);
                readCount = -2;
                closeMagnetic();
                break;
            case -1:
                //保存uid并读块
                readCount++;
                // This frame is the reply to authentication, and its payload is kept for
                // analysisFj.
                uidHexStr = jSoCardhex.substring(14, jSoCardhex.length() - 4);
                readCard(fj_addr);
                break;
            case 0:
                //读CardInfo
                payloadHex = jSoCardhex.substring(14, jSoCardhex.length() - 4);
                // analysisFj combines the saved authentication payload with the block payload.
                cardInfo = CardAnalyUtil.analysisFj(uidHexStr, payloadHex.trim(), m1Tag);
                readCount = -2;
                closeMagnetic();
                sendCardData(cardInfo, LibraryConstants.CARD_FJ);
                break;
        }
    }


    /**
     * 发送模块检测结果广播
     *
     * @param cardCheckResult
     */
    public void sendCardCheckResult(CardCheckResult cardCheckResult) {
        // Removes both check timeouts and stores the module and firmware text through
        // BelvolixDaoUtil, with whatever values the result holds. Then it broadcasts the JSON on
        // RECEIVER_ACTION_CHECK.
        mHandler.removeMessages(MSG_CHECK_PASM_TIME_OUT);
        mHandler.removeMessages(MSG_CHECK_MODULE_TIME_OUT);
        BelvolixDaoUtil.getInstance().saveModuleAndHexInfo(cardCheckResult.getModuleInfo(), cardCheckResult.getHexInfo());
        String result = FastJsonUtil.toJson(cardCheckResult);
        Intent intent = new Intent();
        intent.putExtra(LibraryConstants.RECEIVER_EXTRA_KEY, result);
        intent.setAction(LibraryConstants.RECEIVER_ACTION_CHECK);
        sendBroadcast(intent);
    }

    private int readSoCount = 0;

    /**
     * 发送读卡结果广播
     *
     * @param cardInfo
     */
    public void sendCardData(CardInfo cardInfo, String cardType) {
        // Removes the search timeout and resets the counters, then picks the result code. Null
        // info or an empty card number is a failure, and so is the card number Random code. Any
        // other number is a success and is saved through BelvolixDaoUtil. The JSON goes out on
        // RECEIVER_ACTION.
        mHandler.removeMessages(MSG_CLOSE_MAGNETIC_TIME_OUT);
        readSoCount = 0;
        findCardCount = 0;
        if (cardInfo != null) {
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
                //卡号为空，判定为异常
                cardInfo.setCardType(cardType);
                cardInfo.setResultCode(LibraryConstants.CARD_READ_FAIL);
            }

        } else {
            cardInfo = new CardInfo();
            cardInfo.setCardType(cardType);
            cardInfo.setResultCode(LibraryConstants.CARD_READ_FAIL);
        }
        String result = FastJsonUtil.toJson(cardInfo);
        LoggerUtil.i_file("sendBroadcast:" + result);
        Intent intent = new Intent();
        intent.putExtra(LibraryConstants.RECEIVER_EXTRA_KEY, result);
        intent.setAction(LibraryConstants.RECEIVER_ACTION);
        sendBroadcast(intent);
    }

    /**
     * 发送指令到串口
     */
    private class SendingThread extends Thread {
        // Taken when the thread is created, right after the caller set mBuffer, so a later command
        // cannot replace the bytes this thread writes.
        private final byte[] buffer = mBuffer;

        @Override
        public void run() {
            synchronized (sDecodeLock) {
                try {
                    if (mOutputStream == null)
                        return;
                    mOutputStream.write(buffer);
                    try {
                        // wait releases sDecodeLock for these 50 ms, so another SendingThread can
                        // write meanwhile. An interrupt from startCardLinster ends the wait early.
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
     * 关闭串口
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
     * 关闭串口
     */
    private void closeSerialPort2() {

        if (mReadThread != null) {
            mReadThread.interrupt();
        }
        SerialPortUtil.getInstance().closeSerialPort();
        mSerialPort = null;
        mReadThread = null;
        LoggerUtil.i_file("关闭串口2 :closeSerialPort()");
    }

    /**
     * Sends sector authentication: the fixed 60, then addr / 4 as two lowercase hex digits, then
     * the first 12 characters of pwd. With the defaults, 60 / 4 = 15 gives 0f, followed by twelve
     * F characters. A non-numeric addr throws NumberFormatException.
     */
    public void readCardUUID(String addr, String pwd) {

        int blockIndex = Integer.parseInt(addr) / 4;

        String blockIndexHex = String.format("%02x", blockIndex);
        String cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_M1_AUTH + "60" + blockIndexHex + pwd.substring(0, 12));
        LoggerUtil.i_file("readCardUUID :" + cmd);
        mBuffer = ByteUtil.hexStr2bytes(cmd);
        startCardLinster();

    }

    /**
     * Reads the block at addr itself, written in hex: 60 gives 3c. Values above 255 give more than
     * two digits.
     */
    public void readCard(String addr) {
        String addrHex = String.format("%02x", Integer.parseInt(addr));
        String cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_M1_Read + addrHex);
        LoggerUtil.i_file("readCard :" + cmd);
        mBuffer = ByteUtil.hexStr2bytes(cmd);
        startCardLinster();
    }

    /**
     * Sends the stop-search command. In onStartCommand it is followed by a 1500 ms pause before a
     * check opens the port.
     */
    private void closeCardLinster() {
        String cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_CLOSE_CARD);
        LoggerUtil.i_file("关闭寻卡指令：" + cmd);
        mBuffer = ByteUtil.hexStr2bytes(cmd);
        startCardLinster();
    }

    /**
     * The reply is handled by readFJ at step -10.
     */
    public void getCardUID() {
        String cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_M1_GetUID);
        LoggerUtil.i_file("获取非接卡的UID：" + cmd);
        mBuffer = ByteUtil.hexStr2bytes(cmd);
        startCardLinster();
    }


    private class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            // The loop checks mReadThread after each read. Once closing clears the field, or a
            // reopen replaces it, it exits after the current read returns or throws. A null stream
            // or an IOException also ends it.
            while (mReadThread == this) {
                try {
                    // A fresh 5130-byte buffer for each read. onDataReceived copies it down to the
                    // bytes actually read.
                    byte[] buffer = new byte[5130];
                    if (mInputStream != null) {
                        int size = mInputStream.read(buffer);
                        if (size > 0) {
                            onDataReceived(buffer, size);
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

    private class InnerHandler extends Handler {
        /**
         * Holds the service through a WeakReference, so queued delayed messages do not keep it
         * reachable.
         */
        private final WeakReference<HiSoCardServer> serviceRef;

        public InnerHandler(HiSoCardServer service) {
            serviceRef = new WeakReference<HiSoCardServer>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            HiSoCardServer service = serviceRef.get();
            if (service != null) {
                switch (msg.what) {
                    default:
                        break;
                }
            }
        }

    }

    //------------------------readSO----------------------------------------

    private void readSO() {
        // Reads a contact card through CardNativeUtil, but only after one was found (cardSoType
        // readJc). m1Tag picks the read. In every branch a null return is a failure, and a
        // CardInfo without a card number is also reported as a failure by sendCardData.
        if (cardSoType.equals("readJc")) {
            // Uses the same port and baud rate SerialPortUtil used, after the Java side has closed
            // its port.
            CardNativeUtil.getInstance().openSerial(SerialPortUtil.port, SerialPortUtil.baudrate);
            LoggerUtil.i("m1Tag: " + m1Tag);
            if ("SMYK".equals(m1Tag)) {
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
            } else if ("DGYH".equals(m1Tag)) {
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
            } else if ("BANK".equals(m1Tag)) {
                CardNativeReturnData cardNativeReturnData = CardNativeUtil.getInstance().readBank();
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
                // The generic chip read gets isPsam. It copies the ID number, the sex derived from
                // it, ssckey into backup01, the name and the district code when each is present.
                CardNativeReturnData cardNativeReturnData = CardNativeUtil.getInstance().readChipCard(isPsam);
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

    //------------------------readSO----------------------------------------

    //-------------------------身份证------------------------------
    private int readIdCardCount = 1;
    private IdCardReader iDCardDevice;

    /**
     * Output buffers sized for decodeIdCard and reused for every ID card.
     */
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
    /**
     * Receives the picture data from decodeIdCard.
     */
    private byte[] BmpFile = new byte[38862];
    /**
     * Raw hex of the ID data frame once it has been decoded. While it is non-empty, the ID steps
     * in onDataDeal are skipped.
     */
    private String hexIDCardString;

    private void readIdCard() {
        // Sends the command for the current step and then always advances the counter, so each
        // call moves one step even when nothing is sent.
        LoggerUtil.i("readIdCardCount:" + readIdCardCount);
        String cmd = "";
        switch (readIdCardCount) {
            case 1:

                cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_REQ);
                LoggerUtil.i_file("身份证读取 01：" + cmd);
                mBuffer = ByteUtil.hexStr2bytes(cmd);
                startCardLinster();
                break;
            case 2:
                cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_SEL);
                LoggerUtil.i_file("身份证读取 02：" + cmd);
                mBuffer = ByteUtil.hexStr2bytes(cmd);
                startCardLinster();
                break;
            case 3:
                cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_READ);
                LoggerUtil.i_file("身份证读取 03：" + cmd);
                mBuffer = ByteUtil.hexStr2bytes(cmd);
                startCardLinster();
                break;
        }
        readIdCardCount++;
    }
    //-------------------------身份证------------------------------

    @Override
    public void onDestroy() {
        // Closes the port and stops the reader loop when the service ends, including after
        // stopSelf in a module check.
        super.onDestroy();
        LoggerUtil.i_file("HiSoCardServer" + "--onDestroy");
        closeSerialPort();
    }

    public static void main(String[] args) {
        // Standalone run of StringUtil.readCardData on a sample frame. Spaces are removed, the
        // 7-byte header and 2-byte tail are cut at the same offsets onDataDeal uses, and the
        // fields are printed joined by ||. A null result prints an empty line.
        String data = "FA FB FC FD DC 00 00 03 01 4C 42 36 32 32 39 31 38 30 31 31 31 32 39 35 36 35 37 5E 4C 49 41 4E 47 2F 4A 49 45 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 5E 32 35 30 36 32 30 31 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 32 33 39 30 30 30 30 30 30 02 25 36 32 32 39 31 38 30 31 31 31 32 39 35 36 35 37 3D 32 35 30 36 32 30 31 30 30 30 30 30 32 33 39 30 30 30 30 30 03 60 39 39 36 32 32 39 31 38 30 31 31 31 32 39 35 36 35 37 3D 31 35 36 31 35 36 30 30 30 30 30 30 30 30 30 30 30 30 31 30 30 33 30 30 30 30 30 30 35 33 30 30 30 30 30 32 35 30 36 35 3D 30 30 30 30 30 30 30 30 3D 3D 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 3D 39 33 30 34 37 37 39 39 39 31 9B BB ";
        data = data.replace(" ", "");
        String retStr[] = StringUtil.readCardData(DigitalTrans.hexStringToBytes(data.substring(14, data.length() - 4).trim()));

        StringBuffer sb = new StringBuffer();
        if (retStr != null) {
            for (int i = 0; i < retStr.length; i++) {
                sb.append(retStr[i]);
                if (i != retStr.length - 1) {
                    sb.append("||");
                }
            }
        }

        System.out.println(sb.toString());
    }

}
