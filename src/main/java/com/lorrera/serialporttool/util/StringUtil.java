/*
 * Static string helpers for hex conversion, for cleaning up text and for splitting the raw bytes
 * of a magnetic stripe read into its three tracks.
 */
package com.lorrera.serialporttool.util;

import java.nio.charset.StandardCharsets;

/**
 * 字符串工具类
 */
public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 十六进制字符串转字节数组, null 或 "" 返回空数组
     */
    public static byte[] hexStringToBytes(String hex) {
        if (isEmpty(hex)) {
            // Unlike DigitalTrans.hexStringToBytes, null or empty input gives an empty array, so
            // hexStringToBytesForInv can use .length without a null check.
            return new byte[0];
        }
        return CardCommandUtil.hexStr2bytes(hex);
    }

    /**
     * 字节数组转小写十六进制字符串
     */
    public static String bytesToHexString(byte[] b) {
        return DigitalTrans.bytesToHexString(b);
    }

    /**
     * 十六进制字符串转字节数组, 字节顺序倒置
     */
    public static byte[] hexStringToBytesForInv(String hex) {
        // The bytes are reversed, so '0A0B0C' gives {0x0C, 0x0B, 0x0A}.
        byte[] bytes = hexStringToBytes(hex);
        byte[] inv = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            inv[i] = bytes[bytes.length - 1 - i];
        }
        return inv;
    }

    /**
     * 是否乱码: 含替换字符或控制字符
     */
    public static boolean isMessyCode(String str) {
        for (char c : str.toCharArray()) {
            // U+FFFD is the character a decoder writes for undecodable bytes. ISO control
            // characters include tab and newline, so text holding them also counts as messy.
            if (c == '\uFFFD' || Character.isISOControl(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 只保留字母, 数字和汉字
     */
    public static String isLetterDigitOrChinese(String str) {
        StringBuilder sb = new StringBuilder();
        for (char c : str.toCharArray()) {
            // Only ASCII letters and digits pass, so other scripts' letters and full-width digits
            // are dropped. Han covers CJK ideographs, while Chinese punctuation is not Han script
            // and is dropped.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 解析磁条卡数据: 类型字节之后为 磁道号, 长度, 数据; 返回三个磁道, 缺少的磁道为 ""
     */
    public static String[] readCardData(byte[] data) {
        if (data == null) {
            return null;
        }
        String[] tracks = {"", "", ""};
        int i = 1;
        // Each record is a track number, a length, then that many ASCII bytes. Example: {t, 2, 2,
        // 'A', 'B'}: at i=1 the track is 2 and the length 2, and it fits since 1+2+2 ≤ 5, so
        // tracks[1]='AB'; i becomes 5 and the loop ends.
        while (i + 1 < data.length) {
            int track = data[i] & 0xFF;
            // & 0xFF reads the length as 0..255, never as a negative number.
            int len = data[i + 1] & 0xFF;
            // A record whose length runs past the end stops parsing, and tracks read before it are
            // kept.
            if (i + 2 + len > data.length) {
                break;
            }
            // A track number outside 1..3 is skipped, but its bytes still advance i. A repeated
            // track number overwrites the earlier track.
            if (track >= 1 && track <= 3) {
                tracks[track - 1] = new String(data, i + 2, len, StandardCharsets.US_ASCII);
            }
            i += 2 + len;
        }
        return tracks;
    }
}
