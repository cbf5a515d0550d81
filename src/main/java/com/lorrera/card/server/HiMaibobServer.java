/*
 * Runs as an Android service that owns one serial port and uses it to drive three devices: a
 * pressure monitor on channel 31, a scale on channel 32 and a card module on channel 34. Each
 * intent action in onStartCommand builds a command, copyByte wraps it in a header that names the
 * channel, and send hands it to a short-lived SendingThread. ReadThread collects replies in
 * frameBuffer until a whole frame is present, then onDataReceived sends the payload to one of
 * three parsers. Those parsers keep measurement state in fields across frames and only log their
 * results. Because openSerialPort runs in onCreate, commands sent before the port opens, or after
 * it fails to open, are dropped.
 */
package com.lorrera.card.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belvolix.cardlibrary.card.vo.CardCheckResult;
import com.lorrera.card.entry.BMIDataResult;
import com.lorrera.card.entry.HGResultBean;
import com.lorrera.card.util.DateUtil;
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
import java.security.InvalidParameterException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @description:血压计  身高体重称测量  读卡器通信
 */

public class HiMaibobServer  extends Service {
    /**
     * Each device command is four bytes written as hex. The lock and unlock commands differ only
     * in their last byte, 01 or 00, which the pressure reply parser later reads back as the status
     * byte.
     */
    public static String contented_cmd     = "03010100";   //连接血压计
    public static String start_cmd         = "03010200";   //血压计开始测量
    public static String stop_cmd          = "03010300";   //血压计停止测量
    public static String lock_cmd          = "03010801";   //血压计按键上锁
    public static String unlock_cmd        = "03010800";   //血压计按键解锁
    protected SerialPort mSerialPort;
    protected OutputStream mOutputStream;
    private InputStream mInputStream;
    private ReadThread mReadThread;
    /**
     * Each SendingThread holds this monitor while it writes, so two queued commands cannot
     * interleave their bytes on the stream.
     */
    private final Object sDecodeLock = new Object();
    /**
     * Holds the most recent bytes passed to send. The next SendingThread copies it when that
     * thread is constructed.
     */
    private byte[] mBuffer;
    private SendingThread mSendingThread;
    /**
     * Holds received bytes as hex text until a whole frame is present. It is replaced when a chunk
     * starts with the frame header, and cleared after each frame is handled.
     */
    private StringBuffer frameBuffer = new StringBuffer();
    /**
     * It is set from byte 7 of a card reply and is never reset. A later reply with another byte 7
     * value therefore keeps the earlier type.
     */
    private int cardType = -1;   //  区分读卡器结果对应的协议

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is driven only by started intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any action not listed here, including a null intent or a null action, sends nothing.
        // Pressure commands get the sendPacket framing on channel 31, scale commands are raw
        // 9-byte frames on 32, and card commands come from CardCommandUtil on 34.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("com.maibo.conn")) {
                LoggerUtil.i("conn");
                //连接血压计
                send(copyByte(sendPacket(DigitalTrans.hexStringToBytes(contented_cmd)), 31));

            } else if (intent.getAction().equals("com.maibo.unlock")) {
                LoggerUtil.i("unlock");
                //解锁血压计
                send(copyByte(sendPacket(DigitalTrans.hexStringToBytes(unlock_cmd)), 31));
            }else if (intent.getAction().equals("com.maibo.lock")) {
                LoggerUtil.i("lock");
                //锁定血压计
                send(copyByte(sendPacket(DigitalTrans.hexStringToBytes(lock_cmd)), 31));
            }else if (intent.getAction().equals("com.maibo.measure") || intent.getAction().equals("com.maibo.stop")) {
                //测量、停止测量指令不在此处发送
            }else if (intent.getAction().equals("com.l06b.start")) {

                //开始测量身高体重
                send(copyByte(getL06bHex(1), 32));

            } else if (intent.getAction().equals("com.l06b.cancel")) {

                //停止测量身高体重
                send(copyByte(getL06bHex(2), 32));

            }else if (intent.getAction().equals("com.card.start")) {
               // "B" alone sets the value 4 in the search command.
                //开始读卡
                send(copyByte(sendCardStartCommand("B"), 34));
            }else if (intent.getAction().equals("com.card.stop")) {

                //停止读卡
                send(copyByte(closeCardLister(), 34));
            }else if (intent.getAction().equals("com.card.bee")) {
                //控制蜂鸣器
                send(copyByte(sendQueryModuleData(-1), 34));
            }else if (intent.getAction().equals("com.card.check")) {
                // Selector 3 builds the CMD_APP command. This branch and the bee branch, which
                // uses -1, are the only callers of sendQueryModuleData, so selectors 1, 2 and 4
                // are not reached from here.
                send(copyByte(sendQueryModuleData(3), 34));
            }

        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param type (A:L1;B: L2;C: L3;D: L4;E:L5;F:L6)
     */
    private byte[] sendCardStartCommand(String type) {
        // Each letter adds one bit, and letters are upper-cased first. "AB" gives 2 + 4 = 6,
        // characters outside A to F add nothing, and a repeated letter adds again, so "BB" gives
        // 8, the same as "C".
        char[] chars = type.toUpperCase().toCharArray();
        String typeHex = "";
        int num = 0;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == 'A') {
                num = num + 2;
            } else if (chars[i] == 'B') {
                num = num + 4;
            } else if (chars[i] == 'C') {
                num = num + 8;
            } else if (chars[i] == 'D') {
                num = num + 16;
            } else if (chars[i] == 'E') {
                num = num + 32;
            } else if (chars[i] == 'F') {
                num = num + 64;
            }
        }
        // The sum is formatted with two decimal digits and parsed straight back, so the int given
        // to algorismToHEXString is num unchanged, for example 4 for "B".
        typeHex = DigitalTrans.algorismToHEXString(Integer.parseInt(String.format("%02d", num)));
        // The type byte is appended to the start-search code, and CardCommandUtil.getCmd builds
        // the full command hex from that.
        String cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_START_CARD + typeHex);
        LoggerUtil.i_file("寻卡指令 :" + cmd);
        return ByteUtil.hexStr2bytes(cmd);
    }

    /**
     * @description: 常用指令
     */

    private byte[] sendQueryModuleData(int cmdType) {
        // A selector that matches no case leaves cmd as an empty string and still converts and
        // returns it.
        String cmd = "";
        switch (cmdType) {
            case -1:
                //关闭报警
                cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_BEEP);
                break;
            case 1:
                // 设置灯泡闪烁
                cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_ColdReset + "0D");
                break;
            case 2:
                // 读取模块序列号
                cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_ColdReset + "0E");
                break;
            case 3:
                // 软件复位
                cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_APP);
                break;
            case 4:
                // 查询模块信息
                cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_QUERY_CARD);
                break;
        }

        // The command is logged to file before conversion, so the exact hex sent to the card
        // module can be checked in the log.
        LoggerUtil.i_file("卡座：" + cmd);
        return ByteUtil.hexStr2bytes(cmd);
    }

    //关闭寻卡
    private byte[] closeCardLister() {
        // Stops the card search that sendCardStartCommand began. It uses the same getCmd and
        // hex-to-bytes path.
        String cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_CLOSE_CARD);
        LoggerUtil.i_file("关闭寻卡指令：" + cmd);
        return ByteUtil.hexStr2bytes(cmd);
    }

    /**
     * 身高体重称指令帧
     * 0xA5 0x5A  头字节
     * 0x06       数据长度
     * 0x83       命令类型
     * 0x00       序列号
     * 2bytes     机器类型ID
     * 0x00       通道代码
     * 最后1字节   命令类别
     */
    public static byte[] getL06bHex(int type) {
        // A type other than 0, 1 or 2 returns nine zero bytes.
        byte[] data = new byte[9];
        switch (type) {
            case 0:
                //查询仪器状态
                data[0] = (byte) 0xA5;
                data[1] = 0x5A;
                data[2] = 0x06;
                data[3] = (byte) 0x83;
                data[4] = 0x00;
                data[5] = (byte) 0xAF;
                data[6] = 0x01;
                data[7] = 0x00;
                // The query-status frame matches the start frame except for this last byte, 02
                // instead of 01.
                data[8] = 0x02;
                break;
            case 1:
                //开始测量
                data[0] = (byte) 0xA5;
                data[1] = 0x5A;
                data[2] = 0x06;
                data[3] = (byte) 0x83;
                data[4] = 0x00;
                data[5] = (byte) 0xAF;
                data[6] = 0x01;
                data[7] = 0x00;
                data[8] = 0x01;
                break;
            case 2:
                //停止测量
                data[0] = (byte) 0xA5;
                data[1] = 0x5A;
                data[2] = 0x06;
                data[3] = (byte) 0x83;
                data[4] = 0x00;
                // The stop frame differs from the start frame only in byte 5, 0x01 instead of
                // 0xAF. Its last byte stays 01.
                data[5] = (byte) 0x01;
                data[6] = 0x01;
                data[7] = 0x00;
                data[8] = 0x01;
                break;

        }
        return data;
    }

    public static byte[] sendPacket(byte[] data) {
        // The output is three header bytes, the data, then one checksum byte, so four bytes longer
        // than the input.
        byte[] bytes = new byte[data.length + 4];
        bytes[0] = (byte) 0xcc;
        bytes[1] = (byte) 0x80;
        bytes[2] = (byte) 0x03;
        // The checksum starts from the third header byte, 0x03, and XORs in every data byte. For
        // the connect command 03 01 01 00 it runs 03^03=00, ^01=01, ^01=00, ^00=00, giving the
        // packet cc 80 03 03 01 01 00 00.
        int checksum = bytes[2];
        for (int i = 0; i < data.length; i++) {
            checksum ^= data[i];
        }
        // Only the low 8 bits are kept. Sign extension of negative bytes during the XOR does not
        // change them.
        bytes[bytes.length - 1] = (byte) checksum;
        // The data is copied in after the checksum is written. The data only fills indices 3 to
        // length-2, so it cannot overwrite the checksum byte.
        System.arraycopy(data, 0, bytes, 3, data.length);
        return bytes;
    }

    /**
     * 转码
     */
    public static byte[] copyByte(byte[] in, int type) {
        // The length field is the byte count of the wrapped command, taken from
        // DigitalTrans.intToBytes4L and written as hex.
        String lengthHex = DigitalTrans.bytesToHexString(DigitalTrans.intToBytes4L(in.length));
        System.out.println();
        // The channel number is pasted into the hex text as decimal digits, so channel 31 becomes
        // the single byte 0x31. The receive side compares that byte to '1' (0x31), '2' or '4'.
        byte[] bytes = DigitalTrans.hexStringToBytes("5b55415254" + type + "5d5b" + lengthHex + "5d3a");
        // The header is copied first, then the command unchanged, so the result is the header
        // length plus in.length bytes.
        byte[] out = new byte[in.length + bytes.length];
        System.arraycopy(bytes, 0, out, 0, bytes.length);
        System.arraycopy(in, 0, out, bytes.length, in.length);

        return out;
    }

    public static void main(String[] args) {
        // This standalone entry point prints the framed unlock command, then runs the module-reply
        // parser on a fixed sample reply.
        byte[] bytes = sendPacket(DigitalTrans.hexStringToBytes(unlock_cmd));
        System.out.println(DigitalTrans.bytesToHexString(copyByte(bytes, 31)));


        // The sample is fed through onDataDeal_checkModule exactly as given, which exercises its
        // header match and its status and length checks.
        String moduleReply = "fafbfcfd5a00003c504e3e3130303332323c2f504e3e3c53563e332e313c2f53563e3c48563e322e303c2f48563e3c42543e322e36423c2f42543e3c444f503e32303139303131383c2f444f503e3c4d43553e474433323c2f4d43553e30bb";
        try {
            onDataDeal_checkModule(DigitalTrans.hexStringToBytes(moduleReply));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        LoggerUtil.initXLog();
        // The port opens as soon as the service is created, so start intents delivered later can
        // write at once.
        openSerialPort();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing also clears mReadThread, and that ends the read loop.
        closeSerialPort();
    }

    private void openSerialPort() {
        // A second call while the port is open does nothing.
        if (mSerialPort == null) {
            try {
                // If opening throws, the exception is swallowed and mSerialPort stays null. From
                // then on startCardLinster returns early and every send is dropped.
                mSerialPort = SerialPortUtil.getInstance().openSerialPort();
                mOutputStream = mSerialPort.getOutputStream();
                mInputStream = mSerialPort.getInputStream();
                /* Create a receiving thread */
                mReadThread = new ReadThread();
                mReadThread.start();
            } catch (SecurityException | IOException | InvalidParameterException e) {

            }
            // The log shows the port object, or null when the open failed.
            LoggerUtil.i_file("打开串口 :" + mSerialPort);
        }
    }

    private void closeSerialPort() {
        // Nulling mReadThread below is what ends ReadThread's loop, because the loop tests that
        // field on each pass.
        if (mReadThread != null)
            mReadThread.interrupt();
        SerialPortUtil.getInstance().closeSerialPort();
        // Resetting the field lets a later openSerialPort call open the port again.
        mSerialPort = null;
        mReadThread = null;
        LoggerUtil.i_file("关闭串口 :closeSerialPort()");
    }


    private void send(byte[] bytes) {
        // The full framed bytes are logged as hex before they are queued.
        LoggerUtil.i("send:" + DigitalTrans.bytesToHexString(bytes));
        // This field must be set before startCardLinster builds the thread, because the thread's
        // constructor copies it.
        mBuffer = bytes;
        startCardLinster();
    }


    private void startCardLinster() {
        // With no open port, the command is dropped without error.
        if (mSerialPort == null)
            return;
        // Any earlier sending thread is interrupted and forgotten, so only the newest command has
        // a thread referenced here.
        if (mSendingThread != null) {
            if (!mSendingThread.isInterrupted())
                mSendingThread.interrupt();
            mSendingThread = null;
        }
        // The null check and start happen under the SendingThread class lock, so concurrent
        // callers create only one thread per check.
        synchronized (SendingThread.class) {
            if (mSendingThread == null) {
                mSendingThread = new SendingThread();
                mSendingThread.start();
            }
        }
    }


    /**
     * @description:身高体重称 主板回传数据
     */
    private String mHeight = "";
    private String mWeight = "";
    private String mBMI = "";
    private String mHaveMeasure = "";  //判断是否在测量
    /**
     * Counts consecutive non-zero status replies from the scale, and a zero status resets it. The
     * in-use result is only considered when the count is exactly 1, that is, on the first busy
     * reply in a run.
     */
    private int busyReplyCount = 0;    //判断是否在测量
    /**
     * The only assignment in the class resets it to -1 after a complete result. The in-use report
     * checks for 1.
     */
    private static int typeTag = -1;   //测量类型标记

    /**
     * 处理接收到的串口数据
     *
     * @param buffer
     * @param size
     */

    private void onDataReceived(final byte[] buffer, final int size) {
        // Only the first size bytes of the 64-byte read buffer hold data, so the rest is cut off
        // before it is converted to hex.
        byte[] buff = new byte[size];
        System.arraycopy(buffer, 0, buff, 0, size);
        String hex = DigitalTrans.bytesToHexString(buff);
        LoggerUtil.w("onDataReceived: " + hex);
        // A chunk that starts with the frame header discards any partial frame already buffered
        // and starts fresh.
        if (hex.startsWith("5b55415254")) {
            frameBuffer = new StringBuffer();
            frameBuffer.append(hex);
        } else {
            frameBuffer.append(hex);
        }
        // The whole buffer is converted again on each chunk, so the length check sees every byte
        // gathered so far.
        byte[] buffered = DigitalTrans.hexStringToBytes(frameBuffer.toString());
        // At least 11 bytes must be buffered before bytes 8 and 9 can be read. A buffer that grows
        // past the expected length holds the start of the next frame, which is handled after this
        // one.
        if (buffered.length > 10) {
            byte lengthLow = buffered[8];
            byte lengthHigh = buffered[9];
            String lengthStr = "";
            // A zero high byte formats one byte of hex, otherwise both bytes high then low. %02x
            // prints a byte in the 0x80–0xFF range as two unsigned digits.
            if (lengthHigh == 0) {
                lengthStr = String.format("%02x", lengthLow);
            } else {
                lengthStr = String.format("%02x", lengthHigh) + String.format("%02x", lengthLow);
            }
            int payloadLength = DigitalTrans.hexStringToAlgorism(lengthStr);
            // An incoming frame is taken to be a 12-byte header plus the payload, with the payload
            // length in byte 8 (low) and byte 9 (high). With lengthLow = 0x0A and lengthHigh = 0 the
            // frame is complete at 22 bytes. With lengthHigh = 0x01 the length is 0x010A = 266.
            if (payloadLength + 8 + 4 <= buffered.length) {
                // Anything past the expected frame end is kept aside before the buffer is cut to
                // exactly one frame.
                String next = frameBuffer.substring((payloadLength + 8 + 4) * 2);
                frameBuffer.setLength((payloadLength + 8 + 4) * 2);
                byte[] frame = DigitalTrans.hexStringToBytes(frameBuffer.toString());
                LoggerUtil.e("onDataReceived: " + frameBuffer.toString());
                //判断是那个串口发过来的数据
                switch (frame[5]) {       //31 血压计   32 身高体重   34 读卡
                    // Byte 5 carries the channel digit, and a frame whose byte 5 is not '1', '2'
                    // or '4' is dropped. Each branch skips the first 12 bytes, which is 24 hex
                    // characters, to reach the device payload.
                    case '1':
                        String pulseHex = frameBuffer.toString();
                        pulseHex = pulseHex.substring(24, pulseHex.length());   //脉搏波
                        LoggerUtil.e("脉搏波：" + pulseHex);
                        byte[] pulseBytes = DigitalTrans.hexStringToBytes(pulseHex);
                        isALegalData(pulseBytes);
                        break;
                    case '2':
                        String scaleHex = frameBuffer.toString();
                        scaleHex = scaleHex.substring(24, scaleHex.length());   //原始数据
                        LoggerUtil.e("身高体重：" + scaleHex);
                        byte[] scaleBytes = DigitalTrans.hexStringToBytes(scaleHex);
                        String scaleFrameHex = DigitalTrans.bytesToHexString(scaleBytes);
                        // The pattern needs the payload to begin with a55a, so scale data without
                        // that header is ignored.
                        Pattern pattern = Pattern.compile("^a55a+(.*?)+");
                        Matcher matcher = pattern.matcher(scaleFrameHex.toLowerCase());
                        if (matcher.find()) {
                            onL06BDataDeal(scaleBytes);
                        }
                        break;
                    // Card payloads are checked for their own header inside onCardDeal.
                    case '4':
                        String cardHex = frameBuffer.toString();
                        cardHex = cardHex.substring(24, cardHex.length());   //原始数据处理
                        LoggerUtil.e("读卡：" + cardHex);
                        byte[] cardBytes = DigitalTrans.hexStringToBytes(cardHex);
                        onCardDeal(cardBytes);
                        break;

                }
                // The bytes after this frame are handled as a read of their own.
                frameBuffer = new StringBuffer();
                // The leftover bytes are handled by calling this method again. If they start with
                // the header they open a new frame, and if not they are added to the now-empty
                // buffer.
                if (next.length() > 0) {
                    byte[] rest = DigitalTrans.hexStringToBytes(next);
                    onDataReceived(rest, rest.length);
                }

            }

        }


    }
    private void onCardDeal(byte[] bytes) {
        // The pattern anchors at the start of the input, so find succeeds at most once and the
        // loop body runs at most once.
        String hex = DigitalTrans.bytesToHexString(bytes);
        Pattern pattern = Pattern.compile("^fafbfcfd+(.*?)+");
        Matcher matcher = pattern.matcher(hex.toLowerCase());
        while (matcher.find()) {
            // Byte 7 of a card reply selects the reply kind. The payload must be at least 8 bytes,
            // or this index throws.
            switch (bytes[7]) {
                case 0x02:
                    cardType = 2;
                    // A 0x02 reply triggers a UID request at once, so reading a card takes two
                    // round trips over channel 34.
                    send(copyByte(getCardUID(), 34));
                    break;
                case 0x16:
                    cardType = 16;
                    break;

            }
            // This switch checks the field, not the current reply, so once a 0x02 reply has
            // arrived every later matching reply is also parsed for a card number.
            switch (cardType) {
                case 2:
                    // Characters from 14 onward drop bytes 0 to 6, and the last 4 characters drop
                    // the final 2 bytes. A 12-byte reply keeps bytes 7 to 9, so 6 hex characters.
                    String cardNo = hex.substring(14, hex.length() - 4);   //去掉帧头和末尾2字节
                    LoggerUtil.w("卡号：" + cardNo);
                    break;

            }
        }
    }

    /**
     * 获取非接卡的UID
     */
    public byte[] getCardUID() {
        // Sent from onCardDeal when a search reply of kind 0x02 arrives, using the same getCmd and
        // hex-to-bytes path as the other card commands.
        String cmd = CardCommandUtil.getCmd(CardCommandUtil.CMD_M1_GetUID);
        LoggerUtil.i_file("获取非接卡的UID：" + cmd);
        return ByteUtil.hexStr2bytes(cmd);
    }

    //处理接收过来的数据
    private class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            // The loop ends when closeSerialPort nulls mReadThread, when the stream is null, or on
            // the first IOException.
            while (mReadThread != null) {
                int size;
                try {
                    // Each read takes at most 64 bytes, so longer frames arrive over several reads
                    // and are joined in frameBuffer.
                    byte[] buffer = new byte[64];
                    if (mInputStream == null) return;
                    // All parsing, and any follow-up send such as the UID request, runs on this
                    // thread.
                    size = mInputStream.read(buffer);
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

    //向串口发送数据
    private class SendingThread extends Thread {
        // Taken when the thread is created, right after send set mBuffer, so a later send cannot
        // replace the bytes this thread writes.
        private final byte[] buffer = mBuffer;

        @Override
        public void run() {
            // The write and the short wait after it happen inside this monitor.
            synchronized (sDecodeLock) {
                try {
                    if (mOutputStream == null) {
                        return;
                    }
                    // It writes the bytes captured in the constructor, not the current mBuffer.
                    mOutputStream.write(buffer);
                    try {
                        // The timed wait ends after 50 ms or earlier. An interrupt from
                        // startCardLinster is caught and printed, and then the thread ends.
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
     * 身高体重数据处理
     *
     * @param btOrg
     */
    private void onL06BDataDeal(byte[] btOrg) {
        // Only frames whose byte 2 is 5 are parsed. Byte 5 names the value, and bytes 6 and 7 hold
        // it high byte first.
        switch (btOrg[2]) {
            case 5:
                LoggerUtil.i_file("data[5] :" + btOrg[5]);
                //5 数据类型
                //6 存放的是高8位的值
                //7 存放的是低8位的值
                switch (btOrg[5]) {
                    // The two bytes are read as one big-endian number and stored as a decimal
                    // string, so 06 A4 becomes "1700". A zero value leaves the previous reading in
                    // place.
                    case 0x03:
                        //体高
                        if (btOrg[7] != 0 || btOrg[6] != 0) {
                            byte[] bytes = new byte[]{btOrg[6], btOrg[7]};
                            mHeight = DigitalTrans.hexStringToAlgorism(DigitalTrans.bytesToHexString(bytes)) + "";
                        }
                        break;
                    // Weight is parsed the same way as height. A zero reply keeps the earlier
                    // value, so a stale weight can combine with a new height.
                    case 0x0f:
                        if (btOrg[7] != 0 || btOrg[6] != 0) {
                            byte[] bytes = new byte[]{btOrg[6], btOrg[7]};
                            mWeight = DigitalTrans.hexStringToAlgorism(DigitalTrans.bytesToHexString(bytes)) + "";
                        }
                        //体重
                        break;
                    case 0x05:
                        if (btOrg[7] != 0 || btOrg[6] != 0) {
                            byte[] bytes = new byte[]{btOrg[6], btOrg[7]};
                            mBMI = DigitalTrans.hexStringToAlgorism(DigitalTrans.bytesToHexString(bytes)) + "";
                        }
                        //BMI
                        break;
                    // A non-zero status word means the scale is in use. The value is kept and the
                    // busy count goes up.
                    case 0x04:
                        if (btOrg[7] != 0 || btOrg[6] != 0) {
                            byte[] bytes = new byte[]{btOrg[6], btOrg[7]};
                            mHaveMeasure = DigitalTrans.hexStringToAlgorism(DigitalTrans.bytesToHexString(bytes)) + "";
                            busyReplyCount++;

                        } else {
                            //* 查询仪器状态的响应帧，如果 WORD0 为 0，则说明仪器没有被占 用，如果为其它值，则说明正用，WORD1 代表上次的最终值
                            busyReplyCount = 0;
                        }
                        break;
                }
                LoggerUtil.i_file("mBMI: " + mBMI);
                LoggerUtil.i_file("mWeight: " + mWeight);
                LoggerUtil.i_file("mHeight: " + mHeight);
                LoggerUtil.i_file("mHaveMeasure: " + mHaveMeasure);
                // The in-use result is built only on the first busy reply of a run, and only when
                // typeTag is 1.
                if (busyReplyCount == 1) {
                    if (typeTag == 1) {
                        //查询到设备正在使用
                        BMIDataResult bmiDataResult = new BMIDataResult();
                        bmiDataResult.setmWeight(mHaveMeasure);
                        bmiDataResult.setResult("测量时间重置");
                        bmiDataResult.setResultCode("00010");
                        bmiDataResult.setTestDate(DateUtil.getDateTime());
                        sendBroadcastData(bmiDataResult);
                    }
                }
                // A result is sent only once height, weight and BMI are all non-empty.
                // resetBMIString then clears them but leaves mHaveMeasure and busyReplyCount
                // unchanged.
                if (mWeight.length() > 0) {
                    // Each complete result is sent once, because resetBMIString empties the
                    // strings right after.
                    if (mBMI.length() > 0) {
                        if (mHeight.length() > 0) {
                            //都有数值，测试完成
                            BMIDataResult bmiDataResult = new BMIDataResult();
                            bmiDataResult.setmBMI(mBMI);
                            bmiDataResult.setmHeight(mHeight);
                            bmiDataResult.setmWeight(mWeight);
                            bmiDataResult.setResultDev("l06b");
                            bmiDataResult.setResult("测量完成");
                            bmiDataResult.setResultCode("00000");
                            bmiDataResult.setTestDate(DateUtil.getDateTime());
                            sendBroadcastData(bmiDataResult);
                            resetBMIString();
                        }

                    }
                }
            default:

                break;
        }
    }

    /*
     * @method: sendBroadcastData
     * @param: [BMIDataResult]
     * @description: 身高体重
     * @return: void
     **/
    private void sendBroadcastData(BMIDataResult bmiDataResult) {
        // The result is only logged as JSON. Nothing outside the service receives it.
        LoggerUtil.w("身高体重：" + FastJsonUtil.toJson(bmiDataResult));

    }


    /**
     * 重置所有的字符串
     */
    private void resetBMIString() {
        // Clearing all three strings means the next complete result needs fresh non-zero height,
        // weight and BMI replies.
        mBMI = "";
        mWeight = "";
        mHeight = "";
        // Also puts the measurement-type flag back to its initial -1.
        typeTag = -1;
    }


    /*
     * @method: isALegalData
     * @param: [byte]
     * @return: void
     * @description: 校验血压计数据头
     */
    private void isALegalData(byte[] buff) {

        if (buff != null) {
            // A null payload is ignored with no log.
            String hex = DigitalTrans.bytesToHexString(buff);
            // A payload of any length other than 9 bytes (18 hex characters) is logged but still
            // parsed.
            if (hex.length() != 18) {
                LoggerUtil.i_file("hexStr1:" + hex);
            }
            // Matching needs the payload to begin aa 80 03. The anchor means the loop runs
            // onMaiboboDataDeal at most once per payload.
            Pattern pattern = Pattern.compile("^aa8003+(.*?)");
            Matcher matcher = pattern.matcher(hex.toLowerCase());
            while (matcher.find()) {
                try {
                    // A date that cannot be parsed is caught here, so a bad result frame is
                    // printed and skipped.
                    onMaiboboDataDeal(buff);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 血压计数据处理
     *
     * @param buff
     * @throws ParseException
     */
    private void onMaiboboDataDeal(byte[] buff) throws ParseException {
        // A new result object is made for each payload. Error replies and unknown codes build it
        // but never send it.
        HGResultBean hgResultBean = new HGResultBean();
        // Byte 5 echoes the command byte and byte 6 holds its status. The lock command 03 01 08 01
        // sits at bytes 3 to 6 of its packet, so a reply with 0x08 and 0x01 reports the keys
        // locked.
        switch (buff[5]) {
            case 0x01:
                switch (buff[6]) {
                    case 0x00:
                        hgResultBean.setResult("血压计 连接成功");
                        hgResultBean.setResultCode("00020");
                        sendCardData(hgResultBean);
                        break;
                    default:
                        hgResultBean.setResult("血压计 连接失败");
                        hgResultBean.setResultCode("00021");
                        sendCardData(hgResultBean);
                        break;
                }
                break;
            case 0x02:
                switch (buff[6]) {
                    case 0x00:
                        hgResultBean.setResult("血压计 启动测试成功");
                        hgResultBean.setResultCode("00010");
                        sendCardData(hgResultBean);
                        break;
                    default:
                        hgResultBean.setResult("血压计 启动测试失败");
                        hgResultBean.setResultCode("00011");
                        sendCardData(hgResultBean);
                        break;
                }
                break;
            case 0x03:
                switch (buff[6]) {
                    case 0x00:
                        hgResultBean.setResult("血压计 停止测量成功");
                        hgResultBean.setResultCode("00030");
                        sendCardData(hgResultBean);
                        break;
                    default:
                        hgResultBean.setResult("血压计 停止测量失败");
                        hgResultBean.setResultCode("00031");
                        sendCardData(hgResultBean);
                        break;
                }
                break;
            // Error codes are written only to the file log, and codes not listed here are ignored.
            case 0x07:    //错误信息
                switch (buff[6]) {
                    case 0x10:
                        LoggerUtil.i_file("电机错误 ");
                        break;
                    case 0x0F:
                        LoggerUtil.i_file("系统漏气 ");
                        break;
                    case 0x06:
                        LoggerUtil.i_file("信号检测错误或传感器错误请重新测量 ");
                        break;
                    case 0x05:
                        LoggerUtil.i_file("信号检测错误或下游气囊漏气，请重新测量 ");
                        break;
                    case 0x02:
                        LoggerUtil.i_file("信号检测错误或上游气囊漏气，请重新测量 ");
                        break;

                }
                break;
            case 0x08:
                switch (buff[6]) {
                    case 0x00:
                        hgResultBean.setResult("血压计 按键解锁");
                        hgResultBean.setResultCode("00040");
                        sendCardData(hgResultBean);
                        break;
                    case 0x01:
                        hgResultBean.setResult("血压计 按键已锁");
                        hgResultBean.setResultCode("00041");
                        sendCardData(hgResultBean);
                        break;
                }
                break;
            // Bytes 7 to 12 are the timestamp fields in decimal, with "20" placed before the
            // two-digit year. Parsing and then formatting zero-pads single-digit fields.
            case 0x06:
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                Date date = sdf.parse("20" + Integer.valueOf(buff[7]) + "-" + Integer.valueOf(buff[8]) + "-" + Integer.valueOf
                        (buff[9]) + " " + Integer.valueOf(buff[10]) +
                        ":" + Integer.valueOf(buff[11]) + ":" + Integer.valueOf(buff[12]));
                String testDate = sdf.format(date);
                // Each reading joins the decimal absolute values of two bytes. Bytes 1 and 20 give
                // "120", and bytes 0 and 80 give "080", which Integer.valueOf below turns into 80.
                String sys = Math.abs(Integer.valueOf(buff[13])) + "" + Math.abs(Integer.valueOf(buff[14]));
                String dia = Math.abs(Integer.valueOf(buff[15])) + "" + Math.abs(Integer.valueOf(buff[16]));
                String pul = Math.abs(Integer.valueOf(buff[17])) + "" + Math.abs(Integer.valueOf(buff[18]));
                hgResultBean.setTestDate(testDate);
                hgResultBean.setSys(Integer.valueOf(sys) + "");
                hgResultBean.setDia(Integer.valueOf(dia) + "");
                hgResultBean.setPul(Integer.valueOf(pul) + "");
                hgResultBean.setResult("success");
                hgResultBean.setResultCode("00000");
                sendCardData(hgResultBean);
                break;

        }

    }

    public void sendCardData(HGResultBean hgResultBean) {
        // The result is only logged with toString. Nothing outside the service receives it.
        LoggerUtil.e(hgResultBean.toString());

    }


    /**
     * 模块信息回复
     */
    public static void onDataDeal_checkModule(byte[] buff) {
        //开始判断
        if (buff != null) {
            // This method is static, so main can call it without a running service. The header
            // test uses the same anchored fafbfcfd pattern as onCardDeal.
            String hex = DigitalTrans.bytesToHexString(buff);
            Pattern pattern = Pattern.compile("^fafbfcfd+(.*?)+");
            Matcher matcher = pattern.matcher(hex.toLowerCase());
            if (matcher.find()) {

                CardCheckResult cardCheckResult = null;
                // Byte 6 must be zero before the module info is read.
                if (buff[6] == 0) {
                    cardCheckResult = new CardCheckResult();
                    // Byte 4 is compared as a signed byte, so values 0x80 and above count as
                    // negative and fail this test.
                    if (buff[4] >= 60) {
                        // The same cut as the card number skips 7 leading bytes and 2 trailing
                        // bytes, then decodes the rest as text and prints it.
                        String moduleInfo = hex.substring(14, hex.length() - 4);
                        System.out.println(DigitalTrans.hexStringToString(moduleInfo, 2));

                    }
                }
            }
        }

    }
}
