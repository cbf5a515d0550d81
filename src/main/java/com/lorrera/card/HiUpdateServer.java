/*
 * Writes a firmware image to the card module over the serial port and reports progress through
 * in-process broadcasts. An update intent with FILE_PATH loads the image into hexBuf and counts
 * 1024-byte packets into hexTimes and times. It then submits the shared runnable to a
 * single-thread executor, but only if the port opened with a positive handle and no earlier update
 * is still running. The runnable sends a D0 start command and confirms it after 20 seconds. It
 * then sends each chunk framed by sendPacket, and finally a D2 command, broadcasting a percentage
 * before each step and 101 at the end.
 */
package com.lorrera.card;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.lorrera.card.util.CardCommandUtil;
import com.lorrera.jnicard.OcrCardNative;
import com.lorrera.jnicard.util.DigitalTrans;
import com.lorrera.jnicard.util.HexUpdateUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 用来更新硬件
 */
public class HiUpdateServer extends Service {
    /**
     * Read only in onCreate, so a change matters only before the service is created.
     */
    public static String devPort = "/dev/ttyHSL1";
    private OcrCardNative ocrCardNative;
    /**
     * Stays -1 until onCreate; only a positive handle lets an update run, so 0 also blocks it.
     */
    private int mSerial = -1;
    private byte[] hexBuf;
    /**
     * Packets still to send; the worker counts it down through 0, the finishing step, to -1.
     */
    private int times;
    /**
     * Total packet count, the base for the progress percentage and the chunk offsets.
     */
    private int hexTimes;
    private ExecutorService singleThreadPool = Executors.newSingleThreadExecutor();
    /**
     * The update last submitted. While it runs, a new request is dropped so that its file and
     * counters stay as they are.
     */
    private Future<?> updateTask;
    private LocalBroadcastManager localBroadcastManager;//发送广播

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ocrCardNative = new OcrCardNative();
        mSerial = ocrCardNative.openSerial(devPort);
        Log.d("HiUpdateServer", "mSerial:" + mSerial);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            if (!TextUtils.isEmpty(intent.getAction())) {
                String action = intent.getAction();
                if (action.equals("com.lorrera.card.hexVer.update")) {
                    String filePath = intent.getStringExtra("FILE_PATH");
                    // Requests with no path, or that arrive while updateTask is still running, are
                    // dropped before hexBuf is replaced.
                    if (!TextUtils.isEmpty(filePath) && (updateTask == null || updateTask.isDone())) {
                        hexBuf = HexUpdateUtil.handleActionFoo(filePath);
                        // An empty image has no packet to send and is ignored like a missing one.
                        if (hexBuf != null && hexBuf.length > 0) {
                            // Ceiling division: a 2500-byte image gives 2 full chunks plus a
                            // remainder, so 3 packets of 1024, 1024 and 452 bytes.
                            hexTimes = hexBuf.length / 1024;
                            if (hexBuf.length % 1024 != 0) {
                                hexTimes += 1;
                            }
                            times = hexTimes;
                            // If the port did not open, the loaded image and counters are kept but
                            // nothing is sent.
                            if (mSerial > 0)
                                updateTask = singleThreadPool.submit(runnable);
                        }
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * A single Runnable is reused by every update and reads hexBuf, times and hexTimes from the
     * fields. A failed D0 status at either check ends the task with no broadcast at all.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            byte[] startCommand = DigitalTrans.hexStringToBytes(CardCommandUtil.getCmd("D0"));
            byte[] rev = ocrCardNative.accept(startCommand);
            Log.e("HiUpdateServer", DigitalTrans.bytesToHexString(rev));
            // Byte 6 of each reply is read as the status; 0x00 lets the sequence go on.
            if (rev[6] == 0x00) {
                try {
                    //等待20秒后再次确认
                    Thread.sleep(20 * 1000);
                    rev = ocrCardNative.accept(startCommand);
                    Log.e("HiUpdateServer", DigitalTrans.bytesToHexString(rev));
                    if (rev[6] == 0x00) {
                        Thread.sleep(500);
                        // While times is above zero, one data packet is sent per pass. At zero, D2
                        // is sent and times drops to -1, which ends the loop. A non-zero
                        // data-packet status breaks out early, yet the 10-second wait and the 101
                        // broadcast still follow.
                        while (times >= 0) {
                            if (times > 0) {
                                // Sent before each packet: for 3 packets this gives 0, 33 and 66,
                                // and 100 follows only after a successful D2.
                                int percent = (hexTimes - times) * 100 / hexTimes;
                                sendPercentBroadcast(percent);
                                if (times == 1) {
                                    // The last chunk takes what remains: 2500 - 2*1024 = 452
                                    // bytes, starting at offset 2048.
                                    int bufSize = hexBuf.length - (hexTimes - 1) * 1024;
                                    byte[] rel_buf = new byte[bufSize];
                                    System.arraycopy(hexBuf, (hexTimes - 1) * 1024, rel_buf, 0, bufSize);
                                    times--;
                                    rev = ocrCardNative.accept(sendPacket(rel_buf));
                                    Log.e("HiUpdateServer", DigitalTrans.bytesToHexString(rev));
                                    if (rev[6] != 0x00) {
                                        break;
                                    }
                                } else {
                                    byte[] rel_buf = new byte[1024];
                                    // The offset grows as times falls: with 3 packets, times 3
                                    // reads offset 0 and times 2 reads offset 1024.
                                    System.arraycopy(hexBuf, (hexTimes - times) * 1024, rel_buf, 0, 1024);
                                    times--;
                                    rev = ocrCardNative.accept(sendPacket(rel_buf));
                                    Log.e("HiUpdateServer", DigitalTrans.bytesToHexString(rev));
                                    if (rev[6] != 0x00) {
                                        break;
                                    }
                                }
                                Thread.sleep(300);
                            } else if (times == 0) {
                                Thread.sleep(1000);
                                // A D2 status of 0 reports (hexTimes - 0) * 100 / hexTimes = 100.
                                // Otherwise no percentage is sent, but times still drops and the
                                // loop ends.
                                rev = ocrCardNative.accept(DigitalTrans.hexStringToBytes(CardCommandUtil.getCmd("D2")));
                                Log.e("HiUpdateServer", DigitalTrans.bytesToHexString(rev));
                                if (rev[6] == 0x00) {
                                    int percent = (hexTimes - times) * 100 / hexTimes;
                                    sendPercentBroadcast(percent);
                                }
                                times--;
                            }
                        }
                        Thread.sleep(10000);
                        // 101 is the end marker, sent both after a full run and after an early
                        // break.
                        sendPercentBroadcast(101);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Frames one D1 data packet: header FA FB FC FD, a little-endian length of data plus 4,
     * command D1, the data, an XOR checksum, then BB. For 1024 data bytes the length is 1028 =
     * 0x0404, and the frame is 1033 bytes.
     */
    public byte[] sendPacket(byte data[]) {
        byte buf[] = new byte[data.length + 9];
        buf[0] = (byte) 0xFA;
        buf[1] = (byte) 0xFB;
        buf[2] = (byte) 0xFC;
        buf[3] = (byte) 0xFD;
        buf[4] = (byte) ((data.length + 4) % 256);
        buf[5] = (byte) ((data.length + 4) / 256);
        buf[6] = (byte) 0xD1;
        // The checksum covers the two length bytes, the command and every data byte, but not the
        // four header bytes.
        byte bXor = (byte) (buf[4] ^ buf[5] ^ buf[6]);
        if (data.length > 0) {
            for (int i = 0; i < data.length; i++) {
                bXor ^= data[i];
            }
            buf[7 + data.length] = bXor;
            buf[8 + data.length] = (byte) 0xBB;
            System.arraycopy(data, 0, buf, 7, data.length);
        } else {
            // With no data the checksum and trailer land at 7 and 8, the same places the general
            // formula gives for length 0.
            buf[7] = bXor;
            buf[8] = (byte) 0xBB;
        }
        return buf;
    }

    private void sendPercentBroadcast(int percent) {
        Intent intent = new Intent();
        intent.setAction("com.belvolix.CARD_HEX_UPDATE");
        intent.setPackage(getPackageName());
        // The percentage travels as a string extra, including the 101 end marker.
        intent.putExtra("CARD_UPDATE_HEX_PERCENT", percent + "");
        localBroadcastManager.sendBroadcast(intent);
    }

    public void onDestroy() {
        super.onDestroy();
        // Closes the port opened in onCreate; the worker thread ends once its task is done.
        ocrCardNative.closeSerial();
        singleThreadPool.shutdown();
    }
}
