/*
 * Runs a firmware update over a serial port: a start intent reads the file at FILE_PATH, splits it
 * into 1024-byte chunks, opens the port and sends the D0 start command, and a handler message 3.5
 * s later sets ready and sends D0 again. ReceiveThread then treats each valid reply whose byte 6
 * is zero as an acknowledgement and answers with the next chunk framed by buildFrame, then with
 * the D2 end command, and finally stops the service. Every outgoing frame goes through setCommand,
 * which stores it in command, waits 200 ms and starts a fresh SendThread to write it. Progress,
 * failure (-1) and completion (101) are reported through broadcastPercent.
 */
package com.lorrera.card;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.lorrera.card.tool.LoggerUtil;
import com.lorrera.serialporttool.SerialPort;
import com.lorrera.serialporttool.util.ByteUtil;
import com.lorrera.serialporttool.util.CommandUtil;
import com.lorrera.serialporttool.util.FileUtil;
import com.lorrera.serialporttool.util.FrameUtil;
import com.lorrera.serialporttool.util.SerialPortUtil;
import com.lorrera.serialporttool.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//固件升级服务
public class HiUpdateHexServer extends Service {
    /**
     * Written by SendThread; stays null until openSerialPort succeeds, and startSending then does
     * nothing.
     */
    protected OutputStream outputStream; // 上位机串口输出流
    /**
     * Non-null once the port is open; openSerialPort uses it to skip reopening, and startSending
     * uses it to decide whether to send at all.
     */
    protected SerialPort serialPort; // 串口
    private InputStream inputStream;
    private ReceiveThread receiveThread; // 读串口数据线程
    private SendThread sendThread; // 发送数据线程
    private final Object sendLock = new Object();// 同步锁
    /**
     * Frame the next SendThread writes; setCommand replaces it before every send, from both the
     * main thread and ReceiveThread.
     */
    private byte[] command;
    private String filePath;
    private byte[] fileData;
    /**
     * Number of 1024-byte chunks in fileData, rounded up.
     */
    private int totalChunks;
    /**
     * Counts down from totalChunks as chunks go out; 0 means the end command is next and -1 means
     * it has been sent.
     */
    private int remainingChunks;
    /**
     * Set only by UpdateHandler; acknowledgements that arrive before it are logged but send
     * nothing.
     */
    private boolean ready = false;
    private final UpdateHandler updateHandler = new UpdateHandler(this);
    /**
     * Collects the two reads of one reply for concatenation and is cleared right after, so it
     * holds data only within one loop pass.
     */
    private static ArrayList<byte[]> receiveBuffer = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Opening here starts the receive thread before any update request arrives; the call in
        // onStartCommand then returns at once.
        openSerialPort();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the read loop, which checks isInterrupted on each pass.
        if (receiveThread != null) {
            receiveThread.interrupt();
        }
        SerialPortUtil.getInstance().closeSerialPort();
        // Cleared so that a later openSerialPort opens the port anew instead of returning early.
        serialPort = null;
        receiveThread = null;
        LoggerUtil.i_file("关闭串口 :closeSerialPort()");
    }

    /**
     * Writes the current command once while holding sendLock, then waits up to 50 ms on the lock
     * before ending; write errors are only printed.
     */
    class SendThread extends Thread {
        @Override
        public void run() {
            synchronized (sendLock) {
                try {
                    if (outputStream != null) {
                        outputStream.write(command);
                        Log.d("SendingThread", "send command: ");
                        try {
                            sendLock.wait(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Holds the service weakly so that a pending delayed message does not keep a destroyed service
     * alive.
     */
    final class UpdateHandler extends Handler {
        private final WeakReference<HiUpdateHexServer> serviceRef;

        public UpdateHandler(HiUpdateHexServer service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public final void handleMessage(Message msg) {
            HiUpdateHexServer service = serviceRef.get();
            if (service != null) {
                switch (msg.what) {
                    // Message 1 is posted 3500 ms after a start request; it enables
                    // acknowledgement handling and resends the start command, so the first
                    // acknowledgement after it triggers chunk one.
                    case 1:
                        ready = true;
                        setCommand(0, null);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("com.belvolix.hex.update.start")) {
                filePath = intent.getStringExtra("FILE_PATH");
                if (!StringUtil.isEmpty((CharSequence) filePath)) {
                    fileData = FileUtil.readBytes(filePath);
                    // An empty file has no chunk to send and is ignored like a missing one.
                    if (fileData != null && fileData.length > 0) {
                        // Rounds up: a 2500-byte file gives 2 full chunks plus a 452-byte
                        // remainder, so totalChunks is 3.
                        totalChunks = fileData.length / 1024;
                        if (fileData.length % 1024 != 0) {
                            totalChunks++;
                        }
                        remainingChunks = totalChunks;
                        openSerialPort();
                        setCommand(0, null);
                        updateHandler.sendEmptyMessageDelayed(1, 3500);
                    }
                }
            } else if (intent.getAction().equals("com.belvolix.hex.update.close")) {
                // onDestroy then interrupts the reader and closes the port.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void setCommand(int flag, byte[] frame) {
        // Flag -1 sends the given frame, 0 the start command and 1 the end command; any other flag
        // resends whatever command already holds.
        switch (flag) {
            case -1:
                command = frame;
                break;
            case 0:
                command = FrameUtil.wrap(CommandUtil.fromCode("D0"));
                LoggerUtil.i_file("开启指令command: " + ByteUtil.bytesToHex(command));
                break;
            case 1:
                command = FrameUtil.wrap(CommandUtil.fromCode("D2"));
                LoggerUtil.i_file("关闭指令command: " + ByteUtil.bytesToHex(command));
                break;
            default:
                break;
        }
        try {
            // Sleeps on the calling thread, which may be the main thread or ReceiveThread, before
            // a new SendThread is started.
            Thread.sleep(200);
            startSending();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Frame layout: FA FB FC FD, a two-byte little-endian length equal to the data length plus 4,
     * command byte D1, the data, an XOR check byte and BB. For 1024 data bytes the length is 1028
     * = 0x0404, so bytes 4 and 5 are both 0x04 and the frame is 1033 bytes; for 452 bytes the
     * length 456 = 0x01C8 gives 0xC8 then 0x01.
     */
    private static byte[] buildFrame(byte[] data) {
        byte[] frame = new byte[9 + data.length];
        frame[0] = (byte) 0xfa;
        frame[1] = (byte) 0xfb;
        frame[2] = (byte) 0xfc;
        frame[3] = (byte) 0xfd;
        frame[4] = (byte) ((data.length + 4) % 256);
        frame[5] = (byte) ((data.length + 4) / 256);
        frame[6] = (byte) 0xd1;

        // The check byte covers the length bytes, the command byte and every data byte, but not
        // the header or the tail.
        byte xor = (byte) (frame[4] ^ frame[5] ^ frame[6]);

        for (int i = 0; i < data.length; i++) {
            xor ^= data[i];
        }

        frame[7 + data.length] = xor;
        frame[8 + data.length] = (byte)0xbb;

        // The XOR reads data directly, so copying it into the frame last does not change the check
        // byte.
        System.arraycopy(data, 0, frame, 7, data.length);

        return frame;
    }

    /**
     * Sends the value as a string extra to receivers in this package only: 0 to 100 for progress,
     * -1 when the port fails to open, 101 when the update is done.
     */
    private void broadcastPercent(int percent) {
        Intent updateIntent = new Intent();
        updateIntent.setAction("com.belvolix.CARD_HEX_UPDATE");
        updateIntent.setPackage(getPackageName());
        updateIntent.putExtra("CARD_UPDATE_HEX_PERCENT", String.valueOf(percent));
        sendBroadcast(updateIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void openSerialPort() {
        // Makes repeated calls harmless while the port is open.
        if (serialPort != null) {
            return;
        }
        try {
            //获取打开的串口中的输入输出流，以便于串口数据的收发
            serialPort = SerialPortUtil.getInstance().openSerialPort();
            outputStream = serialPort.getOutputStream();
            inputStream = serialPort.getInputStream();

            receiveThread = new ReceiveThread(); //读数据线程
            receiveThread.start();

            LoggerUtil.i_file("打开串口 :" + serialPort);
        } catch (Exception e) {
            e.printStackTrace();
            LoggerUtil.e_file("打开串口 :" + e.toString());
            // If opening itself threw, serialPort stays null, so later sends are skipped.
            broadcastPercent(-1);
        }
    }

    //开启发送线程
    private void startSending() {
        // Without an open port nothing is sent and command just stays set.
        if (serialPort != null) {
            if (sendThread != null) {
                // Interrupting cuts short an older thread's 50 ms wait; the reference is dropped
                // either way, so a new thread is always created below.
                if (!sendThread.isInterrupted()) {
                    sendThread.interrupt();
                }
                sendThread = null;
            }
            synchronized (SendThread.class) {
                if (sendThread == null) {
                    sendThread = new SendThread();
                    sendThread.start();
                }
            }
        }
    }

    final class ReceiveThread extends Thread {
        @Override
        public final void run() {
            super.run();
            //判断线程是否在运行，更安全的结束线程
            while (!isInterrupted()) {
                try {
                    if (inputStream == null) {
                        return;
                    }
                    int len;
                    try {
                        byte[] firstByte = new byte[1];
                        //len是读取到的字节数；如果没有读取到，将堵塞
                        len = inputStream.read(firstByte);
                        if (len > 0) {
                            // Gives the rest of the reply 50 ms to arrive so that the second read
                            // gets the whole frame.
                            sleep(50);
                            byte[] rest = new byte[1023];
                            int restLength = inputStream.read(rest);
                            receiveBuffer.add(firstByte);
                            receiveBuffer.add(rest);
                            byte[] received = ByteUtil.concat(receiveBuffer);
                            receiveBuffer.clear();
                            String replyHex;
                            // Total bytes received: the first byte plus the second read. If
                            // restLength is 8, 9 bytes are copied.
                            int count = Math.abs(restLength) + 1;
                            byte[] reply = new byte[count];
                            System.arraycopy(received, 0, reply, 0, count);
                            replyHex = ByteUtil.bytesToHex(reply);
                            LoggerUtil.i_file("updateHex :" + replyHex);
                            // Only replies that pass the frame check, start with the FA FB FC FD
                            // header and carry 0 in byte 6 count as acknowledgements.
                            if (CommandUtil.isValidFrame(reply)) {
                                Pattern pattern = Pattern.compile("^fafbfcfd+(.*?)+");
                                Matcher matcher = pattern.matcher(replyHex.toLowerCase());
                                if (matcher.find() && (received[6] == 0x00)) {
                                    LoggerUtil.i_file("times :" + remainingChunks);
                                    if(ready) {
                                        if (remainingChunks > 0) {
                                            // With 3 chunks this yields 0, 33 and 66 before the
                                            // three chunk sends, since integer division truncates.
                                            int percent = (totalChunks - remainingChunks) * 100 / totalChunks;
                                            LoggerUtil.i_file("percent :" + percent);
                                            broadcastPercent(percent);
                                            byte[] data;
                                            if (remainingChunks == 1) {
                                                // The final chunk holds what is left after the full
                                                // chunks: 2500 - 2 * 1024 = 452 bytes.
                                                data = new byte[fileData.length - (totalChunks - 1) * 1024];
                                                System.arraycopy(fileData, (totalChunks - 1) * 1024, data, 0, data.length);
                                                remainingChunks--;
                                                setCommand(-1, buildFrame(data));
                                            } else {
                                                data = new byte[1024];
                                                // The offset is the number of chunks already sent
                                                // times 1024: 0 for the first chunk and 1024 for the
                                                // second when totalChunks is 3.
                                                System.arraycopy(fileData, (totalChunks - remainingChunks) * 1024, data, 0, data.length);
                                                remainingChunks--;
                                                setCommand(-1, buildFrame(data));
                                            }
                                        } else if (remainingChunks == 0) {
                                            // Here remainingChunks is 0, so this always reports
                                            // 100 before the end command.
                                            int percent = (totalChunks - remainingChunks) * 100 / totalChunks;
                                            broadcastPercent(percent);
                                            // Moves to -1 so that the next acknowledgement, the
                                            // reply to the end command, takes the final branch.
                                            remainingChunks--;
                                            setCommand(1, null);
                                        } else {
                                            try {
                                                // Waits 10 s on the receive thread before stopping
                                                // the service and reporting 101.
                                                Thread.sleep(10000);
                                                stopSelf();
                                                broadcastPercent(101);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                } catch (IOException e) {
                    // A read failure ends the receive thread; a new one starts only from
                    // openSerialPort.
                    e.printStackTrace();
                    return;
                }
            }
        }
    }
}
