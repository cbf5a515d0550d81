// Stand-in helper for the ID-card SDK classes com.idcard.reader/decoder/device.IdCardReader and
// com.lanvitec.idcard.IdCardReader: decodes the text fields of the raw ID-card data.
package com.idcard;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class IdCardData {

    // GB 3304 nationality names, code 01 to 56.
    private static final String[] NATIONS = {
            "汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜",
            "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳",
            "佤", "畲", "高山", "拉祜", "水", "东乡", "纳西", "景颇", "柯尔克孜", "土",
            "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯", "阿昌", "普米",
            "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔",
            "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺"};

    private IdCardData() {
    }

    /**
     * Zero-fills every output array, then writes each text field as FF FE + UTF-16LE.
     * rawData: textLen u16 BE (0100) | photoLen u16 BE (0400) | 256-byte UCS-2LE text | 1024-byte photo.
     * Returns 0, or a negative value (with errMsg) for short data or other lengths.
     */
    public static int decode(byte[] rawData, byte[] bmpFile, byte[] name, byte[] sex, byte[] nation,
            byte[] birth, byte[] address, byte[] idNo, byte[] department, byte[] effectDate,
            byte[] expireDate, byte[] errMsg) {
        for (byte[] a : new byte[][]{bmpFile, name, sex, nation, birth, address, idNo, department,
                effectDate, expireDate, errMsg}) {
            if (a != null) {
                Arrays.fill(a, (byte) 0);
            }
        }
        if (rawData == null || rawData.length < 4) {
            put(errMsg, "数据长度不足");
            return -1;
        }
        int textLen = (rawData[0] & 0xFF) << 8 | rawData[1] & 0xFF;
        int photoLen = (rawData[2] & 0xFF) << 8 | rawData[3] & 0xFF;
        if (textLen != 0x100 || photoLen != 0x400) {
            put(errMsg, "数据长度错误");
            return -2;
        }
        if (rawData.length < 4 + textLen + photoLen) {
            put(errMsg, "数据长度不足");
            return -1;
        }
        put(name, text(rawData, 0, 30));
        String s = text(rawData, 30, 2);
        put(sex, s.equals("1") ? "男" : s.equals("2") ? "女" : s);
        String n = text(rawData, 32, 4);
        int code = n.matches("\\d\\d") ? Integer.parseInt(n) : 0;
        put(nation, code >= 1 && code <= NATIONS.length ? NATIONS[code - 1] : n);
        put(birth, text(rawData, 36, 16));
        put(address, text(rawData, 52, 70));
        put(idNo, text(rawData, 122, 36));
        put(department, text(rawData, 158, 30));
        put(effectDate, text(rawData, 188, 16));
        put(expireDate, text(rawData, 204, 16));
        return 0;
    }

    /** A text field: offset and length in bytes inside the 256-byte text block. */
    private static String text(byte[] rawData, int offset, int length) {
        return new String(rawData, 4 + offset, length, StandardCharsets.UTF_16LE).trim();
    }

    /** FF FE, then as many UTF-16LE characters as fit. */
    private static void put(byte[] out, String value) {
        if (out == null || out.length < 2) {
            return;
        }
        out[0] = (byte) 0xFF;
        out[1] = (byte) 0xFE;
        byte[] b = value.getBytes(StandardCharsets.UTF_16LE);
        System.arraycopy(b, 0, out, 2, Math.min(b.length, (out.length - 2) & ~1));
    }

    /** The placeholder photo as a complete 38862-byte BMP: 102 x 126, 24 bits, bottom-up, one colour. */
    public static void placeholderBmp(byte[] bmpFile) {
        if (bmpFile == null) {
            return;
        }
        int[] header = {'B', 'M', 0xCE, 0x97, 0, 0, 0, 0, 0, 0, 54, 0, 0, 0, // file header, size 38862
                40, 0, 0, 0, 102, 0, 0, 0, 126, 0, 0, 0, 1, 0, 24, 0, 0, 0, 0, 0, // info header
                0x98, 0x97, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}; // image size 38808
        for (int i = 0; i < header.length && i < bmpFile.length; i++) {
            bmpFile[i] = (byte) header[i];
        }
        for (int i = 54; i < 38862 && i < bmpFile.length; i++) {
            int x = (i - 54) % 308; // 102 pixels of B, G, R, then 2 zero bytes
            bmpFile[i] = x >= 306 ? 0 : (byte) (x % 3 == 0 ? 0xE0 : x % 3 == 1 ? 0xD0 : 0xC0);
        }
    }

    /** The placeholder photo as raw RGB24: 102 x 126 pixels, R, G, B, top row first, one colour. */
    public static void placeholderRgb(byte[] bmpFile) {
        for (int i = 0; bmpFile != null && i < 102 * 126 * 3 && i < bmpFile.length; i++) {
            bmpFile[i] = (byte) (i % 3 == 0 ? 0xC0 : i % 3 == 1 ? 0xD0 : 0xE0);
        }
    }
}
