/*
 * Drives a card reader over the serial port as an Android Service. A start intent with the
 * matching action sends the card query. onDataReceived gathers incoming chunks until one ends in
 * 0xBB and hands them to onDataDeal. onDataDeal reads the status and length bytes and picks the
 * next command: key check, read block 32, read block 33, then close and query again. Each command
 * is staged in the static mBuffer and written by a fresh SendingThread, and the static readCount
 * tells onDataDeal which read reply it is handling.
 */
package com.lorrera.serialporttool.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.lorrera.serialporttool.util.ByteUtil;
import com.lorrera.serialporttool.util.CardCommandUtil;
import com.lorrera.serialporttool.util.DigitalTrans;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 操作卡的串口
 */
public abstract class CardServer extends MyBaseServer {

    /**
     * Only intents whose action equals this string trigger the card query in onStartCommand.
     */
    private static final String CARD_SERVER = "com.lorrera.serialporttool.cardServer";
    /**
     * Holds the chunks of the frame now arriving; it is emptied after each frame that ends in 0xBB
     * has been handled.
     */
    private ArrayList<byte[]> byteList = new ArrayList<byte[]>();
    /**
     * mSendingThread and mBuffer are static, so all instances share one outgoing command and one
     * sender thread. The thread takes mBuffer when it is created, so a later command does not
     * replace one still waiting to be written.
     */
    private static SendingThread mSendingThread;
    /**
     * Each SendingThread holds this lock around its write.
     */
    private static final Object sDecodeLock = new Object();
    private static byte[] mBuffer;
    /**
     * Collects the hex of the block replies for one card, and gets a new buffer after each card or
     * error.
     */
    private StringBuffer mcardNO = new StringBuffer();
    /**
     * Set to -1 when a code 2 reply sends the key check. Each readCard adds 1, so a longer reply
     * seen at 0 is taken as block 32 data and one seen at 1 as block 33 data.
     */
    private static int readCount = -1;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Sends what mBuffer holds when the new thread is created, so callers must set mBuffer first.
     * Does nothing while the serial port is null. Any running sender is interrupted and dropped
     * before a new one starts.
     */
    private static void startCardLinster() {
        if (mSerialPort != null) {
            if (mSendingThread != null) {
                if (!mSendingThread.isInterrupted()) {
                    //如果Thread处于阻塞状态之类的，强行终止
                    mSendingThread.interrupt();
                }
                mSendingThread = null;
            }
            //创建并启动新的发送线程
            synchronized (SendingThread.class){
                if (mSendingThread == null) {
                    mSendingThread = new SendingThread();
                    mSendingThread.start();
                }
            }
        }
    }

    /**
     * A null intent returns START_REDELIVER_INTENT at once and skips super; an intent with any
     * other action only reaches super.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null){
            return Service.START_REDELIVER_INTENT;
        } else if (intent.getAction() != null && intent.getAction().equals(CARD_SERVER)) {
            sendCardStartCommand();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Keeps only the letters A to F after upper-casing, in their order, so "0a1Bz" gives "AB".
     * Null or empty input gives null, and input with none of those letters gives an empty string.
     */
    private String openModule(String data) {
        String retStr = "";
        if (!TextUtils.isEmpty(data)) {
            char[] chars = data.toUpperCase().toCharArray();
            for (int i = 0; i < chars.length; i++) {
                if (chars[i] == 'A') {
                    retStr += "A";
                } else if (chars[i] == 'B') {
                    retStr += "B";
                } else if (chars[i] == 'C') {
                    retStr += "C";
                } else if (chars[i] == 'D') {
                    retStr += "D";
                } else if (chars[i] == 'E') {
                    retStr += "E";
                } else if (chars[i] == 'F') {
                    retStr += "F";
                }
            }
            return retStr;
        } else {
            return null;
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onDataReceived(byte[] data, int size) {
        // Only the first size bytes are valid, so they are copied into a new array before being
        // kept. The lock is on the caller's array object.
        synchronized(data) {
            /**
             * 对byte[]进行缓冲
             */
            byte[] bytes = new byte[size];
            System.arraycopy(data, 0, bytes, 0, size);
            byteList.add(bytes);
            // A chunk ending in 0xBB closes the frame; onDataDeal gets every chunk gathered so
            // far.
            if (CardCommandUtil.isEnd(bytes)) {
                try {
                    // The only checked exception from onDataDeal is the
                    // UnsupportedEncodingException of the GBK decode; it is printed and the list
                    // is still cleared.
                    onDataDeal(byteList);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                byteList.clear();
            }
        }
    }

    /**
     * Under the layout getCmd builds, byte 4 is the low length byte, byte 6 is the status and byte
     * 7 is the next byte. Hex index 14 is byte 7, and length - 4 drops the check byte and the 0xBB
     * tail.
     */
    private void onDataDeal(ArrayList<byte[]> chunks) throws IOException {//处理收到的状态数据，以及发送【读卡】、【关卡】命令
        byte[] tagData;
        if (chunks == null) {

        } else {
            tagData = DigitalTrans.copyByte(chunks);
            String hexStr = DigitalTrans.bytesToHexString(tagData);
            // find succeeds only when the hex begins with fafbfcfd; any other data is ignored.
            Pattern pattern = Pattern.compile("^fafbfcfd+(.*?)+");
            Matcher matcher = pattern.matcher(hexStr.toLowerCase());
            if (matcher.find()) {
                Log.d("CardServer","hexStr:"+hexStr);
                Log.d("CardServer", "data[4]:" + tagData[4]);
                // A nonzero status aborts this card: it closes, queries again and drops the
                // gathered block data.
                switch (tagData[6]) {//判断读卡是否异常
                    case 0x00:
                        // A length value of 5 means two payload bytes (5 minus 3 for the length
                        // and check bytes), so these short replies carry a status and one code.
                        // Any other length goes to the readCount branch.
                        switch (tagData[4]) {
                            case 5:
                                switch (tagData[7]) {
                                    case 1:
                                    case 5:
                                    case 22:
                                        break;
                                    case 0://请求接口
                                        Log.d("CardServer", "data[8]:" + tagData[8]);
                                        break;
                                    // Code 2 sends the key check for block 32 and resets
                                    // readCount, so the next longer reply starts the block
                                    // sequence.
                                    case 2://防冲突
                                        //发送密钥验证指令
                                        readCardUUID("32", "FFFFFFFFFFFF");
                                        readCount = -1;
                                        break;
                                    case 3://密钥验证
                                        // Hex index 18 is byte 9, so this takes bytes 9 up to the
                                        // check byte.
                                        byte[] uuid = DigitalTrans.hexStringToBytes(hexStr.substring(18, hexStr.length() - 4));
                                        break;
                                    case 4:
                                        byte[] uui = DigitalTrans.hexStringToBytes(hexStr.substring(18, hexStr.length() - 4));
                                        break;
                                    default:
                                        Log.d("CardServer", "readCount:" + readCount);
                                }
                                break;
                            default:
                                switch (readCount) {
                                    case -1://获取UUID
                                        // Bytes 7 up to the check byte are logged as the card UID,
                                        // then block 32 is requested, which moves readCount to 0.
                                        String uuidhexStr = hexStr.substring(14, hexStr.length() - 4);
                                        Log.d("CardServer", "cardUid: " + uuidhexStr);
                                        //读卡数据;
                                        readCard("32");
                                        break;
                                    case 0:
                                        Log.d("CardServer", TextUtils.isEmpty(mcardNO.toString()) + "");
                                        // Only the first block reply is kept; if mcardNO already
                                        // holds data, the reply is ignored and no further read is
                                        // sent.
                                        if (TextUtils.isEmpty(mcardNO.toString())) {
                                            mcardNO.append(hexStr);
                                            readCard("33");
                                        }
                                        break;
                                    case 1:
                                        mcardNO.append(hexStr);
                                        // Bytes 7 up to the check byte are decoded as GBK text and
                                        // trimmed.
                                        String hexCardNo = hexStr.substring(14, hexStr.length() - 4);
                                        byte[] bytes = DigitalTrans.hexStringToBytes(hexCardNo);
                                        String cardNo = new String(bytes, "GBK").trim();
                                        Log.e("CardServer", "cardNo: " + cardNo);
                                        Log.e("CardServer", "mcardNO: " + mcardNO);
                                        //获取到卡号等数据
                                        closeCardLinster();
                                        sendCardStartCommand();
                                        // readCount stays at 1 until the next code 2 reply sets it
                                        // back to -1.
                                        mcardNO = new StringBuffer();
                                        break;
                                    default:

                                }
                                break;
                        }
                        break;
                    default:
                        Log.d("CardServer","读卡异常");
                        closeCardLinster();
                        sendCardStartCommand();
                        mcardNO = new StringBuffer();

                }
            }
        }
    }

    /**
     * 发送M1卡密钥验证指令
     * @param block 块号，除以4得到扇区号
     * @param key 密钥，取前12位
     */
    public static void readCardUUID(String block, String key){
        // Dividing the block number by 4 gives the sector, e.g. "32" gives 8, sent as "08". Only
        // the first 12 hex characters (6 bytes) of key are used, and a shorter key throws.
        int sector = Integer.parseInt(block) / 4;
        String sectorHex = String.format("%02x", sector);
        // For the call in onDataDeal the payload is "23", "60", "08" and six FF bytes: 9 bytes, so
        // getCmd writes length 0C00 and check byte 47.
        String s = CardCommandUtil.getCmd(CardCommandUtil.CMD_M1_AUTH + "60" + sectorHex + key.substring(0,12));
        Log.d("CardServer",s);
        // Unlike readCard, this does not touch readCount; onDataDeal sets it after the call.
        mBuffer = ByteUtil.hexStr2bytes(s);
        startCardLinster();
    }

    /**
     * 读取M1卡指定块的数据
     * @param block 十进制块号
     */
    public static void readCard(String block) {
        // Block "32" becomes "20", so the frame is FAFBFCFD0500242001BB.
        String blockHex = String.format("%02x", Integer.parseInt(block));
        String s = CardCommandUtil.getCmd(CardCommandUtil.CMD_M1_Read + blockHex);
        Log.d("CardServer",s);
        mBuffer = ByteUtil.hexStr2bytes(s);
        // The increment happens before the thread starts, so the count already matches this read
        // when its reply arrives.
        readCount ++;
        startCardLinster();
    }

    /**
     * 发送读卡指令【A8 00 04】
     */
    private static void sendCardStartCommand() {
        // Payload A80004 is 3 bytes, which gives length 0600 and check byte AA.
        mBuffer = ByteUtil.hexStr2bytes(CardCommandUtil.getCmd(CardCommandUtil.CMD_Fcard + "00" + "04"));
        startCardLinster();
    }

    /**
     * 发送卡 关卡 指令
     */
    private void closeCardLinster() {
        // Sends the same payload as CMD_CLOSE_CARD.
        mBuffer = ByteUtil.hexStr2bytes(CardCommandUtil.getCmd(CardCommandUtil.CMD_Fcard + "01" + "FF"));
        startCardLinster();
    }

    private static class SendingThread extends Thread {
        private final byte[] buffer = mBuffer;

        @Override
        public void run() {
            // Object.wait releases sDecodeLock during the 500 ms pause. The lock therefore keeps
            // writes from overlapping, but another sender can write inside the pause, and an
            // interrupt ends the pause early.
            synchronized (sDecodeLock) {
                try {
                    // With no output stream the command is dropped without error.
                    if (mOutputStream == null) {
                        return;
                    }
                    mOutputStream.write(buffer);
                    try {
                        sDecodeLock.wait(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
