/*
 * Static conversions between hex text, numbers, characters and byte arrays. The byte and hex
 * conversions delegate to CardCommandUtil and only add null handling or case handling here.
 */
package com.lorrera.serialporttool.util;

import java.util.List;

/**
 * 数据转换工具类
 */
public class DigitalTrans {

    /**
     * 字节数组转小写十六进制字符串, 每字节两位
     */
    public static String bytesToHexString(byte[] b) {
        // The result is lower-cased here, so it is lower case whatever case CardCommandUtil
        // returns.
        return CardCommandUtil.bytes2HexStr(b).toLowerCase();
    }

    /**
     * 十六进制字符串(大小写均可)转字节数组, null 或 "" 返回 null
     */
    public static byte[] hexStringToBytes(String hex) {
        // Null or empty input gives null, not an empty array, unlike StringUtil.hexStringToBytes.
        if (hex == null || hex.length() == 0) {
            return null;
        }
        return CardCommandUtil.hexStr2bytes(hex);
    }

    /**
     * 十六进制字符串转十进制, "" 返回 0
     */
    public static int hexStringToAlgorism(String hex) {
        if (hex == null || hex.length() == 0) {
            return 0;
        }
        // Non-hex characters throw NumberFormatException, and so does any value above 7FFFFFFF:
        // 'FFFFFFFF' overflows int and throws.
        return Integer.parseInt(hex, 16);
    }

    /**
     * 十进制转大写十六进制, 补零到偶数位
     */
    public static String algorismToHEXString(int algorism) {
        // A negative input gives its 8-digit two's-complement form, so -1 becomes FFFFFFFF. An odd
        // length gets a leading zero, so 10 gives A, which is padded to 0A.
        String hex = Integer.toHexString(algorism).toUpperCase();
        return hex.length() % 2 == 0 ? hex : "0" + hex;
    }

    /**
     * 十六进制字符串转字符串, 每两位一个字符
     */
    public static String hexStringToString(String hex, int type) {
        StringBuilder sb = new StringBuilder();
        // Each pair of digits becomes one char in 0..255, so 41 gives 'A'. The loop stops before a
        // trailing single digit, so '41424' gives AB.
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return sb.toString();
    }

    /**
     * 字节转8位二进制字符串, 高位在前
     */
    public static String bytes2BinaryStr(byte b) {
        // b & 0xFF removes the sign, so -1 gives 11111111. %8s pads on the left with spaces, which
        // are then turned into zeros, so 5 gives 00000101.
        return String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0');
    }

    /**
     * 按顺序拼接所有字节数组
     */
    public static byte[] copyByte(List<byte[]> list) {
        // A null list gives an empty array; a null element inside the list throws
        // NullPointerException in the sizing loop.
        if (list == null) {
            return new byte[0];
        }
        // The lengths are summed in a first pass so the result is allocated once and the second
        // pass only copies.
        int length = 0;
        for (byte[] b : list) {
            length += b.length;
        }
        byte[] all = new byte[length];
        int offset = 0;
        for (byte[] b : list) {
            System.arraycopy(b, 0, all, offset, b.length);
            offset += b.length;
        }
        return all;
    }

    /**
     * 整数转2字节, 低位在前
     */
    public static byte[] intToBytes4L(int n) {
        return CardCommandUtil.intToBytes4L(n);
    }

    /**
     * ASCII 十六进制字符串转字符串
     */
    public static String AsciiStringToString(String hex) {
        return hexStringToString(hex, 2);
    }
}
