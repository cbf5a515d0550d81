/*
 * Keeps the port path and baud rate in public static fields and owns, through a lazily created
 * singleton, at most one open SerialPort. openSerialPort reads the static fields only when no port
 * is open, so a change to port or baudrate takes effect only after closeSerialPort. Both methods
 * synchronize on the instance, so an open and a close cannot interleave.
 */
package com.lorrera.serialporttool.util;

import com.lorrera.serialporttool.SerialPort;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;

/**
 * 串口工具类: 保存串口参数, 打开与关闭唯一的串口
 */
public class SerialPortUtil {

    public static String port = "/dev/ttyHSL1";
    public static int baudrate = 115200;

    private static SerialPortUtil instance;
    private SerialPort mSerialPort;

    private SerialPortUtil() {
    }

    public static synchronized SerialPortUtil getInstance() {
        if (instance == null) {
            instance = new SerialPortUtil();
        }
        return instance;
    }

    /**
     * 打开串口, 已打开时返回当前串口
     */
    public synchronized SerialPort openSerialPort() throws SecurityException, IOException, InvalidParameterException {
        if (mSerialPort == null) {
            if (port == null || port.length() == 0 || baudrate <= 0) {
                throw new InvalidParameterException();
            }
            try {
                mSerialPort = new SerialPort(new File(port), baudrate, 0);
            } catch (UnsatisfiedLinkError e) {
                // A missing native library shows up as UnsatisfiedLinkError from SerialPort's
                // static loader. It is rethrown as IOException so callers handle one kind of
                // failure, and mSerialPort stays null.
                throw new IOException(e);
            }
        }
        return mSerialPort;
    }

    /**
     * 关闭串口
     */
    public synchronized void closeSerialPort() {
        if (mSerialPort != null) {
            mSerialPort.close();
            // Clearing the field makes the next openSerialPort build a new port from the current
            // settings.
            mSerialPort = null;
        }
    }
}
