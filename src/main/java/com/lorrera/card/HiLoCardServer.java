/*
 * Runs as a started Android service that drives a card-reader module over a serial port, turning
 * intent actions into command frames and reply frames into JSON results sent as broadcasts.
 * onStartCommand stores the request settings in fields and calls dispatchCommand, which opens the
 * port if needed, clears buffered fragments and sends either a detection command (check mode) or a
 * card-search command built from the requested card letters. Each write runs on a fresh
 * WriteThread, while a ReadThread collects reply chunks and hands them to the synchronized
 * onDataReceived. That method merges fragments until a frame is complete, then branches on
 * checkMode, the detected card type and the multi-step readType counter. Some reads are passed to
 * CardNativeUtil after closePort has released the port, and results leave through
 * broadcastCheckResult or broadcastCardInfo.
 */
package com.lorrera.card;

import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.card.reader.IdCardReader;
import com.example.libdecodewlt.RAW2BMP;
import com.belvolix.card.CardNativeReturnData;
import com.belvolix.cardlibrary.card.CardNativeUtil;
import com.belvolix.cardlibrary.card.vo.CardCheckResult;
import com.belvolix.cardlibrary.card.vo.CardInfo;
import com.lorrera.card.tool.CardDecipherUtil;
import com.lorrera.card.tool.LoggerUtil;
import com.lorrera.serialporttool.SerialPort;
import com.lorrera.serialporttool.util.ByteUtil;
import com.lorrera.serialporttool.util.EncodingUtil;
import com.lorrera.serialporttool.util.FastJsonUtil;
import com.lorrera.serialporttool.util.FrameUtil;
import com.lorrera.serialporttool.util.HexConverter;
import com.lorrera.serialporttool.util.SerialPortUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the whole exchange state in fields shared by the main thread, the write threads and the
 * read thread; results leave only as broadcasts limited to this app's own package through
 * setPackage.
 */
public class HiLoCardServer extends Service {
    /**
     * Null whenever the port is closed or failed to open; dispatchCommand and the OPEN action test
     * it to decide whether to reopen, and writeCommand returns early while it is null.
     */
    protected SerialPort serialPort;
    protected OutputStream outputStream;
    private InputStream inputStream;
    private ReadThread readThread;

    private WriteThread writeThread;
    /**
     * Held by each WriteThread for its whole write, so two write threads never write to the output
     * stream at the same time.
     */
    private final Object writeLock = new Object();
    /**
     * The frame most recently built by one of the send methods or by a read step in
     * onDataReceived; a WriteThread reads this field when it runs, not when it is created.
     */
    private byte[] command;

    /**
     * Letters from the CARD_TYPE extra, summed into a type value by sendCardCommand.
     */
    private String cardType;
    /**
     * Decimal block address from the addr extra; the type 2 read steps parse it with
     * Integer.parseInt, so it must hold digits only.
     */
    private String address = "60";
    /**
     * Only its first 12 characters go into the key frame, so a shorter value makes substring
     * throw, and the catch in onDataReceived reports an error. An empty or null value skips the
     * key step and starts status polling instead.
     */
    private String password = "FFFFFFFFFFFFFF";
    private String m1TagName = "";
    /**
     * True for the checkModule, PASM and read.SAM actions and false for the open action; it
     * decides both which command dispatchCommand sends and how onDataReceived parses the reply.
     */
    private boolean checkMode;
    /**
     * Detection type from the PASM_TYPE extra, or -1 for none; onDataReceived sets it back to -1
     * after a PSAM reply.
     */
    private int pasmCmdType = -1;
    /**
     * Set only by read.SAM; it makes the next check-mode frame be parsed as a SAM number, and it
     * is cleared once such a frame arrives.
     */
    private boolean onlynowsam = false;
    private String statusText = "";

    private StringBuffer sb = new StringBuffer();
    /**
     * Step counter of the multi-frame type 2 read, kept across service instances in the same
     * process because it is static. -2 sends the key frame, -3 reports the reply, -4 sends frame
     * 21, -11 polls status, and -1 and 0 form the UID read; each step that sends a frame moves it
     * on by one.
     */
    private static int readType = -2;
    /**
     * Filled from the reply at readType -1 and reported with the card number at readType 0.
     */
    private String uid = "";
    /**
     * Card type taken from the search reply: -1 for none, 1 to 5 for the reader paths in
     * onDataReceived, and 16 when either of the two checked bytes equals 22. While it is 16,
     * dispatchCommand sends no new search, the check actions and onDestroy send the close-search
     * frame, and replies are logged with LoggerUtil.i instead of the file logger.
     */
    public static int readCardType = 0;
    /**
     * False until a search reply has fixed readCardType; once it is true, later replies skip
     * classification and go straight to the step for the stored type. Types 3 and 4 never set it,
     * so each of their replies is classified again.
     */
    private boolean isRead = false;
    /**
     * Passed to readChipCard for the default type 1 native read.
     */
    private boolean psamFlag = false;

    private boolean uidFlag = false;
    //模块信息
    public static String modileInfo;
    /**
     * Set when a module-detection frame carries a payload (byte 4 above 10); modileInfo, built
     * earlier from a flag-bits frame, is sent along with it.
     */
    public static String hexString;

    private int errorCount = 0;
    /**
     * The first three status-poll replies at readType -11, compared with each other before the
     * fourth reply is reported.
     */
    private String temp01;
    private String temp02;
    private String temp03;
    private boolean accountFlag = false;//余额校验标识

    /**
     * Reply chunks of the frame in progress; onDataReceived appends to the list and merges it once
     * the latest chunk completes a frame, and clears it after every handled frame and before each
     * new command.
     */
    private ArrayList<byte[]> dataList = new ArrayList<>();

    private byte[] block4 = new byte[32];
    private byte[] block5 = new byte[6];
    private byte[] sendUrl = new byte[18];
    private byte[] gpsCommand = new byte[12];
    private byte[] blockx = new byte[72];
    private byte[] bitmpCommand = new byte[32];
    private byte[] extInt = new byte[38];
    private byte[] iso7816 = new byte[18];
    private byte[] initGpsIso = new byte[18];
    private byte[] rFreuse = new byte[20];
    /**
     * Output buffer for the BMP built from the ID-card photo in type 5; it is reused across reads
     * and decoded whole by BitmapFactory.
     */
    private byte[] raw = new byte[38862];
    private IdCardReader readIdcard;

    private int idNowType = 1;
    private String sfzh;

    /**
     * Opens the serial port and starts the reader thread as soon as the service is created, so
     * replies are collected before the first command. Any SecurityException, IOException or
     * InvalidParameterException is swallowed. If opening fails, serialPort stays null,
     * writeCommand then skips every write, and the next dispatchCommand tries to open the port
     * again.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        readIdcard = new IdCardReader();
        if (serialPort == null) {
            try {
                serialPort = SerialPortUtil.getInstance().openSerialPort();
                outputStream = serialPort.getOutputStream();
                inputStream = serialPort.getInputStream();

                /* Create a receiving thread */
                readThread = new ReadThread();
                // The field is assigned before start because the loop runs only while readThread
                // refers to the running thread itself.
                readThread.start();

                isRead = false;

                statusText = "";
            } catch (SecurityException e) {
            } catch (IOException e) {
            } catch (InvalidParameterException e) {
            }
        }

    }

    /**
     * Collects replies in two reads: it blocks until one byte arrives, waits 50 ms so more of the
     * frame can come in, then reads whatever is available and passes both parts as one chunk to
     * onDataReceived.
     */
    final class ReadThread extends Thread {
        @Override
        public final void run() {
            super.run();
            int available = 0;
            // The loop ends once closePort drops this thread, a reopen replaces it, or the stream
            // fails; each reopen starts a fresh thread.
            while (readThread == this) {
                if (inputStream == null) {
                    return;
                }
                try {
                    // Reading a single byte first makes the thread block until a reply begins.
                    byte[] lengthBuffer = new byte[1];
                    available = inputStream.read(lengthBuffer);
                    // A fresh 5129-byte buffer is used for each chunk; onDataReceived copies only
                    // the bytes actually read.
                    byte[] dataBuffer = new byte[5129];
                    Log.d("ReadThread", "size:" + available);
                    // A chunk is processed only if the first read delivered a byte; otherwise the
                    // loop reads again.
                    if (available > 0) {
                        try {
                            // The pause gives the module time to send the rest of the frame; bytes
                            // that still arrive late come as later chunks and are joined in
                            // dataList.
                            Thread.sleep(50);
                            int read = inputStream.read(dataBuffer);
                            // readParts is static and used only here; clearing it after each merge
                            // keeps earlier chunks out of the next one.
                            readParts.add(lengthBuffer);
                            readParts.add(dataBuffer);
                            byte[] data = ByteUtil.mergeBytes(readParts);
                            readParts.clear();

                            // The size counts the first byte plus the second read. For example,
                            // nine bytes read gives a size of 10, and onDataReceived copies those
                            // 10 from the merged array; a -1 from read becomes 1 through Math.abs,
                            // giving a size of 2.
                            onDataReceived(data, Math.abs(read) + 1);
                        } catch (InterruptedException e) {
                            // An interrupt from closePort during the sleep lands here; the chunk
                            // is dropped, and the loop condition then finds readThread replaced.
                            e.printStackTrace();
                        }
                    }
                } catch (IOException e) {
                    // A failed read ends this thread; a new one is created only when the port is
                    // reopened.
                    e.printStackTrace();
                    return;
                }
            }
        }
    }


    /**
     * One-shot thread that writes the current command frame once while holding writeLock; a failed
     * write is only printed and is not retried.
     */
    class WriteThread extends Thread {
        @Override
        public void run() {
            synchronized (writeLock) {
                try {
                    if (outputStream != null) {
                        outputStream.write(command);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null, so the service cannot be bound and is driven only by started intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Maps each known action either to a setup of the request fields followed by dispatchCommand,
     * or to the close-search frame. Intents without an action, and actions not listed here, do
     * nothing beyond the base call.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null || intent.getAction() == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        // Only opens the port and starts the read thread when the port is closed; it sends no
        // command and, unlike onCreate and dispatchCommand, leaves isRead and statusText
        // unchanged.
        if (intent.getAction().equals("com.belvolix.cardServer.SerialPort.OPEN")) {
            try {
                if (serialPort == null) {
                    serialPort = SerialPortUtil.getInstance().openSerialPort();
                    outputStream = serialPort.getOutputStream();
                    inputStream = serialPort.getInputStream();

                    /* Create a receiving thread */
                    readThread = new ReadThread();
                    readThread.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (intent.getAction().equals("com.belvolix.jso.cardServer.open")) {
            try {
                // getStringExtra yields null for a missing extra, and that null replaces the
                // defaults of address and password. CARD_TYPE must be present because
                // sendCardCommand upper-cases it.
                this.cardType = intent.getStringExtra("CARD_TYPE");
                this.address = intent.getStringExtra("addr");
                this.password = intent.getStringExtra("pwd");
                this.uidFlag = intent.getBooleanExtra("isUid", false);
                this.m1TagName = intent.getStringExtra("m1Tag");
                this.psamFlag = intent.getBooleanExtra("isPsam", false);

                // Clears any check mode left from an earlier detection, so the reply is parsed as
                // a card read.
                this.checkMode = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
            dispatchCommand();
        } else if (intent.getAction().equals("com.belvolix.jso.cardServer.close")) {
            // Stops the search without closing the port; the read thread keeps running.
            sendCloseCommand();
        } else if (intent.getAction().equals("com.belvolix.jso.cardServer.checkModule")) {
            //模块检测
            if (readCardType == 16) {
                // In state 16 the close-search frame is queued and the calling thread waits 1.5 s
                // before the detection frame is written.
                sendCloseCommand();
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            checkMode = true;
            // pasmCmdType -1 with onlynowsam false makes dispatchCommand send detect type 4, and
            // makes onDataReceived take the module-detection branch.
            pasmCmdType = -1;
            onlynowsam = false;
            dispatchCommand();
        } else if (intent.getAction().equals("com.belvolix.jso.cardServer.PASM")) {
            //PSAM检测
            if (readCardType == 16) {
                sendCloseCommand();
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            onlynowsam = false;
            checkMode = true;
            // A missing PASM_TYPE gives -1, which turns this request into a plain module check.
            pasmCmdType = intent.getIntExtra("PASM_TYPE", -1);
            dispatchCommand();
        } else if (intent.getAction().equals("com.belvolix.jso.cardServer.read.SAM")) {
            //只读SAM号
            if (readCardType == 16) {
                sendCloseCommand();
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            checkMode = true;
            pasmCmdType = -1;
            // With pasmCmdType at -1, onlynowsam true selects detect type 5 and the SAM-number
            // branch of onDataReceived.
            onlynowsam = true;
            dispatchCommand();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends the request described by checkMode, pasmCmdType, onlynowsam and cardType, first
     * reopening the port if it is closed, for example after a native read or a check result closed
     * it. Open failures are swallowed, and writeCommand then does nothing.
     */
    private void dispatchCommand() {
        if (serialPort == null) {
            try {
                serialPort = SerialPortUtil.getInstance().openSerialPort();
                outputStream = serialPort.getOutputStream();
                inputStream = serialPort.getInputStream();

                /* Create a receiving thread */
                readThread = new ReadThread();
                readThread.start();

                isRead = false;

                statusText = "";
            } catch (SecurityException | IOException | InvalidParameterException e) {
            }
        }

        // Drops fragments left from an earlier exchange so they are not merged into the reply to
        // this command. Locked like onDataReceived, which adds to and merges the list.
        synchronized (this) {
            dataList.clear();
        }

        // Order of precedence: an explicit PSAM type first, then SAM-only (type 5), then module
        // detection (type 4).
        if (checkMode) {
            if (pasmCmdType != -1) {
                sendDetectCommand(pasmCmdType);
            } else if (onlynowsam) {
                sendDetectCommand(5);
            } else {
                sendDetectCommand(4);
            }
        } else {
            // In state 16 no search frame is sent, and isRead is left as it is.
            if (readCardType != 16) {
                // Clearing isRead lets the next reply choose the card type afresh.
                isRead = false;
                sendCardCommand(cardType);
            }
        }
    }

    //检测指令
    private void sendDetectCommand(int cmdType) {
        // Builds the frame for the given detection type and passes it to writeCommand. Only -1 and
        // 1 to 5 have a frame; any other value leaves commandStr empty, and that empty string is
        // what gets converted and written.
        String commandStr = "";
        switch (cmdType) {
            case -1:
                commandStr = FrameUtil.buildFrame("A450");
                break;
            case 1:
                commandStr = FrameUtil.buildFrame("740D");
                break;
            case 2:
                commandStr = FrameUtil.buildFrame("740E");
                break;
            case 3:
                commandStr = FrameUtil.buildFrame("A1");
                break;
            case 4:
                commandStr = FrameUtil.buildFrame("A804");
                break;
            case 5:
                commandStr = FrameUtil.buildFrame("B6");
                break;
        }
        LoggerUtil.i_file("检测指令 :" + commandStr);
        command = HexConverter.hexToBytes(commandStr);
        writeCommand();
    }

    /**
     * Adds a value for each letter of cardType, ignoring case: A 2, B 4, C 8, D 16, and E or S 32.
     * For example, "AB" gives 6 and "CE" gives 40; other characters add nothing, and a repeated
     * letter adds again, so "AA" gives 4. Formatting the sum as two decimal digits and parsing it
     * back yields the same int, which intToHex appends to A800.
     */
    private void sendCardCommand(String cardType) {
        char[] array = cardType.toUpperCase().toCharArray();
        int type = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i] == 'A') {
                type += 2;
            } else if (array[i] == 'B') {
                type += 4;
            } else if (array[i] == 'C') {
                type += 8;
            } else if (array[i] == 'D') {
                type += 16;
            } else if (array[i] == 'E') {
                type += 32;
            } else if (array[i] == 'S') {
                type += 32;
            }
        }
        String typeHex = ByteUtil.intToHex(Integer.parseInt(String.format("%02d", type)));
        final String s = FrameUtil.buildFrame("A800" + typeHex);
        command = HexConverter.hexToBytes(s);
        // Starts classification from 0 for the new search reply; a reply that fits no type leaves
        // it at 0, and the type switch in onDataReceived has no branch for 0.
        readCardType = 0;
        LoggerUtil.i_file("指令 :" + s);
        writeCommand();
    }

    /**
     * Does nothing while the port is closed. Otherwise it interrupts and drops any previous write
     * thread, then starts a new one for the current command; the order of the writes themselves is
     * kept by writeLock.
     */
    private void writeCommand() {

        if (serialPort == null) {
            return;
        }

        if (writeThread != null) {
            if (!writeThread.isInterrupted()) {
                writeThread.interrupt();
            }
            writeThread = null;
        }
        // The null check inside the class lock lets only one caller start a thread between the
        // check and the assignment.
        synchronized (WriteThread.class) {
            if (writeThread == null) {
                writeThread = new WriteThread();
                writeThread.start();
            }
        }
    }

    /**
     * 收到数据
     *
     * @param data
     * @param size
     */
    private synchronized void onDataReceived(final byte[] data, final int size) {
        // The object lock keeps chunk handling apart from the clear in dispatchCommand. Each call
        // stores the first size bytes of its chunk and waits for more until FrameUtil.isComplete
        // accepts that chunk; it then merges all stored chunks and parses them by fixed positions.
        // Byte 6 chooses between the success and error branches, and the payload is the hex from
        // offset 14 (byte 7) up to four characters before the end, which drops the last two bytes.
        // For example, a 12-byte frame gives 24 hex digits and payload substring(14, 20), that is
        // bytes 7 to 9.
        byte[] destBuffer = new byte[size];

        System.arraycopy(data, 0, destBuffer, 0, size);

        dataList.add(destBuffer);

        // Only the newest chunk is checked for completeness, while the whole list is merged below.
        if (!FrameUtil.isComplete(destBuffer)) {
            return;
        }

        try {
            if (checkMode) {
                if (onlynowsam) {
                    ArrayList<byte[]> alist = dataList;
                    if (alist != null) {
                        byte[] data2 = ByteUtil.mergeBytes(alist);
                        final String hexDate = ByteUtil.bytesToHex(data2);
                        // Frames whose hex does not begin with the fafbfcfd header produce no
                        // result, and the list is still cleared at the end of the method.
                        Pattern framePattern = Pattern.compile("^fafbfcfd+(.*?)+");
                        Matcher matcher = framePattern.matcher(hexDate.toLowerCase());
                        if (matcher.find()) {
                            LoggerUtil.i_file("samid:" + hexDate);
                            // Cleared before the result goes out, so a later check-mode frame
                            // takes the module branch.
                            onlynowsam = false;
                            CardCheckResult data1 = new CardCheckResult();
                            // When byte 4 is above 10, GenSAMID turns the payload bytes into the
                            // SAM bytes, and these are read as text in the platform default
                            // charset.
                            if ((data2[4] & 0xFF) > 10) {//返回sam卡号
                                int cnt = 14;
                                String sam = hexDate.substring(cnt, hexDate.length() - 4);
                                byte[] samidbyte = CardDecipherUtil.GenSAMID(ByteUtil.hexToBytes(sam));
                                String samid = new String(samidbyte);


                                data1.setCheckType(2);
                                data1.setSAMID(samid);
                                data1.setResultCode("00000");

                            } else {
                                // Without a payload, a byte 6 of 0xFE reports failure (99999); any
                                // other value reports success with an empty SAM.
                                if ((data2[6] & 0xFF) == 0xFE) {
                                    data1.setCheckType(2);
                                    data1.setSAMID("");
                                    data1.setResultCode("99999");
                                } else {
                                    data1.setCheckType(2);
                                    data1.setSAMID("");
                                    data1.setResultCode("00000");
                                }
                            }

                            // broadcastCheckResult also closes the port, so the next request
                            // reopens it.
                            broadcastCheckResult(data1);
                        }
                    }
                } else {
                    ArrayList<byte[]> alist = dataList;
                    if (alist != null) {
                        byte[] data2 = ByteUtil.mergeBytes(alist);
                        final String hexDate = ByteUtil.bytesToHex(data2);
                        Pattern framePattern = Pattern.compile("^fafbfcfd+(.*?)+");
                        Matcher matcher = framePattern.matcher(hexDate.toLowerCase());
                        if (matcher.find()) {
                            LoggerUtil.i_file("module:" + hexDate);
                            // A pasmCmdType of -1 means module detection; any other value means a
                            // PSAM slot check.
                            if (pasmCmdType == -1) {
                                if (data2[6] == 0) {
                                    CardCheckResult data1 = new CardCheckResult();
                                    // hexToString turns the payload hex into text, which is kept
                                    // in static hexString and sent together with the flag list
                                    // already stored in modileInfo.
                                    if ((data2[4] & 0xFF) > 10) {
                                        int cnt = 14;
                                        String module = hexDate.substring(cnt, hexDate.length() - 4);
                                        module = ByteUtil.hexToString(module);
                                        hexString = module;
                                        data1.setCheckType(1);
                                        data1.setHexInfo(module);
                                        data1.setModuleInfo(modileInfo);
                                        data1.setResultCode("00000");
                                        broadcastCheckResult(data1);
                                    } else {
                                        int index = 7;
                                        // Dropping the first and last characters of byte 7's bit
                                        // string leaves the middle flags, and the first three of
                                        // them are tested. For example, "01010000" leaves
                                        // "101000", which gives "D2,D1,A,B,C"; A, B and C are
                                        // appended whenever flagBits is not empty.
                                        String status = ByteUtil.byteToBits(data2[index]);
                                        String flagBits = status.substring(1, status.length() - 1);

                                        String modules = "";
                                        if (!TextUtils.isEmpty(flagBits)) {
                                            StringBuilder field = new StringBuilder();
                                            char[] flags = flagBits.toCharArray();
                                            if (flags[0] == '1') {
                                                field.append("D2,");
                                            }
                                            if (flags[1] == '1') {
                                                field.append("E,");
                                            }
                                            if (flags[2] == '1') {
                                                field.append("D1,");
                                            }
                                            field.append("A,B,C");
                                            modules = field.toString();
                                        }
                                        modileInfo = modules;

                                        // No result is broadcast here and the port stays open; the
                                        // reply to detect type 3 comes back through this same
                                        // branch, because checkMode stays true and pasmCmdType
                                        // stays -1.
                                        sendDetectCommand(3);
                                    }
                                } else {
                                    // A nonzero byte 6 fails the module check with 99999.
                                    CardCheckResult data1 = new CardCheckResult();
                                    data1.setCheckType(1);
                                    data1.setResultCode("99999");
                                    broadcastCheckResult(data1);
                                }
                            } else {
                                //卡座1、卡座2 检测PSAM卡
                                CardCheckResult data1 = new CardCheckResult();
                                // Success needs byte 6 equal to 0 and byte 7 equal to 0x3B, and
                                // then the payload hex is reported. Slot 1 sets check type 3 and
                                // slot 2 sets check type 4; any other pasmCmdType leaves the type
                                // and text unset but still sends the result code.
                                if (data2[6] == 0) {
                                    String pSamId = "NULL";
                                    if (data2[7] == 0x3B) {
                                        int cnt = 14;
                                        pSamId = hexDate.substring(cnt, hexDate.length() - 4);
                                        switch (pasmCmdType) {
                                            case 1:
                                                pSamId = "卡座: 1 检测PSAM卡: " + pSamId;
                                                data1.setCheckType(3);
                                                data1.setpSam(pSamId);
                                                break;
                                            case 2:
                                                pSamId = "卡座: 2 检测PSAM卡: " + pSamId;
                                                data1.setCheckType(4);
                                                data1.setpSam(pSamId);
                                                break;
                                        }
                                        data1.setResultCode("00000");
                                    } else {
                                        switch (pasmCmdType) {
                                            case 1:
                                                pSamId = "卡座: 1 检测PSAM卡: " + pSamId;
                                                data1.setCheckType(3);
                                                data1.setpSam(pSamId);
                                                break;
                                            case 2:
                                                pSamId = "卡座: 2 检测PSAM卡: " + pSamId;
                                                data1.setCheckType(4);
                                                data1.setpSam(pSamId);
                                                break;
                                        }
                                        data1.setResultCode("99999");
                                    }
                                    broadcastCheckResult(data1);
                                } else {
                                    String pSamId = "NULL";
                                    switch (pasmCmdType) {
                                        case 1:
                                            pSamId = "卡座: 1 检测PSAM卡: " + pSamId;
                                            data1.setCheckType(3);
                                            data1.setpSam(pSamId);
                                            break;
                                        case 2:
                                            pSamId = "卡座: 2 检测PSAM卡: " + pSamId;
                                            data1.setCheckType(4);
                                            data1.setpSam(pSamId);
                                            break;
                                    }
                                    data1.setResultCode("99999");
                                    broadcastCheckResult(data1);
                                }
                                // Reset so the next check-mode frame is parsed as module
                                // detection, unless a new PASM request sets it again.
                                pasmCmdType = -1;
                            }
                        }
                    }
                }


            } else {
                ArrayList<byte[]> alist = dataList;
                if (alist != null) {

                    byte[] data2 = ByteUtil.mergeBytes(alist);
                    final String hexDate = ByteUtil.bytesToHex(data2);

                    Pattern framePattern = Pattern.compile("^fafbfcfd+(.*?)+");
                    Matcher matcher = framePattern.matcher(hexDate.toLowerCase());
                    if (matcher.find()) {
                        if (readCardType != 16) {
                            LoggerUtil.i_file("jSoCardhex:" + hexDate);
                        } else {
                            LoggerUtil.i("jSoCardhex:" + hexDate);
                        }
                        // Only a zero byte 6 leads to parsing; any other value is logged and
                        // reported through reportError for the current readCardType.
                        if (data2[6] == 0) {
                            // The third-last and fourth-last bytes carry the search result: if
                            // either equals 22 the service enters state 16, otherwise the
                            // third-last byte picks the type.
                            byte readCDDValue = data2[data2.length - 3];
                            byte cdd = data2[data2.length - 4];

                            // Classification runs only while isRead is false, which
                            // dispatchCommand sets before each search.
                            if (!isRead) {
                                if (readCDDValue != 22 && cdd != 22) {
                                    switch (readCDDValue) {
                                        case 1:
                                            readCardType = 1;
                                            readType = -2;
                                            isRead = true;
                                            break;
                                        case 2:
                                            readCardType = 2;
                                            readType = -2;
                                            isRead = true;
                                            break;
                                        case 3:
                                            // Type 3 is taken when byte 5 is nonzero or byte 4 is
                                            // above 5, and type 4 when byte 4 is above 5.
                                            // Otherwise readCardType keeps its value, 0 after a
                                            // fresh search, and the frame is only cleared.
                                            int index = 4;
                                            int index1 = 5;
                                            int size0 = data2[index1] & 0xFF;
                                            int size1 = data2[index] & 0xFF;
                                            if (size0 > 0) {
                                                readCardType = 3;
                                            } else if (size1 > 5) {
                                                readCardType = 3;
                                            }
                                            break;
                                        case 4:
                                            int index3 = 4;
                                            int size2 = data2[index3] & 0xFF;
                                            if (size2 > 5) {
                                                readCardType = 4;
                                            }
                                            break;
                                        case 5:
                                            LoggerUtil.i_file("寻到身份证，开始读卡");
                                            isRead = true;
                                            readCardType = 5;
                                            idNowType = 1;
                                            sfzh = null;
                                            break;
                                        // Value 6 uses the type 2 path but starts at readType -4
                                        // instead of -2.
                                        case 6:
                                            readCardType = 2;
                                            readType = -4;
                                            isRead = true;
                                            break;
                                        case 22:
                                            readCardType = 16;
                                            break;
                                        case 0:
                                            readCardType = -1;
                                            break;
                                        // Unknown values clear the buffered chunks and return at
                                        // once, leaving readCardType and isRead unchanged, so the
                                        // next reply is classified again.
                                        default:
                                            dataList.clear();
                                            return;
                                    }
                                } else {
                                    readCardType = 16;
                                }
                            }
                            if (readCardType != 16) {
                                LoggerUtil.i_file("卡类型readCardType:" + readCardType);
                            }
                            // 14 is the hex offset of byte 7, where every payload substring below
                            // starts.
                            int cnt = 14;
                            switch (readCardType) {
                                case -1:
                                    // Type -1 (search value 0) only closes the port and sends no
                                    // broadcast.
                                    closePort();//关闭连接
                                    break;
                                case 1:
                                    // The port is closed first so CardNativeUtil can open the same
                                    // port and baud rate; the service's own port stays closed
                                    // until dispatchCommand reopens it.
                                    closePort();//关闭连接
                                    CardNativeUtil.getInstance().setLog(1);
                                    CardNativeUtil.getInstance().openSerial(SerialPortUtil.port, SerialPortUtil.baudrate);//打开串口
                                    LoggerUtil.i("m1Tag: " + m1TagName);
                                    // m1TagName selects the native read: JINAN reads a 4442 card,
                                    // FJSSC reads with readTSicardNingbo, and any other value
                                    // reads a chip card with a bank-card fallback.
                                    if (!TextUtils.isEmpty(m1TagName) && m1TagName.equals("JINAN")) {
                                        CardNativeReturnData info4442 = CardNativeUtil.getInstance().read4442();
                                        CardInfo cardInfo4442 = new CardInfo();
                                        if (info4442 != null) {
                                            if (info4442.errorMsg.contains("上电失败")) {
                                                cardInfo4442.setResultCode("10001");
                                            } else {
                                                // The three fields arrive as hex and are decoded as
                                                // GBK; if GBK is not supported, they stay unset and
                                                // the result becomes 99999.
                                                byte[] cardNo = ByteUtil.hexToBytes(info4442.cardNo);
                                                byte[] idCode = ByteUtil.hexToBytes(info4442.idCode);
                                                byte[] name = ByteUtil.hexToBytes(info4442.name);

                                                String cardNoDec = "";
                                                String idCodeDec = "";
                                                String nameDec = "";
                                                try {
                                                    cardNoDec = new String(cardNo, "gbk");
                                                    idCodeDec = new String(idCode, "gbk");
                                                    nameDec = new String(name, "gbk");

                                                    cardInfo4442.setCardNo(cardNoDec);
                                                    cardInfo4442.setBackup01(info4442.idCardNo);
                                                    cardInfo4442.setCardNoSN(idCodeDec);
                                                    cardInfo4442.setCardName(nameDec);

                                                } catch (UnsupportedEncodingException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                        // A null info4442 still sends an empty CardInfo, which
                                        // broadcastCardInfo reports as 99999.
                                        broadcastCardInfo(cardInfo4442, "1");
                                    } else if (!TextUtils.isEmpty(m1TagName) && m1TagName.equals("FJSSC")) {
                                        CardNativeReturnData item = CardNativeUtil.getInstance().readTSicardNingbo();
                                        LoggerUtil.i(FastJsonUtil.toJson(item));
                                        // A null item sends no result at all.
                                        if (item != null) {
                                            CardInfo card = new CardInfo();
                                            if (item.resultCode == 0) {
                                                if (!TextUtils.isEmpty(item.cardNo)) {
                                                    String cardNo = item.cardNo;
                                                    // Fields are taken by position: 0 computer id, 1
                                                    // card number, 2 ID number, 3 encoded name, 4 sex, 5
                                                    // district. With fewer than six fields an index
                                                    // exception is thrown, caught at the end and
                                                    // reported as a type 1 error.
                                                    String[] split = cardNo.split("\\|");
                                                    card.setComputerId(split[0]);
                                                    card.setIdCardNo(split[2]);
                                                    card.setCardNo(split[1]);
                                                    card.setCardName(EncodingUtil.decode(split[3]));
                                                    card.setSex(split[4]);
                                                    card.setDistrictCode(split[5]);
                                                    broadcastCardInfo(card, "1");
                                                } else {
                                                    broadcastCardInfo(null, "1");
                                                }
                                            } else {
                                                broadcastCardInfo(null, "1");
                                            }
                                        }
                                    } else {
                                        CardNativeReturnData info = CardNativeUtil.getInstance().readChipCard(psamFlag);

                                        if (info != null) {
                                            CardInfo cardInfo = new CardInfo();
                                            //00：成功  其他失败
                                            if (info.resultCode == 0) {
                                                if (!TextUtils.isEmpty(info.cardNo)) {
                                                    //卡号;
                                                    cardInfo.setCardNo(info.cardNo);
                                                }
                                                if (!TextUtils.isEmpty(info.idCardNo)) {
                                                    //身份证号
                                                    cardInfo.setIdCardNo(info.idCardNo.trim());
                                                }

                                                // Sex is derived from the ID number by
                                                // CardDecipherUtil.checkCardSex.
                                                if (!TextUtils.isEmpty(info.idCardNo)) {
                                                    //性别
                                                    cardInfo.setSex(CardDecipherUtil.checkCardSex(info.idCardNo));
                                                }
                                                if (!TextUtils.isEmpty(info.ssckey)) {
                                                    //备注
                                                    cardInfo.setBackup01(info.ssckey.trim());
                                                }
                                                if (!TextUtils.isEmpty(info.name)) {
                                                    //姓名
                                                    cardInfo.setCardName(EncodingUtil.decode(info.name.trim()));
                                                }

                                                if (!TextUtils.isEmpty(info.districtCode)) {
                                                    cardInfo.setDistrictCode(info.districtCode.trim());
                                                }
                                                broadcastCardInfo(cardInfo, "1");
                                            } else {
                                                //读取失败时改读银行卡
                                                CardNativeReturnData bank = CardNativeUtil.getInstance().readBank();

                                                if (bank != null) {
                                                    CardInfo bankCard = new CardInfo();
                                                    if (!TextUtils.isEmpty(bank.cardNo)) {
                                                        bankCard.setCardNo(bank.cardNo);
                                                    }
                                                    broadcastCardInfo(bankCard, "1");
                                                } else {
                                                    broadcastCardInfo(null, "1");
                                                }
                                            }
                                        }

                                    }
                                    break;
                                case 2:
                                    switch (readType) {
                                        case -1:
                                            //读UID
                                            readType++;
                                            this.uid = hexDate.substring(cnt, hexDate.length() - 4);

                                            // The address goes out as two lower-case hex digits of
                                            // its decimal value, so "60" becomes "3c".
                                            command = HexConverter.hexToBytes(FrameUtil.buildFrame("24" + String.format("%02x", Integer.parseInt(address))));
                                            writeCommand();
                                            break;
                                        case -2:
                                            //读密码
                                            if (!TextUtils.isEmpty(password) && !TextUtils.isEmpty(address)) {
                                                // The key frame carries the address divided by 4 as
                                                // two hex digits and the first 12 password
                                                // characters; the default "60" gives 15, sent as
                                                // "0f".
                                                int pwdAddr = Integer.parseInt(address) / 4;
                                                String pAddress = String.format("%02x", pwdAddr);
                                                command = HexConverter.hexToBytes(FrameUtil.buildFrame("2360" + pAddress + password.substring(0, 12)));
                                                writeCommand();

                                                readType++;
                                            } else {
                                                // Without an address or password, frame 29 is sent
                                                // and readType -11 collects the status replies.
                                                sendStatusCommand();

                                                readType = -11;
                                            }
                                            break;
                                        case -3:
                                            //读余额
                                            CardInfo balanceInfo = new CardInfo();
                                            // The payload is reported as the card number with type
                                            // "2"; readType stays at -3 until a type 2 or 6 search
                                            // reply sets it again.
                                            balanceInfo.setCardNo(hexDate.substring(cnt, hexDate.length() - 4).trim());

                                            broadcastCardInfo(balanceInfo, "2");
                                            break;
                                        case -4:
                                            // From -4 frame 21 is sent and the step moves to -3,
                                            // so its reply is reported like the -3 case.
                                            command = HexConverter.hexToBytes(FrameUtil.buildFrame("21"));
                                            writeCommand();
                                            readType++;
                                            break;
                                        case -11:
                                            //访问状态
                                            if (partIndex == 0 || partIndex == 1 || partIndex == 2) {
                                                // partIndex counts status replies: each of the first
                                                // three is kept in temp01 to temp03 and triggers
                                                // another status frame, and the fourth is reported
                                                // only when the three kept replies are identical.
                                                // broadcastCardInfo, which reportError also calls,
                                                // sets partIndex back to 0.
                                                switch (partIndex) {
                                                    case 0:
                                                        temp01 = hexDate;
                                                        break;
                                                    case 1:
                                                        temp02 = hexDate;
                                                        break;
                                                    case 2:
                                                        temp03 = hexDate;
                                                        break;
                                                }

                                                partIndex = partIndex + 1;
                                                sendStatusCommand();
                                                break;
                                            } else {
                                                //比较temp01 temp02 temp03
                                                if (!temp01.equals(temp02) || !temp02.equals(temp03)) {
                                                    // Differing status replies fail the read.
                                                    reportError(readCardType);
                                                    break;
                                                }

                                                CardInfo cardInfo = new CardInfo();
                                                cardInfo.setCardNo(hexDate.substring(cnt, hexDate.length() - 4).trim());

                                                broadcastCardInfo(cardInfo, "2");
                                            }
                                            break;
                                        case 0:
                                            // Step 0 reports the UID kept at step -1 together with
                                            // this payload, then goes back to -2.
                                            String cardNo = hexDate.substring(cnt, hexDate.length() - 4);
                                            CardInfo uidInfo = new CardInfo();
                                            uidInfo.setUid(this.uid);
                                            uidInfo.setCardNo(cardNo);
                                            readType = -2;
                                            broadcastCardInfo(uidInfo, "2");
                                            break;
                                    }
                                    break;
                                case 3:
                                    // The payload bytes and m1TagName go to
                                    // CardDecipherUtil.readCt, and the CardInfo it returns is
                                    // reported as type "3".
                                    String trackHex = hexDate.substring(cnt, hexDate.length() - 4).trim();

                                    broadcastCardInfo(CardDecipherUtil.readCt(ByteUtil.hexToBytes(trackHex), m1TagName), "3");

                                    break;
                                case 4:
                                    String scanHex = hexDate.substring(cnt, hexDate.length() - 4).trim();

                                    CardInfo cardInfo = new CardInfo();

                                    byte[] readBuffer = ByteUtil.hexToBytes(scanHex);

                                    // Byte 1 of the payload gives the text length and the text
                                    // starts at byte 2; with a length of 5, bytes 2 to 6 are
                                    // decoded as GBK. A length beyond the buffer throws and is
                                    // reported as a type 4 error.
                                    byte[] textBytes = new byte[readBuffer[1] & 0xFF];
                                    System.arraycopy(readBuffer, 2, textBytes, 0, textBytes.length);
                                    String readStr = new String(textBytes, "gbk");
                                    // The Java literal is a single backslash; text that starts
                                    // with it loses its first 7 characters.
                                    if (readStr.startsWith("\\")) {
                                        cardInfo.setCardNo(readStr.substring(7));
                                    } else {
                                        cardInfo.setCardNo(readStr);
                                    }

                                    broadcastCardInfo(cardInfo, "4");
                                    break;
                                case 5:
                                    // The port is closed so the native library can open it for
                                    // readIDCard2; a null result throws at resultCode and is
                                    // reported as a type 5 error by the catch.
                                    closePort();//关闭连接
                                    Log.e("HiLoCardServer", "--------");
                                    CardInfo cardInfo2 = new CardInfo();
                                    CardNativeUtil.getInstance().openSerial(SerialPortUtil.port, SerialPortUtil.baudrate);//打开串口
                                    CardNativeReturnData idCard = CardNativeUtil.getInstance().readIDCard2();
                                    Log.e("HiLoCardServer", "idCard.resultCode:" + idCard.resultCode);
                                    if (idCard.resultCode == 0) {
                                        cardInfo2.setAddress(idCard.address);
                                        cardInfo2.setCardName(idCard.name);
                                        cardInfo2.setCardNo(idCard.cardNo);
                                        cardInfo2.setIdCardNo(idCard.idCardNo);
                                        cardInfo2.setEffectDate(idCard.effectDate);
                                        cardInfo2.setExpireDate(idCard.expireDate);
                                        cardInfo2.setDepartment(idCard.department);
                                        cardInfo2.setNation(idCard.nation);
                                        cardInfo2.setSex(idCard.sex);
                                        cardInfo2.setCardTypeZH("身份证");
                                        byte[] bmpbyte = idCard.bmpFile;
                                        byte[] decodedBytes = this.raw;
                                        String copyright = "";

                                        // RAW2BMP converts the raw photo into outData and then
                                        // builds it into this.raw as a BMP; BitmapFactory decodes
                                        // that buffer, and the image is stored in backup01 as
                                        // Base64.
                                        byte[] outData = new byte[38556];
                                        RAW2BMP.HS_RAW2BMP(bmpbyte, outData, 602);
                                        RAW2BMP.buildBmp(outData, decodedBytes, copyright);

                                        cardInfo2.setBackup01(CardDecipherUtil.bitmapToBase64(
                                                BitmapFactory.decodeByteArray(this.raw, 0, this.raw.length)));

                                        broadcastCardInfo(cardInfo2, "5");
                                    } else {
                                        broadcastCardInfo(null, "5");
                                    }

                                    break;
                            }
                        } else {
                            LoggerUtil.e_file("jSoCardhex--error :" + hexDate);
                            //错误报文
                            reportError(readCardType);
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any exception while parsing, including index errors from short frames, is reported
            // as a failure for the current readCardType.
            e.printStackTrace();

            //错误报文
            reportError(readCardType);
        }

        // Cleared after every complete frame, so the next reply starts a fresh merge.
        dataList.clear();
    }

    /**
     * Sends the check result as JSON in the cardData extra and then closes the port, so the next
     * request reopens it with a new read thread.
     */
    private void broadcastCheckResult(CardCheckResult cardInfo) {
        Intent intent = new Intent();
        intent.putExtra("cardData", FastJsonUtil.toJson(cardInfo));
        intent.setAction("com.belvolix.CARD_CHECK");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        closePort();
    }

    /**
     * Every card result passes through here. A null object becomes a bare 99999 result, a
     * non-empty card number other than "Random code" gets 00000, and anything else gets 99999; the
     * type string is set in all three cases. Unlike broadcastCheckResult, it leaves the port open.
     */
    private void broadcastCardInfo(CardInfo cardObj, String type) {
        this.errorCount = 0;
        // Every read ends here, so the next status polling starts again from its first reply.
        this.partIndex = 0;

        if (cardObj == null) {
            cardObj = new CardInfo();
            cardObj.setCardType(type);
            cardObj.setResultCode("99999");
        } else if (!TextUtils.isEmpty(cardObj.getCardNo()) && !cardObj.getCardNo().equals("Random code")) {
            cardObj.setCardType(type);
            cardObj.setResultCode("00000");
        } else {
            //没有读到卡信息
            cardObj.setCardType(type);
            cardObj.setResultCode("99999");
        }
        String json = FastJsonUtil.toJson(cardObj);

        LoggerUtil.e_file(json);
        Intent intent = new Intent();
        intent.putExtra("cardData", json);
        intent.setAction("com.belvolix.CARD_DATA");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Maps readCardType to the result type string: 1 to 5 keep their own number, and every other
     * value, including -1, 0 and 16, is reported as type "2".
     */
    private void reportError(int errorCode) {
        switch (errorCode) {
            case 1:
                broadcastCardInfo(null, "1");
                break;
            case 2:
                broadcastCardInfo(null, "2");
                break;
            case 3:
                broadcastCardInfo(null, "3");
                break;
            case 4:
                broadcastCardInfo(null, "4");
                break;
            case 5:
                broadcastCardInfo(null, "5");
                break;
            default:
                broadcastCardInfo(null, "2");
                break;
        }
    }

    /**
     * In state 16 only the close-search frame is queued and the port is not closed here; in every
     * other state the port is closed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (readCardType == 16) {
            sendCloseCommand();
        } else {
            closePort();
        }
    }

    /**
     * The interrupt wakes the read thread only while it sits in its 50 ms pause; otherwise the
     * thread leaves its loop after the read it is blocked in returns.
     */
    private void closePort() {
        if (readThread != null) {
            readThread.interrupt();
            // Dropping readThread ends ReadThread's loop after its current read, and nulling
            // serialPort makes dispatchCommand reopen the port.
            readThread = null;
        }
        SerialPortUtil.getInstance().closeSerialPort();
        serialPort = null;
    }

    /**
     * Writes the close-search frame like any other command; readCardType is not changed here, only
     * by a later classified reply or by sendCardCommand.
     */
    private void sendCloseCommand() {
        String closeCommand = FrameUtil.buildFrame("A801FF");
        LoggerUtil.i_file("关闭寻卡指令：" + closeCommand);
        command = HexConverter.hexToBytes(closeCommand);
        writeCommand();
    }

    /**
     * Status frame used for the four-reply polling at readType -11.
     */
    private void sendStatusCommand() {
        command = HexConverter.hexToBytes(FrameUtil.buildFrame("29"));
        writeCommand();
    }

    //状态读取次数
    private int partIndex = 0;

    /**
     * Static scratch list shared by all ReadThread instances, used to join the first byte and the
     * rest of each chunk.
     */
    private static ArrayList<byte[]> readParts = new ArrayList<>();
}
