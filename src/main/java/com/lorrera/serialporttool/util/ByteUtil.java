/*
 * Passes a hex string unchanged to CardCommandUtil.hexStr2bytes and returns its bytes.
 */
package com.lorrera.serialporttool.util;

/**
 * 字节工具类
 */
public class ByteUtil {

    /**
     * 十六进制字符串转字节数组, 即写入串口的数据
     */
    public static byte[] hexStr2bytes(String s) {
        return CardCommandUtil.hexStr2bytes(s);
    }
}
