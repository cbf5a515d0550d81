/*
 * Runs an Android started service that drives a serial-port card reader. It handles four intent
 * actions: open reading, close, module check and PSAM check. Commands are queued by setting
 * mBuffer and starting a SendingThread. Replies arrive on ReadThread and are collected in byteList
 * until a complete frame is seen. Each frame then goes to onDataDeal for card reading, or to
 * onDataDeal_checkModule when isCheckModule is set. That step may send the next command. Otherwise
 * it closes the port and broadcasts a JSON result. InnerHandler messages -100, -98 and -96 act as
 * timeouts that close the port when no final reply comes.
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

import com.idcard.device.IdCardReader;
import com.lanvitec.convert.Rgb24Converter;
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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HiCardServer extends Service {

    public static final String HI_SO_CARD_SERVER_CHECK_MODULE = "com.belvolix.jso.cardServer.checkModule";
    public static final String HI_SO_CARD_SERVER_PASM = "com.belvolix.jso.cardServer.PASM";
    /**
     * -1 selects the plain module check (query, then version). 1 or 2 selects a cold reset of that
     * PSAM slot. It is set from the PASM intent and put back to -1 once a PSAM result is sent.
     */
    private int check_PASM = -1;
    //打开读卡
    public static final String HI_SO_CARD_SERVER_OPEN = "com.belvolix.jso.cardServer.open";
    //关闭读卡
    public static final String HI_SO_CARD_SERVER_CLOSE = "com.belvolix.jso.cardServer.close";
    //动态的读卡type参数
    public static final String INTENT_EXTRA_CARDTYPE = "CARD_TYPE";
    //是否读取uid
    public static final String INTENT_EXTRA_UID = "isUid";
    //是否开启PSAM
    public static final String INTENT_EXTRA_PSAM = "isPsam";
    //PSAM检测卡座类型
    public static final String INTENT_EXTRA_CHECK_PSAN = "PASM_TYPE";
    //动态的读卡addr 参数
    public static final String INTENT_EXTRA_ADDR = "addr";
    //动态的读卡pwd 参数
    public static final String INTENT_EXTRA_PWD = "pwd";
    //动态的读卡 M1Tag 参数
    public static final String INTENT_EXTRA_M1TAG = "m1Tag";
    /**
     * Decimal block number as a string, parsed with Integer.parseInt in readCardUUID and readCard.
     * A non-numeric value throws NumberFormatException there.
     */
    private String fj_addr = "60";
    /**
     * Hex key string. Only its first 12 characters are sent, so a value shorter than 12 characters
     * throws in readCardUUID.
     */
    private String fj_pwd = "FFFFFFFFFFFFFF";
    /**
     * Passed through to CardAnalyUtil when parsing magnetic and non-contact card data. It becomes
     * null when the open intent lacks the extra.
     */
    private String m1Tag = "";
    //是否需要检测模块
    private boolean isCheckModule;
    //启动读卡Type
    private String startCardType = "ABCDE";
    /*
    so 读卡类型
     */
    private String cardSoType = "";

    /**
     * Null means the port is closed. openSerialPort only opens when this is null, and
     * startCardLinster sends nothing while it is null.
     */
    protected SerialPort mSerialPort;
    protected OutputStream mOutputStream;
    private InputStream mInputStream;
    private ReadThread mReadThread;

    /**
     * Monitor held by SendingThread around each write and its 50 ms wait.
     */
    private final Object sDecodeLock = new Object();
    /**
     * Bytes of the next command. Every command builder sets this just before startCardLinster,
     * because the new SendingThread copies the reference when it is constructed.
     */
    private byte[] mBuffer;
    private SendingThread mSendingThread;
    private StringBuffer mCardNo = new StringBuffer();

    /**
     * Step of the non-contact state machine in readFJ: -2 start, -1 after auth, 0 after block
     * read, -11 in UID mode. It is static, so it is shared across service instances.
     */
    private static int readCount = -2;
    private String uidHexStr = "";
    /**
     * Set from the status byte of the find-card reply. Values: 0 while searching, -1 native path,
     * 1 contact, 2 non-contact, 3 magnetic, 4 barcode, 5 ID card, 0x10 for status 22. Close and
     * check requests only send the close-card command when it is 0x10.
     */
    public static int readCardType = 0;//读卡类型  默认为 0
    /**
     * Once true, later frames skip the status-byte switch and go straight to the current
     * readCardType handler, so multi-step reads keep their type. openSerialPort resets it.
     */
    private boolean isFJ = false;
    private boolean isPsam=false;
    private boolean isUID = false;
    public static String mModuleInfo;
    public static String mHexInfo;
    private int findCardCount = 0;
    private String uidHexString1;
    private String uidHexString2;
    private String uidHexString3;
    private int cardUidReadCount = 0;
    /**
     * Delivers the timeout messages -100, -98 and -96 on the thread that created the service.
     */
    private final InnerHandler mHandler = new InnerHandler(this);
    /**
     * Raw chunks from the read thread, concatenated when a chunk passes CardCommandUtil.isEnd.
     * Access is guarded by this service's monitor.
     */
    private ArrayList<byte[]> byteList = new ArrayList<>();
    /**
     * Frames begin with this hex prefix. onDataDeal splits the reply hex on it and puts it back
     * before each frame.
     */
    private String frameHeader = "fafbfcfd";
    private int readSoCount = 0;
    private byte[] name = new byte[32];
    private byte[] sex = new byte[6];
    private byte[] birth = new byte[18];
    private byte[] nation = new byte[12];
    private byte[] address = new byte[72];
    private byte[]  Department =new byte[32] ;
    private byte[]  IDNo = new byte[38];
    private byte[]  EffectDate =new byte[18] ;
    private byte[]  ExpireDate =new byte[18] ;
    private byte[]  pErrMsg =new byte[20] ;
    /**
     * Output buffer for the portrait image, filled by iDCardDevice.read and turned into a 102 by
     * 126 bitmap on older SDKs.
     */
    private byte[]  BmpFile =new byte[38556] ;
    /**
     * Created in onCreate and used only to decode the ID card payload. The text fields above are
     * its output buffers.
     */
    private IdCardReader iDCardDevice;
    /**
     * Which ID card command readIdCard sends next: 1, 2 or 3. It is reset to 1 when an ID card is
     * found.
     */
    private int readIdCardCount = 1;
    /**
     * Holds the first reply longer than 256 hex characters. Once set, later ID card frames are
     * ignored until a new ID card is found.
     */
    private String hexIDCardString;

    @Override
    public void onCreate() {
        super.onCreate();
        iDCardDevice = new IdCardReader();//身份证读卡
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and is driven only through startService
        // intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents with no action are ignored. Each branch ends by opening the port, except CLOSE.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(HI_SO_CARD_SERVER_OPEN)) {//打开读卡
                try {
                    //动态切换设置读卡Type
                    startCardType = intent.hasExtra(INTENT_EXTRA_CARDTYPE) ? intent.getStringExtra(INTENT_EXTRA_CARDTYPE) : startCardType;
                    //优化Ic卡进去之后只能读卡不能切换其他类型的卡-addr
                    fj_addr = intent.hasExtra(INTENT_EXTRA_ADDR) ? intent.getStringExtra(INTENT_EXTRA_ADDR) : fj_addr;
                    //优化Ic卡进去之后只能读卡不能切换其他类型的卡-pwd
                    fj_pwd = intent.hasExtra(INTENT_EXTRA_PWD) ? intent.getStringExtra(INTENT_EXTRA_PWD) : fj_pwd;
                    //是否读取卡uid
                    isUID = intent.getBooleanExtra(INTENT_EXTRA_UID, false);
                    // getStringExtra returns null when the extra is absent, so m1Tag is cleared on
                    // every open that omits it.
                    m1Tag = intent.getStringExtra(INTENT_EXTRA_M1TAG);
                    //是否读取psam卡 用于so使用
                    isPsam= intent.getBooleanExtra(INTENT_EXTRA_PSAM, false);

                    // Open always starts in card-reading mode, even if a check was pending.
                    isCheckModule = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Called even when reading the extras threw, so a failed extra still starts a read
                // with the previous settings.
                openSerialPort();
            } else if (intent.getAction().equals(HI_SO_CARD_SERVER_CLOSE)) {//关闭读卡

                LoggerUtil.i_file("HI_SO_CARD_SERVER_CLOSE :" + readCardType);
                // Only the 0x10 state gets a close-card command and a cancelled -100 timeout. In
                // other states CLOSE only logs.
                if (readCardType == 0x10) {
                    closeCardLinster();
                    mHandler.removeMessages(-100);
                }
            } else if (intent.getAction().equals(HI_SO_CARD_SERVER_CHECK_MODULE)) {//检测模块
                // In state 0x10 this is false at first and set true only after the close command
                // and sleep below.
                isCheckModule = readCardType != 0x10;
                // Module check timeout: after 15 s InnerHandler closes the port.
                // sendCardCheckResult cancels it.
                mHandler.sendEmptyMessageDelayed(-98, 15000);
                //关闭SO读卡
                if (readCardType == 0x10) {
                    closeCardLinster();
                    try {
                        // Blocks the thread running onStartCommand for 1.5 s, giving the
                        // close-card command time to go out before the check command replaces
                        // mBuffer.
                        Thread.sleep(1500);
                        isCheckModule = true;
                        openSerialPort();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }else{
                    openSerialPort();
                }

            } else if (intent.getAction().equals(HI_SO_CARD_SERVER_PASM)) {//检测PASM
                if (readCardType == 0x10) {
                    closeCardLinster();
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                isCheckModule = true;
                // An intent without the extra gives -1, which makes the check below run the plain
                // module query instead of a PSAM reset.
                check_PASM = intent.getIntExtra(INTENT_EXTRA_CHECK_PSAN, -1);
                // PSAM check timeout: after 3 s InnerHandler closes the port and stops the
                // service.
                mHandler.sendEmptyMessageDelayed(-96, 3000);
                openSerialPort();
            }
        }
        // Returns the default start mode from Service.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 打开串口
     */
    private void openSerialPort() {
        // Opens the port and starts a new ReadThread only when none is open. A repeated open
        // reuses the port and only resends the command.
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
                // On an open failure in read mode a non-contact failure is broadcast. In check
                // mode nothing is sent and the check timeout handles it.
                if (!isCheckModule) {
                    sendCardData(null, LibraryConstants.CARD_FJ);
                }
                return;
            }
            LoggerUtil.i_file("打开串口 :" + mSerialPort);
        }
        // Same monitor as onDataReceived, so partial chunks from an earlier exchange are not mixed
        // with the new reply.
        synchronized (this) {
            byteList.clear();
        }
        // Check mode sends a module query, or a PSAM cold reset when check_PASM is 1 or 2. Read
        // mode sends the find-card command built from startCardType.
        if (isCheckModule) {
            //模块检测
            if (check_PASM != -1) {
                // Passes check_PASM straight through, so a value of 3 from the intent sends the
                // CMD_APP command.
                sendQueryModuleData(check_PASM);
            } else {
                // Position 4 is the query command. Its reply is handled by the check_PASM == -1
                // path in onDataDeal_checkModule.
                sendQueryModuleData(4);
            }
        } else {
            //寻卡
            sendCardStartCommand(startCardType);
        }

    }

    /**
     * Maps a position to a command: -1 beep, 1 and 2 cold reset with a slot suffix, 3 CMD_APP, 4
     * CMD_QUERY_CARD. Any other value leaves cmd empty.
     */
    private void sendQueryModuleData(int position) {//模块检测
        String cmd = "";
        switch (position){
            case -1:
                cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_BEEP);
                break;
            case 1:
                cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_ColdReset + "0D");
                break;
            case 2:
                cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_ColdReset + "0E");
                break;
            case 3:
                cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_APP);
                break;
            case 4:
                cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_QUERY_CARD);
                break;
        }
        LoggerUtil.i_file("读取固件hex信息：" + cmd);
        // Converted from the framed hex string produced by CardCommandUtil.getCmd, then written by
        // a fresh SendingThread.
        mBuffer = ByteUtil.hexStr2bytes(cmd);
        startCardLinster();//读线程发送队列
    }

    /**
     * Builds a type mask from the letters: A adds 2, B 4, C 8, D 16 and E 32. Case is ignored and
     * other characters are skipped. Example: "ABCDE" gives 62, "AC" gives 10, and a repeated
     * letter is added again, so "AA" gives 4 like "B". An empty string gives 0.
     */
    private void sendCardStartCommand(String cardType) {
        char[] cardTypeLetters = cardType.toUpperCase().toCharArray();
        int cardTypeBits = 0;
        for (int i = 0; i < cardTypeLetters.length; i++) {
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
            }
        }
        // The number is formatted as two decimal digits and parsed back before hex conversion. For
        // 62 that is "62" and then 62, and for 2 it is "02" and then 2.
        String cardTypeHex = DigitalTrans.algorismToHEXString(Integer.parseInt(String.format("%02d", cardTypeBits)));
        String cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_START_CARD + cardTypeHex);
        LoggerUtil.i_file("寻卡指令 :" + cmd);
        mBuffer = ByteUtil.hexStr2bytes(cmd);
        // readCardType goes back to 0 before the reply, so the status byte of the find-card answer
        // picks the new type.
        readCardType = 0;
        mHandler.removeMessages(-100);
        // Restarts the 5 s no-reply timeout. sendCardData cancels it, and status 22 restarts it.
        mHandler.sendEmptyMessageDelayed(-100, 5000);
        startCardLinster();//读线程发送队列
    }

    /**
     * Interrupts any current SendingThread, which cuts short its 50 ms wait, then starts a new one
     * with the current mBuffer. Nothing is sent while the port is closed.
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

    /**
     * Copies only the bytes actually read and appends them. A frame is handled only when the
     * newest chunk passes CardCommandUtil.isEnd, so replies split across reads are joined first.
     */
    private synchronized void onDataReceived(final byte[] data, final int size) {
        byte[] receiverData = new byte[size];
        System.arraycopy(data, 0, receiverData, 0, size);
        byteList.add(receiverData);
        // The joined bytes go to the check or read handler depending on isCheckModule at the time
        // the last chunk arrives.
        if (CardCommandUtil.isEnd(receiverData)) {
            try {
                if (isCheckModule) {//检测模块
                    onDataDeal_checkModule(byteList);
                } else {//读卡
                    onDataDeal(byteList);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LoggerUtil.e_file("Exception :"+e.toString());
                // Any exception during parsing, such as a short frame or a bad substring, closes
                // the port and reports a non-contact failure.
                closeSerialPort();
                sendCardData(null, LibraryConstants.CARD_FJ);
            }
            // Cleared after every complete reply, including failed ones, so the next reply starts
            // fresh.
            byteList.clear();
        }
    }
    /*
    模块检测
    * */
    private void onDataDeal_checkModule(ArrayList<byte[]> byteList) {
        // Frame layout as used here: byte 4 is compared as a length or kind, byte 6 is the result
        // status (0 means success), and the payload starts at byte 7. In hex that is character 14,
        // with the last 4 characters dropped.
        if (byteList != null) {
            byte[] data = DigitalTrans.copyByte(byteList);
            String hexStr = DigitalTrans.bytesToHexString(data);
            // Only proceeds when the lowercase hex starts with the frame header. Other replies are
            // dropped without any result.
            Pattern p = Pattern.compile("^fafbfcfd+(.*?)+");
            Matcher m = p.matcher(hexStr.toLowerCase());
            if (m.find()) {
                LoggerUtil.i_file("HiBase--hexStr: " + hexStr);
                CardCheckResult cardCheckResult = new CardCheckResult();
                // Module check is two steps: the query reply (byte 4 below 60) stores the module
                // list and sends command 3. The version reply (byte 4 at least 60) finishes the
                // check.
                if (check_PASM == -1) {
                    //获取固件版本
                    if (data[6] == 0x00) {//指令执行成功
                        CardCheckResult cardCheckResult1 = new CardCheckResult();
                        if (data[4] >= 60) {
                            // Turns the payload hex, without the 7-byte head and 2-byte tail, into
                            // text through DigitalTrans.hexStringToString. The result is kept in
                            // the static mHexInfo.
                            String hexInfo = DigitalTrans.hexStringToString(hexStr.substring(14, hexStr.length() - 4),2);
                            LoggerUtil.i_file("固件版本信息：:" + hexInfo);
                            mHexInfo=hexInfo;
                            mHandler.removeMessages(-98);
                            closeSerialPort();
                            cardCheckResult1.setCheckType(1);
                            cardCheckResult1.setHexInfo(hexInfo);
                            cardCheckResult1.setModuleInfo(mModuleInfo);
                            cardCheckResult1.setResultCode(LibraryConstants.CARD_READ_SUCCESS);
                            sendCardCheckResult(cardCheckResult1);
                            stopSelf();
                        } else {
                            //获取模块信息
                            String moduleBits = DigitalTrans.bytes2BinaryStr(data[7]);
                            // Module flags come from the first payload byte as a binary string.
                            // The result stays in static mModuleInfo and is added to the version
                            // result.
                            LoggerUtil.i_file("模块检测:" + checkModule(moduleBits));
                            mModuleInfo=checkModule(moduleBits);
                            //获取固件版本信息
                            sendQueryModuleData(3);
                        }

                    } else {//指令执行失败
                        closeSerialPort();
                        cardCheckResult.setCheckType(1);
                        cardCheckResult.setResultCode(LibraryConstants.CARD_READ_FAIL);
                        sendCardCheckResult(cardCheckResult);
                        stopSelf();
                    }
                } else {
                    // PSAM check result. Slot 1 gives check type 3 and slot 2 gives 4. Other
                    // check_PASM values leave the label empty and the type unset.
                    CardCheckResult cardCheckResult1 = new CardCheckResult();
                    //检测完成 结果返回
                    String temp = "";
                    if (data[6] == 0x00) {
                        //指令执行成功
                        switch (check_PASM) {
                            case 1:
                                temp = "卡座: 1 检测PSAM卡: ";
                                cardCheckResult1.setCheckType(3);
                                break;
                            case 2:
                                temp = "卡座: 2 检测PSAM卡: ";
                                cardCheckResult1.setCheckType(4);
                                break;
                        }
                        // A first payload byte of 0x3B counts as a present PSAM card, and its
                        // payload hex is returned. Anything else reports "NULL" with a failure
                        // code.
                        if (data[7] == 0x3B) {
                            cardCheckResult1.setpSam1(temp+hexStr.substring(14,hexStr.length()-4));
                            cardCheckResult1.setResultCode(LibraryConstants.CARD_READ_SUCCESS);
                        } else {
                            cardCheckResult1.setpSam1(temp+"NULL");
                            cardCheckResult1.setResultCode(LibraryConstants.CARD_READ_FAIL);
                        }
                        sendCardCheckResult(cardCheckResult1);
                    } else {
                        //指令执行失败
                        switch (check_PASM) {
                            case 1:
                                temp = "卡座: 1 检测PSAM卡: ";
                                cardCheckResult1.setCheckType(3);
                                break;
                            case 2:
                                temp = "卡座: 2 检测PSAM卡: ";
                                cardCheckResult1.setCheckType(4);
                                break;
                        }
                        cardCheckResult1.setpSam1(temp+"NULL");
                        cardCheckResult1.setResultCode(LibraryConstants.CARD_READ_FAIL);
                        sendCardCheckResult(cardCheckResult1);
                    }
                    // The PSAM path closes the port but does not stop the service, unlike the
                    // version path above.
                    mHandler.removeMessages(-96);
                    closeSerialPort();
                    check_PASM = -1;
                }
            }
        }
    }
    /**
     * 根据模块状态位的二进制字符串判断支持的读卡类型
     */
    private String checkModule(String moduleRes) {
        LoggerUtil.i("moduleRes:" + moduleRes);
        // Drops the first and last characters, then reads the first three left: index 0 adds D2,
        // index 1 adds E, index 2 adds D1, and A,B,C are always appended. Example: "01100000"
        // becomes "110000" and gives "D2,E,A,B,C". Input shorter than two characters throws. Input
        // of exactly two gives an empty string and a logged failure.
        String moduleStr = moduleRes.substring(1, moduleRes.length() - 1);
        StringBuilder modules = new StringBuilder();
        if (!TextUtils.isEmpty(moduleStr)) {
            char[] moduleArray = moduleStr.toCharArray();
            if (moduleArray[0] == '1') {
                modules.append("D2,");
            }
            if (moduleArray[1] == '1') {
                modules.append("E,");
            }
            if (moduleArray[2] == '1') {
                modules.append("D1,");
            }
            modules.append("A,B,C");
        } else {
            LoggerUtil.e_file("模块检测失败");
        }
        return modules.toString();
    }

    /**
     * Splits the reply hex on the frame header. Element 0 is whatever came before the first
     * header, empty when the data starts with it. Returns null if the conversion throws.
     */
    public String[] proofGroupData(byte[] data) {
        String[] hexString = null;
        try {
            String hexData = DigitalTrans.bytesToHexString(data);
            // String.split drops trailing empty strings, so a reply that is only headers gives no
            // frames.
            hexString = hexData.split(frameHeader);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hexString;
    }

    /**
     * 解析数据
     */
    private void onDataDeal(ArrayList<byte[]> byteList) throws UnsupportedEncodingException {
        // Handles each frame of a reply in order. A frame may send the next command, close the
        // port, broadcast a result, or return early and skip the remaining frames.
        if (byteList != null) {
            byte[] data = DigitalTrans.copyByte(byteList);
            String[] hexGroupData = proofGroupData(data);
            CardInfo cardInfo = null;
            // Starts at 1 to skip the text before the first header. Each frame gets the header put
            // back so its byte offsets match the layout.
            for (int i = 1; i < hexGroupData.length; i++) {
                String hexString = frameHeader + hexGroupData[i];
                data = DigitalTrans.hexStringToBytes(hexString);

                LoggerUtil.e(hexString);
                // Frames rejected by CardCommandUtil.isALegalData are skipped without any result.
                boolean isLegal = CardCommandUtil.isALegalData(data);
                LoggerUtil.i("isLegal: " + isLegal);
                if (isLegal) {
                    if (readCardType != 0x10) {
                        // Large frames, such as ID card data, are kept out of the file log. In
                        // state 0x10 frames go only to the normal log.
                        if (hexString.length() < 10000) {
                            LoggerUtil.i_file("jSoCardhex:" + hexString);
                        }
                    } else {
                        LoggerUtil.i("jSoCardhex:" + hexString);
                    }

                    // Success path. Any non-zero status goes to the failure broadcast chosen by
                    // readCardType.
                    if (data[6] == 0x00) {//指令执行成功  00
                        // A byte 4 of 4 ends reading except in the ID card flow. In native state
                        // -1 it returns silently, otherwise it closes the port and reports a
                        // non-contact failure.
                        if (data[4] == 4 && readCardType!=5) {
                            LoggerUtil.e_file("jSoCardhex--error :" + hexString);
                            //如果是SO读卡 则直接返回
                            if (readCardType == -1) {
                                return;
                            } else {
                                closeSerialPort();
                                sendCardData(null, LibraryConstants.CARD_FJ);
                                return;
                            }
                        } else {
                            // The switch below runs only for the find-card answer. After
                            // non-contact or ID card detection isFJ stays true, so later replies
                            // go straight to the type handler.
                            LoggerUtil.i("isFJ:" + isFJ);
                            LoggerUtil.i("(data[7]:" + data[7]);
                            //寻到卡后 连续读取
                            if (!isFJ) {
                                //数据帧的状态码
                                switch (data[7]) {
                                    // Status 0 selects the native path, which only does work when
                                    // cardSoType was set to "readJc" by an earlier contact
                                    // detection.
                                    case 0:
                                        readCardType = -1;
                                        break;
                                    case 1:
                                        //接触卡
                                        LoggerUtil.i_file("寻到接触卡，开始读卡");
                                        // Contact card: the handler below only marks cardSoType
                                        // and sends the close-card command. The read itself
                                        // happens in readSO once a later reply gives status 0.
                                        readCardType = 1;

                                        break;
                                    case 2:
                                        //非接卡
                                        LoggerUtil.i_file("寻到非接卡，开始读卡");
                                        // Non-contact card: readCount starts at -2, so the first
                                        // readFJ call sends either the UID or the auth command.
                                        readCardType = 2;
                                        readCount = -2;
                                        isFJ = true;
                                        break;
                                    case 3:
                                        //磁条卡
                                        if ((data[4] & 0xFF) > 5) {
                                            LoggerUtil.i_file("寻到磁条卡，开始读卡");
                                            // Magnetic and barcode types are taken only when byte
                                            // 4 is above 5. Otherwise readCardType stays as it was
                                            // and the handler for that value runs.
                                            readCardType = 3;
                                        }
                                        break;
                                    case 4:
                                        //条形码（1/2）维码
                                        if ((data[4] & 0xFF) > 5) {
                                            LoggerUtil.i_file("寻到一/二维/条形码，开始读卡");
                                            readCardType = 4;
                                        }
                                        break;
                                    case 5:
                                        //身份证
                                        LoggerUtil.i_file("寻到身份证，开始读卡");
                                        // ID card: resets the command step and the stored payload
                                        // so readIdCard begins with the first command.
                                        isFJ = true;
                                        readCardType = 5;
                                        readIdCardCount = 1;
                                        hexIDCardString = null;
                                        break;
                                    case 22:
                                        // Status 22 moves to state 0x10, whose dispatch below does
                                        // nothing, and restarts the 5 s timeout.
                                        readCardType = 0x10;
                                        mHandler.removeMessages(-100);
                                        mHandler.sendEmptyMessageDelayed(-100, 5000);
                                        break;
                                    // Unknown status ends handling of this whole reply, skipping
                                    // any later frames.
                                    default:
                                        LoggerUtil.i_file("寻卡未知异常");
                                        return;
                                }
                            }

                            if (readCardType != 0x10) {
                                LoggerUtil.i_file("卡类型readCardType:" + readCardType);
                            }
                            // Dispatch by type. Types 0 and 0x10 have no case, so those frames
                            // only wait for more replies or the timeout.
                            switch (readCardType) {
                                case -1:
                                    //SO 读卡
                                    closeSerialPort();
                                    // Always true here, as readCardType is -1 in this case. The
                                    // Java port is closed first so readSO can open the port
                                    // through the native utility.
                                    if (readCardType != 0x10) {
                                        LoggerUtil.i_file("readSO :" + cardSoType);
                                        boolean isReadThreadNull = mReadThread == null;
                                        LoggerUtil.i_file("mReadThread is Null: " + isReadThreadNull);
                                        readSO();
                                    }
                                    break;
                                case 1:
                                    //接触卡
                                    cardSoType = "readJc";
                                    // The close-card reply then comes back through this method,
                                    // with isFJ false, and its status byte selects the next state.
                                    closeCardLinster();
                                    break;
                                // Non-contact reads are multi-step. readFJ sends the next command
                                // or finishes, depending on readCount.
                                case 2:
                                    //非接卡
                                    readFJ(hexString, cardInfo);
                                    break;
                                case 3:
                                    //磁条卡
                                    String ctString = hexString.substring(14, hexString.length() - 4).trim();
                                    LoggerUtil.e_file("磁条卡hexString：" + ctString);
                                    // The payload between the frame head and tail is handed to
                                    // CardAnalyUtil.readCt along with m1Tag.
                                    cardInfo = CardAnalyUtil.readCt(DigitalTrans.hexStringToBytes(ctString), m1Tag);
                                    closeSerialPort();
                                    sendCardData(cardInfo, LibraryConstants.CARD_CT);
                                    break;
                                case 4:
                                    //条形码（1/2）维码
                                    CardInfo bcardInfo = new CardInfo();
                                    // Barcode payload: its byte 1 is the length and the code bytes
                                    // start at byte 2. Example: payload bytes 04 03 x y z gives a
                                    // 3-byte code made from x y z. A length past the end throws.
                                    String barCodehexString = hexString.substring(14, hexString.length() - 4).trim();
                                    byte[] allbyte = DigitalTrans.hexStringToBytes(barCodehexString);
                                    bcardInfo = new CardInfo();
                                    allbyte = DigitalTrans.hexStringToBytes(barCodehexString);
                                    // The length byte is masked to 0–255 so values above 127 do
                                    // not turn negative.
                                    byte[] barCodebyte = new byte[allbyte[1] & 0xFF];
                                    System.arraycopy(allbyte, 2, barCodebyte, 0, barCodebyte.length);
                                    String barcodeNo = new String(barCodebyte);
                                    bcardInfo.setCardNo(barcodeNo);
                                    closeSerialPort();
                                    sendCardData(bcardInfo, LibraryConstants.CARD_TXM);
                                    break;
                                case 5:
                                    //身份证
                                    if (TextUtils.isEmpty(hexIDCardString)) {
                                        // Replies of 256 hex characters or fewer are the command
                                        // acknowledgements. The first longer one is taken as the
                                        // ID card data.
                                        if (hexString.length() > 256) {//表示身份证
                                            hexIDCardString = hexString;
                                            String packageName = getPackageName();
                                            // Path to the decoder library in this app's private
                                            // lib directory, passed to IdCardReader.read.
                                            String decoderLibPath = "/data/data/" + packageName + "/lib/libwlt2bmp.so";
                                            byte[] payload = DigitalTrans.hexStringToBytes(hexIDCardString.substring(14, hexIDCardString.length() - 4));
                                            int ret;
                                            // Fills the field buffers and BmpFile from the
                                            // payload. A negative return is a failure, with the
                                            // message in pErrMsg.
                                            ret = iDCardDevice.read(payload, decoderLibPath, BmpFile, name, sex, nation, birth, address, IDNo, Department, EffectDate, ExpireDate, pErrMsg);
                                            // On failure the port is closed and an ID card failure
                                            // is broadcast. readIdCard below still runs but has no
                                            // command left to send.
                                            if (ret < 0) {
                                                LoggerUtil.i("读卡错误，原因：" + new String(pErrMsg, "Unicode"));
                                                closeSerialPort();
                                                sendCardData(null, LibraryConstants.CARD_SFZ);
                                            } else {
                                                CardInfo idCardInfo = new CardInfo();
                                                // The ID number fills both the card number and the
                                                // ID number. The text fields are decoded with the
                                                // Unicode charset and trimmed.
                                                idCardInfo.setCardNo(new String(IDNo, "Unicode").trim());
                                                idCardInfo.setAddress(new String(address, "Unicode").trim());
                                                idCardInfo.setCardName(new String(name, "Unicode").trim());
                                                idCardInfo.setIdCardNo(new String(IDNo, "Unicode").trim());
                                                idCardInfo.setSex(new String(sex, "Unicode").trim());
                                                idCardInfo.setNation(new String(nation, "Unicode").trim());
                                                idCardInfo.setCardTypeZH("身份证");
                                                LoggerUtil.i_file("Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);
                                                // The portrait is built and saved only on SDK 22 and
                                                // below. Newer versions return the text fields only.
                                                if (Build.VERSION.SDK_INT <= 22) {//表示安卓5.1版本
                                                    if (BmpFile != null && BmpFile.length > 0) {
                                                        int width = 102;
                                                        int height = 126;
                                                        // BmpFile is converted to ARGB ints and then to a
                                                        // 102 by 126 bitmap, which CardAnalyUtil.saveBitmap
                                                        // writes out.
                                                        int[] pixels = Rgb24Converter.toArgb(BmpFile);
                                                        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
                                                        Bitmap.createScaledBitmap(bitmap, width, height, false);
                                                        CardAnalyUtil.saveBitmap(bitmap, getApplicationContext());
                                                    }
                                                }
                                                closeSerialPort();
                                                sendCardData(idCardInfo, LibraryConstants.CARD_SFZ);
                                            }
                                        }
                                        // Sends the next ID card command for steps 1 to 3. After
                                        // the data reply the counter is already 4, so nothing is
                                        // sent.
                                        readIdCard();//执行身份证读卡
                                    }
                                    break;
                            }
                        }
                    } else {//失败
                        LoggerUtil.e_file("jSoCardhex--error :" + hexString);
                        closeSerialPort();
                        // Failure status: the port is closed and a failure is broadcast for the
                        // current type. Types 0, -1 and 0x10 are reported as non-contact.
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
        }
    }
    /**
     * SO库执行读卡
     */
    private void readSO() {
        // Does work only after contact detection set cardSoType. Otherwise no result is sent on
        // this path.
        if (cardSoType.equals("readJc")) {

            CardNativeUtil.getInstance().setLog(1);
            // The native utility opens the port with SerialPortUtil's port and baud rate, which is
            // why the Java port was closed just before.
            CardNativeUtil.getInstance().openSerial(SerialPortUtil.port, SerialPortUtil.baudrate);
            //true 读取psam卡  false 不读取
            CardNativeReturnData cardNativeReturnData = CardNativeUtil.getInstance().readChipCard(isPsam);
            LoggerUtil.i("cardNativeReturnData: " + FastJsonUtil.toJson(cardNativeReturnData));
            // A null return from readChipCard is reported as a contact failure. Otherwise only
            // non-empty fields are copied.
            if( cardNativeReturnData != null) {
                CardInfo cardInfo  = new CardInfo();
                if(!TextUtils.isEmpty(cardNativeReturnData.cardNo)){
                    cardInfo.setCardNo(cardNativeReturnData.cardNo);
                }
                if(!TextUtils.isEmpty(cardNativeReturnData.idCardNo)){
                    cardInfo.setIdCardNo(cardNativeReturnData.idCardNo.trim());
                }
                // Sex is derived from the ID number by CardAnalyUtil.checkCardSex rather than read
                // from the card.
                if(!TextUtils.isEmpty(cardNativeReturnData.idCardNo)){
                    cardInfo.setSex(CardAnalyUtil.checkCardSex(cardNativeReturnData.idCardNo));//设置性别
                }
                if(!TextUtils.isEmpty(cardNativeReturnData.ssckey)){
                    cardInfo.setBackup01(cardNativeReturnData.ssckey.trim());
                }
                if(!TextUtils.isEmpty(cardNativeReturnData.name)){
                    cardInfo.setCardName(cardNativeReturnData.name.trim());
                }
                // With no card number set, sendCardData reports this as a failure even when other
                // fields were filled.
                sendCardData(cardInfo, LibraryConstants.CARD_JC);
            } else {
                sendCardData(null, LibraryConstants.CARD_JC);
            }
        }
    }
    /*
   身份证读卡
     */
    private void readIdCard() {
        LoggerUtil.i("readIdCardCount:" + readIdCardCount);
        String cmd = "";
        // Steps 1, 2 and 3 send CMD_REQ, CMD_SEL and CMD_READ in turn, one per reply. Each reply
        // comes back through onDataDeal case 5 and calls this again.
        switch (readIdCardCount) {
            case 1:
                cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_REQ);//寻身份证01
                LoggerUtil.i_file("身份证读取 01：" + cmd);
                mBuffer = ByteUtil.hexStr2bytes(cmd);
                startCardLinster();//读线程发送队列
                break;
            case 2:
                cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_SEL);//寻身份证02
                LoggerUtil.i_file("身份证读取 02：" + cmd);
                mBuffer = ByteUtil.hexStr2bytes(cmd);
                startCardLinster();//读线程发送队列
                break;
            case 3:
                cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_READ);//寻身份证03
                LoggerUtil.i_file("身份证读取 03：" + cmd);
                mBuffer = ByteUtil.hexStr2bytes(cmd);
                startCardLinster();//读线程发送队列
                break;
            default:
                break;
        }
        // Incremented even past 3, so later calls fall into default and send nothing.
        readIdCardCount++;
    }

    private void readFJ(String hexString, CardInfo cardInfo) {
        // Without UID mode the steps are: -2 sends auth for fj_addr's sector and moves to -1. At
        // -1 the auth payload is kept in uidHexStr and the block read is sent. At 0 both payloads
        // go to CardAnalyUtil.analysisFj, then the port closes and the result is sent.
        switch (readCount) {
            case -11:
                // UID mode: the first three UID replies are stored and each one triggers another
                // UID command. The fourth reply is used only if the three stored ones match
                // exactly.
                if (cardUidReadCount < 3) {
                    switch (cardUidReadCount) {
                        case 0:
                            uidHexString1 = hexString;
                            break;
                        case 1:
                            uidHexString2 = hexString;
                            break;
                        case 2:
                            uidHexString3 = hexString;
                            break;
                    }
                    cardUidReadCount++;
                    LoggerUtil.e_file("直接读取卡uid的读取次数 :" + cardUidReadCount);
                    getCardUID();
                } else {
                    cardUidReadCount = 0;
                    // Whole frames are compared, header and trailer included. A mismatch closes
                    // the port and reports a non-contact failure.
                    boolean isSame = uidHexString1.equals(uidHexString2) && uidHexString2.equals(uidHexString3);
                    LoggerUtil.i_file("三次读取结果isSame: " + isSame);
                    if (!isSame) {
                        LoggerUtil.i_file("uidHexString1: " + uidHexString1);
                        LoggerUtil.i_file("uidHexString2: " + uidHexString2);
                        LoggerUtil.i_file("uidHexString3: " + uidHexString3);
                        closeSerialPort();
                        sendCardData(null, LibraryConstants.CARD_FJ);
                        break;
                    }
                    //直接读取uid 并直接返回 无需计算
                    hexString = hexString.substring(14, hexString.length() - 4).trim();
                    // The card number is the fourth reply's payload hex, with no further parsing.
                    cardInfo = new CardInfo();
                    cardInfo.setCardNo(hexString);
                    closeSerialPort();
                    sendCardData(cardInfo, LibraryConstants.CARD_FJ);
                }
                break;
            case -10:
                // Hands the payload to CardAnalyUtil.cqetReadCard and closes the port without
                // broadcasting a result here.
                String payloadHex = hexString.substring(14, hexString.length() - 4);
                CardAnalyUtil.cqetReadCard(payloadHex);
                readCount = -2;
                closeSerialPort();
                break;
            case -2:
                // isUID comes from the open intent and selects UID mode or the auth-and-read
                // sequence.
                if (isUID) {
                    getCardUID();
                    readCount = -11;
                } else {
                    // Moves from -2 to -1, so the auth reply is handled by the next case.
                    readCardUUID(fj_addr, fj_pwd);
                    readCount++;
                }
                break;
            case -1:
                // Moves to 0 before sending the read, so the read reply goes to the final case.
                readCount++;
                //截取数据帧中的数据部分
                hexString = hexString.substring(14, hexString.length() - 4);
                uidHexStr = hexString;
                readCard(fj_addr);
                break;
            case 0:
                //截取数据帧中的数据部分
                payloadHex = hexString.substring(14, hexString.length() - 4);
                // The auth payload and the block payload are combined by CardAnalyUtil.analysisFj.
                // readCount goes back to -2 for the next card.
                cardInfo = CardAnalyUtil.analysisFj(uidHexStr, payloadHex.trim(), m1Tag);
                readCount = -2;
                closeSerialPort();
                sendCardData(cardInfo, LibraryConstants.CARD_FJ);
                break;
        }
    }

    /*
    发送模块检测结果广播
     */
    public void sendCardCheckResult(CardCheckResult cardCheckResult) {
        //关闭读卡检测异常机制
        mHandler.removeMessages(-96);
        mHandler.removeMessages(-98);
        // Module and version info are saved before broadcasting, so a PSAM result saves whatever
        // those fields hold.
        BelvolixDaoUtil.getInstance().saveModuleAndHexInfo(cardCheckResult.getModuleInfo(), cardCheckResult.getHexInfo());
        Intent intent = new Intent();
        // The result is sent as JSON under RECEIVER_EXTRA_KEY, on the check action rather than the
        // card action.
        intent.putExtra(LibraryConstants.RECEIVER_EXTRA_KEY, FastJsonUtil.toJson(cardCheckResult));
        intent.setAction(LibraryConstants.RECEIVER_ACTION_CHECK);
        sendBroadcast(intent);
    }

    /*
    发送卡数据广播
     */
    public void sendCardData(CardInfo cardInfo, String cardType) {
        //关闭读卡检测异常机制
        mHandler.removeMessages(-100);
        // Every card result resets the retry counters and cancels the 5 s timeout, whether it
        // succeeded or failed.
        readSoCount = 0;
        findCardCount = 0;
        if (cardInfo == null) {
            cardInfo = new CardInfo();
            cardInfo.setCardType(cardType);
            cardInfo.setResultCode(LibraryConstants.CARD_READ_FAIL);

        } else {
            if (!TextUtils.isEmpty(cardInfo.getCardNo())) {
                // A card number of exactly "Random code" is sent as a failure and is not stored.
                if (cardInfo.getCardNo().equals("Random code")) {//针对随机码
                    cardInfo.setCardType(cardType);
                    cardInfo.setResultCode(LibraryConstants.CARD_READ_FAIL);
                } else {
                    cardInfo.setCardType(cardType);
                    // Only successful results with a real card number are saved in the database
                    // before the broadcast.
                    cardInfo.setResultCode(LibraryConstants.CARD_READ_SUCCESS);
                    //数据存库
                    BelvolixDaoUtil.getInstance().addReadCardData(cardInfo);
                }
            } else {
                cardInfo.setCardType(cardType);
                cardInfo.setResultCode(LibraryConstants.CARD_READ_FAIL);
            }
        }
        // Failures are still broadcast, with the card type and a failure code, so listeners always
        // get a reply for each finished read.
        String cardDataJson = FastJsonUtil.toJson(cardInfo);
        LoggerUtil.i_file("sendBroadcast:" + cardDataJson);
        Intent intent = new Intent();
        intent.putExtra(LibraryConstants.RECEIVER_EXTRA_KEY, cardDataJson);
        intent.setAction(LibraryConstants.RECEIVER_ACTION);
        sendBroadcast(intent);
    }

    private class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            // Stops once closeSerialPort clears or replaces mReadThread. The check happens only
            // after the current read returns.
            while (mReadThread == this) {
                try {
                    // A fresh buffer each loop, and onDataReceived copies out only the bytes read.
                    byte[] buffer = new byte[4096];
                    if (mInputStream == null)
                        return;
                    // Blocks until data arrives. An IOException, or a null stream, ends the
                    // thread.
                    int size = mInputStream.read(buffer);
                    if (size > 0) {
                        onDataReceived(buffer, size);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    private class SendingThread extends Thread {
        /**
         * Field initializers run in the constructor, so this write uses the mBuffer present when
         * startCardLinster made the thread, not any later one.
         */
        private final byte[] buffer = mBuffer;

        @Override
        public void run() {
            // The write and the 50 ms pause happen under sDecodeLock. wait releases the lock
            // during the pause, and an interrupt from startCardLinster ends the pause early.
            synchronized (sDecodeLock) {
                try {
                    if (mOutputStream == null) {
                        return;
                    }
                    mOutputStream.write(buffer);
                    //每条指令发送后等待 50ms
                    try {
                        // Waits up to 50 ms after each command. InterruptedException is caught and
                        // the thread then ends.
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
     * 关闭串口
     */
    private void closeSerialPort() {
        // Interrupting does not unblock a stream read. Clearing mReadThread makes the loop exit
        // after its current read.
        if (mReadThread != null) {
            mReadThread.interrupt();
        }
        SerialPortUtil.getInstance().closeSerialPort();
        // mSerialPort goes back to null, so the next openSerialPort opens a new port and a new
        // read thread, and startCardLinster stops sending.
        mSerialPort = null;
        mReadThread = null;
        LoggerUtil.i_file("关闭串口 :closeSerialPort()");
    }

    /**
     * 读取FJ卡UUID
     */
    public void readCardUUID(String addr, String pwd) {
        // Authenticates the sector holding the block: for "60" the sector is 15 and its hex is
        // "0f". The fixed "60" in the command is separate from the address. Only the first 12 key
        // characters are appended.
        int sector = Integer.parseInt(addr) / 4;
        String sectorHex = String.format("%02x", sector);
        String cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_M1_AUTH + "60" + sectorHex + pwd.substring(0, 12));
        LoggerUtil.i_file("readCardUUID :" + cmd);
        mBuffer = ByteUtil.hexStr2bytes(cmd);
        startCardLinster();//读线程发送队列
    }

    /**
     * 读取非接卡
     */
    public void readCard(String addr) {
        // The block number is sent as two lowercase hex digits, for example "60" becomes "3c".
        String addrHexStr = String.format("%02x", Integer.parseInt(addr));
        String cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_M1_Read + addrHexStr);
        LoggerUtil.i_file("readCard :" + cmd);
        mBuffer = ByteUtil.hexStr2bytes(cmd);
        startCardLinster();//读线程发送队列
    }

    private void closeCardLinster() {
        // Sends the close-card command. It is used before native contact reads and before checks
        // that start while in state 0x10.
        String cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_CLOSE_CARD);
        LoggerUtil.i_file("关闭寻卡指令：" + cmd);
        mBuffer = ByteUtil.hexStr2bytes(cmd);
        startCardLinster();//读线程发送队列
    }

    /**
     * 读取非接卡UID
     */
    public void getCardUID() {
        // Each call sends one UID request. readFJ calls it repeatedly to collect the three
        // matching reads.
        String cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_M1_GetUID);
        LoggerUtil.i_file("获取非接卡的UID：" + cmd);
        mBuffer = ByteUtil.hexStr2bytes(cmd);
        startCardLinster();//读线程发送队列
    }

    private void findCardToRectify() {


        LoggerUtil.i_file("开启寻卡未反应----纠错机制开始:" + findCardCount);
        // Counts recovery attempts and is reset by sendCardData. Each attempt up to 5 reopens the
        // port and resends the start command. On the sixth the port closes and a failure is
        // broadcast for the current type.
        findCardCount++;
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
            // closeSerialPort clears mSerialPort, so openSerialPort opens a new port and resends
            // the command.
            closeSerialPort();
            openSerialPort();
        }
    }

    private class InnerHandler extends Handler {
        /**
         * Holds the service weakly, and messages that arrive after it has been collected are
         * dropped.
         */
        private final WeakReference<HiCardServer> serviceRef;

        public InnerHandler(HiCardServer service) {
            serviceRef = new WeakReference<HiCardServer>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            HiCardServer service = serviceRef.get();
            if (service == null) {
                return;
            }
            switch (msg.what) {
                // Read timeout: closes the port after 5 s without a final result, and broadcasts
                // nothing.
                case -100://未进行返回
                    LoggerUtil.i_file("读卡未反应----纠错机制开始");
                    LoggerUtil.i_file("读卡类型: " + readCardType);
                    removeMessages(-100);
                    closeSerialPort();
                    break;
                // Module check timeout: closes the port without a check result and leaves the
                // service running.
                case -98://模块检测超时
                    LoggerUtil.i_file("模块检测超时---关闭串口");
                    closeSerialPort();
                    break;
                // PSAM check timeout: closes the port and stops the service.
                case -96:
                    LoggerUtil.i_file("psam检测超时---关闭串口");
                    closeSerialPort();
                    stopSelf();
                    break;
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing on destroy also ends the read thread through the cleared mReadThread.
        closeSerialPort();
        LoggerUtil.i_file("HiSoCardServer--onDestroy");
    }
}
