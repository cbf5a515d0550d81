/*
 * Runs a serial-port firmware update as an Android service, started either by an intent action or
 * through the bound HexUpdateInterface. A start request loads and decodes the image file, splits
 * it into 1024-byte chunks, opens the port and sends the start command twice: once at once, and
 * again after 20 seconds, which also arms the update. Each positive frame the ReadThread receives
 * moves a countdown forward one step: send the next framed chunk, then the boot command, then
 * stop. Progress goes out as a broadcast and to every registered remote callback. All outgoing
 * bytes pass through the shared mBuffer field, which a fresh SendingThread writes for each
 * command.
 */
package com.lorrera.card.server;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.lorrera.card.ipc.CardNotifyCallback;
import com.lorrera.card.ipc.HexUpdateInterface;
import com.lorrera.card.util.HexUpdateUtil;
import com.lorrera.serialporttool.SerialPort;
import com.lorrera.serialporttool.util.ByteUtil;
import com.lorrera.serialporttool.util.CardCommandUtil;
import com.lorrera.serialporttool.util.DigitalTrans;
import com.lorrera.serialporttool.util.SerialPortUtil;
import com.lorrera.serialporttool.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HiUpdateHexServer extends Service {
    public static final String HI_HEX_UPDATE_START = "com.belvolix.hex.update.start";
    public static final String HI_HEX_UPDATE_CLOSE = "com.belvolix.hex.update.close";
    public static final String INTENT_EXTRA_FILEPATH="FILE_PATH";

    private String filePath;
    private ReadThread mReadThread;
    private SendingThread mSendingThread;
    /**
     * Bytes the next SendingThread writes; sendCommandData sets it just before starting that
     * thread, so it always holds the latest command or frame.
     */
    private byte[] mBuffer;
    protected SerialPort mSerialPort;
    protected OutputStream mOutputStream;
    private InputStream mInputStream;

    private byte[] hexBuf;
    /**
     * Counts down from totalChunks to -1 and picks the phase in onDataReceived: above zero, data
     * chunks remain; zero, the boot command is next; below zero, the update is done.
     */
    private int remainingChunks;
    private int totalChunks;
    /**
     * Stays false until the delayed handler message fires, so acknowledgements of the first start
     * command do not yet start sending data.
     */
    private boolean initUpdate=false;
    /**
     * 解码锁
     */
    private final Object sDecodeLock = new Object();
    //延时触发升级开始
    private final InnerHandler mHandler = new InnerHandler(this);
    //存储发送过来的字节流
    private static ArrayList<byte[]> byteReadList = new ArrayList();

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closeSerialPort();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent!=null){
            if(intent.getAction()!=null){
                if(intent.getAction().equals(HI_HEX_UPDATE_START)){
                    filePath=intent.getStringExtra(INTENT_EXTRA_FILEPATH);
                    if(!StringUtil.isEmpty(filePath)){
                        hexBuf= HexUpdateUtil.handleActionFoo(filePath);
                        if(hexBuf != null && hexBuf.length > 0){
                            // Rounds up. For example, a 2500-byte image gives 2500/1024 = 2 with
                            // remainder 452, so there are 3 chunks.
                            totalChunks=hexBuf.length/1024;
                            if(hexBuf.length % 1024 != 0){
                                totalChunks++;
                            }
                            remainingChunks=totalChunks;

                            openSerialPort();
                            // The start command goes out now, and message 1 resends it after 20000
                            // ms with initUpdate set; only replies after that resend drive the
                            // transfer.
                            sendCommandData(0, null);
                            mHandler.sendEmptyMessageDelayed(1, 20000);
                        }
                    }
                }else if(intent.getAction().equals(HI_HEX_UPDATE_CLOSE)){
                    // stopSelf leads to onDestroy, which closes the port.
                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 0: 开始升级命令, -1: 发送数据包, 1: 更新boot命令
     */
    private void sendCommandData(int sendCommand , byte[] frame){
        String cmdStr="";
        // Any other code leaves mBuffer unchanged, so the previous bytes would be written again.
        switch (sendCommand){
            case 0:
                cmdStr=CardCommandUtil.getCmd("D0");
                mBuffer = ByteUtil.hexStr2bytes(cmdStr);
                break;
            case -1:
                mBuffer=frame;
                break;
            case 1:
                cmdStr=CardCommandUtil.getCmd("D2");
                mBuffer = ByteUtil.hexStr2bytes(cmdStr);
                break;
        }

        try {
            // Sleeps on the caller's thread (main, binder or reader) before writing. mBuffer must
            // already be set, because the sending thread reads it only when it runs.
            Thread.sleep(500);
            startDataListener();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public byte[] sendPacket(byte[] packet) {
        // Frame layout: 4 header bytes, 2 length bytes, 1 command byte, the payload, 1 XOR byte
        // and 1 trailer byte. A 1024-byte payload gives a 1033-byte frame.
        byte[] bytes=new byte[7 + packet.length + 2];
        //数据包标识头
        bytes[0]=(byte)0xfa;
        bytes[1]=(byte)0xfb;
        bytes[2]=(byte)0xfc;
        bytes[3]=(byte)0xfd;
        //包长度第一个字节(总包长度除以256的余数)
        bytes[4]=(byte) ((packet.length + 4 ) % 256);
        //包长度第二个字节(总包长度除以256的商)
        bytes[5]=(byte) ((packet.length+4) / 256);
        //命令字
        bytes[6]=(byte) 0xd1;
        // The XOR covers the two length bytes, the command byte and every payload byte, but not
        // the header.
        byte checkXOR= (byte) (bytes[4]^bytes[5]^bytes[6]);
        //校验值
        for (int i=0;i< packet.length;i++) {
            checkXOR = (byte) (checkXOR ^ packet[i]);
        }
        //校验值
        bytes[7 + packet.length]=checkXOR;
        //数据包标识尾
        bytes[8 + packet.length]=(byte)0xbb;

        // The payload is copied in only after the checksum, which reads packet directly, so the
        // order of these steps does not matter.
        System.arraycopy(packet, 0, bytes, 7, packet.length);
        return bytes;
    }

    /**
     * Only the reply's first size bytes are examined. A reply that passes isEnd, begins with the
     * frame header and has status byte 6 equal to zero moves the update one step.
     */
    private void onDataReceived(final byte[] buffer, final int size) {
        byte[] reply = new byte[size];
        System.arraycopy(buffer, 0, reply, 0, size);

        String replyHex = DigitalTrans.bytesToHexString(reply);

        if(CardCommandUtil.isEnd(reply)){
            Pattern pattern = Pattern.compile("^fafbfcfd+(.*?)+");
            Matcher matcher = pattern.matcher(replyHex.toLowerCase());
            if(matcher.find()){

                //返回更新成功才开始更新
                if(buffer[6] == 0x00){
                    // Positive replies to the first start command are ignored until the delayed
                    // message sets initUpdate.
                    if(!initUpdate){
                        return;
                    }
                    if(remainingChunks > 0){
                        // With 3 chunks, replies give 0, 33 and 66 percent before chunks 0, 1 and
                        // 2 are sent, and 100 once the count reaches zero.
                        int percent=(totalChunks-remainingChunks)*100/totalChunks;
                        sendPercentBroadcast(percent);
                        if(remainingChunks==1){
                            // The final chunk holds only what remains. For 2500 bytes that is 2500
                            // - 2*1024 = 452 bytes, read from offset 2048.
                            int lastSize=hexBuf.length-(totalChunks-1)*1024;
                            byte[] packet=new byte[lastSize];
                            System.arraycopy(hexBuf, (totalChunks-1)*1024, packet, 0,
                                    lastSize);
                            remainingChunks--;
                            sendCommandData(-1, sendPacket(packet));
                        }else{
                            byte[] packet=new byte[1024];
                            System.arraycopy(hexBuf, (totalChunks-remainingChunks)*1024, packet, 0,
                                    1024);
                            remainingChunks--;
                            sendCommandData(-1, sendPacket(packet));
                        }
                    }else if(remainingChunks==0){
                        // All chunks have been acknowledged, so the boot command goes out and the
                        // count drops to -1.
                        int percent=(totalChunks-remainingChunks)*100/totalChunks;
                        sendPercentBroadcast(percent);
                        remainingChunks--;
                        sendCommandData(1, null);
                    }else{
                        // At -1 the boot command has been acknowledged: after a 2-second pause the
                        // service stops and reports 101 as the completion marker.
                        try {
                            Thread.sleep(2000);
                            stopSelf();
                            sendPercentBroadcast(101);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports -1 when the port fails, 0 to 100 during the transfer and 101 when done, both as a
     * broadcast string extra and to the AIDL callbacks.
     */
    private void sendPercentBroadcast(int percent){
        Intent intent=new Intent();
        intent.setAction("com.belvolix.CARD_HEX_UPDATE");
        intent.putExtra("CARD_UPDATE_HEX_PERCENT", percent+"");
        sendBroadcast(intent);

        notifyCallBack(percent+"");
    }

    /**
     * 读数据线程
     */
    private class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {
                int size=0;
                try {
                    if(mInputStream != null){
                        try {
                            byte[] firstByte = new byte[1];
                            // Blocks until at least one byte arrives. The 50 ms sleep that follows
                            // lets the rest of the frame reach the port before the second read.
                            size = mInputStream.read(firstByte);

                            if(size > 0){
                                Thread.sleep(50);
                                byte[] rest = new byte[1023];
                                int restLength = mInputStream.read(rest);
                                //读到的bit添加到ArrayList中
                                byteReadList.add(firstByte);
                                // Both arrays go into the list, DigitalTrans.copyByte builds a
                                // single array from it, and the list is cleared so the next read
                                // starts fresh.
                                byteReadList.add(rest);
                                byte[] received=DigitalTrans.copyByte(byteReadList);
                                byteReadList.clear();
                                onDataReceived(received, Math.abs(restLength)+1);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // With no stream the thread ends. An IOException also ends it, so reading
                        // stops for good until the port is reopened.
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    private void openSerialPort(){
        // The port is opened only once per service lifetime; later start requests reuse it and its
        // reader thread.
        if(mSerialPort==null){
            try {
                mSerialPort =   SerialPortUtil.getInstance().openSerialPort();
                mOutputStream=mSerialPort.getOutputStream();
                mInputStream=mSerialPort .getInputStream();

                /* Create a receiving thread */
                mReadThread = new ReadThread();
                mReadThread.start();
            }catch (Exception e){
                // -1: the port failed to open, so no update is sent.
                sendPercentBroadcast(-1);
            }
        }
    }

    private void closeSerialPort() {
        if (mReadThread != null)
            mReadThread.interrupt();
        // Nulling the fields lets a later openSerialPort open the port again and start a new
        // reader.
        SerialPortUtil.getInstance().closeSerialPort();
        mSerialPort = null;
        mReadThread=null;
    }

    private class SendingThread extends Thread {

        @Override
        public void run() {
            // Holding sDecodeLock means two sending threads never write at the same time. wait(50)
            // releases the lock for that pause.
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

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 启动发送线程写出缓冲数据
     */
    private void startDataListener() {
        if (mSerialPort != null) {
            // Interrupting the old thread only breaks its 50 ms wait; a write already in progress
            // still completes before the new thread can take the lock.
            if (mSendingThread != null) {
                if (!mSendingThread.isInterrupted())
                    mSendingThread.interrupt();
                mSendingThread = null;
            }
            synchronized(SendingThread.class){
                if (mSendingThread == null) {
                    mSendingThread = new SendingThread();
                    mSendingThread.start();
                }
            }
        }
    }

    /**
     * 延时触发升级开始的handler
     *
     */
    private class InnerHandler extends Handler {
        private final WeakReference<HiUpdateHexServer> serviceRef;
        public InnerHandler(HiUpdateHexServer service) {
            serviceRef = new WeakReference<HiUpdateHexServer>(
                    service);
        }

        @Override
        public void handleMessage(Message msg) {
            // The handler sets the outer fields directly; the weak reference only serves as a
            // check that the service is still alive.
            HiUpdateHexServer service = serviceRef.get();
            if (service == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    // Arming initUpdate before the resend ensures the reply to this command starts
                    // the chunk transfer.
                    initUpdate=true;
                    sendCommandData(0, null);
                    break;
            }
        }
    }

    //回调订阅者列表
    private RemoteCallbackList<CardNotifyCallback> mCallbacks;

    /**
     * aidl service
     */
    HexUpdateInterface.Stub stub=new HexUpdateInterface.Stub() {

        /**
         * 注册订阅者
         */

        @Override
        public void registerCallBack(CardNotifyCallback cb)
                throws RemoteException {
            // mCallbacks exists only after onBind, which is the only way a client obtains this
            // stub.
            if (cb != null)
                mCallbacks.register(cb);

        }

        /**
         * 注销订阅者
         */

        @Override
        public void unregisterCallBack(CardNotifyCallback cb)
                throws RemoteException {
            if (cb != null)
                mCallbacks.unregister(cb);

        }

        /**
         * 根据文件路径开始升级
         */

        @Override
        public void updateHex(String filePath) throws RemoteException {
            if(!StringUtil.isEmpty(filePath)){
                // Same sequence as the START intent: decode, count chunks, open the port, send the
                // start command and schedule the delayed resend.
                hexBuf= HexUpdateUtil.handleActionFoo(filePath);
                if(hexBuf != null && hexBuf.length > 0){
                    totalChunks=hexBuf.length/1024;
                    if(hexBuf.length % 1024 != 0){
                        totalChunks++;
                    }
                    remainingChunks=totalChunks;

                    openSerialPort();
                    sendCommandData(0, null);
                    mHandler.sendEmptyMessageDelayed(1, 20000);
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // A new list is made on every bind, so callbacks registered through an earlier binding no
        // longer receive progress.
        mCallbacks = new RemoteCallbackList<CardNotifyCallback>();
        return stub;
    }

    /**
     * 工作线程通过大喇叭轮询发送数据给UI线程
     */
    private void notifyCallBack(String parseMessage) {
        if (mCallbacks != null) {
            // Every beginBroadcast must be paired with finishBroadcast. A RemoteException from one
            // client is caught so the rest still get the message.
            final int n = mCallbacks.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).onCardNotify(parseMessage);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            mCallbacks.finishBroadcast();
        }
    }
}
