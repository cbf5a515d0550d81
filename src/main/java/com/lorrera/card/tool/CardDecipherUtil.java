/*
 * Static helpers for card handling: decoding card numbers and names from hex strings by vendor or
 * chip layout into CardInfo, building an MD5 signature over request parameters, formatting a SAM
 * ID from raw bytes, saving and locating an ID photo file, and converting bitmaps to and from
 * Base64. Hex text is turned into bytes by the ByteUtil and StringUtil helpers and is mostly read
 * as GBK. The helpers keep no fields and need no call order; analy4442 and the two-argument
 * deCardNo pass checked exceptions out unchanged through sneakyThrow.
 */
package com.lorrera.card.tool;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.belvolix.cardlibrary.card.vo.CardInfo;
import com.lorrera.serialporttool.util.ByteUtil;
import com.lorrera.serialporttool.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * 卡解析工具
 */
public class CardDecipherUtil {
    //特殊处理读非接芯片
    public static String readFj() {
        String reader = "";
        if ("JMJKK".equals(reader)) {
            return null;
        } else if ("HBXK".equals(reader)) {
            return null;
        } else if ("ZCET".equals(reader)) {
            return "ZCET";
        }
        return "readFJ";
    }


    /**
     * 解析AT4442芯片上的数据
     */
    public static CardInfo analy4442(String hex4442) {
        try {
            CardInfo cardInfo = null;
            if (!TextUtils.isEmpty(hex4442)) {
                // Requires more than 296 hex characters; shorter or empty input returns null
                // without building a CardInfo.
                if (hex4442.length() > 296) {
                    cardInfo = new CardInfo();
                    // Characters 160 to 171 are bytes 80 to 85; the name is cut at the first "20"
                    // in the hex text before GBK decoding.
                    String cardName = hex4442.substring(160, 172);
                    cardName = cardName.split("20")[0];
                    byte[] cardNameBytes = ByteUtil.hexToBytes(cardName);
                    String cardNameText = new String(cardNameBytes, "gbk");
                    cardInfo.setCardName(cardNameText);

                    // Characters 120 to 143 hold the 12-byte card number, decoded as GBK.
                    String cardNo = hex4442.substring(120, 144);
                    byte[] cardNoBytes = ByteUtil.hexToBytes(cardNo);
                    String cardNoText = new String(cardNoBytes, "gbk");
                    cardInfo.setCardNo(cardNoText);

                    // The single byte at characters 280 and 281 becomes the serial-number text.
                    String cardSN = hex4442.substring(280, 282);
                    byte[] cardSNBytes = ByteUtil.hexToBytes(cardSN);
                    String cardSNText = new String(cardSNBytes, "gbk");
                    cardInfo.setCardNoSN(cardSNText);

                    // Keeps the whole input hex string alongside the parsed fields.
                    cardInfo.setBackup01(hex4442);//4442仿真串
                }
            }
            return cardInfo;
        } catch (Throwable t) {
            // Rethrows the caught throwable unchanged, including the checked
            // UnsupportedEncodingException, without a throws clause.
            throw sneakyThrow(t);
        }
    }

    /**
     * CDX keeps the last 8 characters and YXZ the first 7. LPX reads cardHex as hex into a long, so
     * more than 16 hex digits throws. Any other non-empty vendor returns "". An empty vendor
     * decodes cardHex as GBK hex.
     */
    public static String deCardNo(String cardHex, String vendor) {
        try {
            String cardNo = "";
            if (!TextUtils.isEmpty(vendor)) {
                if (vendor.equals("CDX")) {
                    // For "1234567890" this gives "34567890"; a string shorter than 8 characters
                    // throws.
                    cardNo = cardHex.substring(cardHex.length() - 8, cardHex.length());
                } else if (vendor.equals("YXZ")) {
                    // A string shorter than 7 characters throws.
                    cardNo = cardHex.substring(0, 7);
                } else if (vendor.equals("LPX")) {
                    String lowerHex = StringUtil.toHex(StringUtil.parseHex(cardHex)).toLowerCase();
                    long cardNumber = Long.parseLong(lowerHex, 16);
                    cardNo = StringUtil.formatNumber(cardNumber + "");
                }

            } else {
                byte[] cardByte = StringUtil.hexToBytes(cardHex);
                // trim removes leading and trailing characters up to U+0020, such as padding
                // spaces.
                cardNo = new String(cardByte, "GBK").trim();
            }
            return cardNo;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Same as the empty-vendor branch of the two-argument method, but declares the encoding
     * exception instead of rethrowing it unchecked.
     */
    public static String deCardNo(String cardHex) throws UnsupportedEncodingException {
        byte[] cardByte = StringUtil.hexToBytes(cardHex);
        return new String(cardByte, "GBK").trim();
    }

    /**
     * Returns null when either string is null or when any step throws, since the exception is only
     * logged. Some vendors keep a prefix of the raw hex text, others decode it as GBK first and
     * then cut the text, and an unlisted vendor keeps fjStr unchanged.
     */
    public static CardInfo analysisFj(String cardSn, String fjStr, String vendor) {
        try {
            if (cardSn == null || fjStr == null) {
                return null;
            }
            CardInfo cardInfo = null;
            String feijie = null;
            if ("NON".equals(vendor)) {
                if (!TextUtils.isEmpty(fjStr)) {
                    feijie = fjStr;
                }
            } else if ("CSSY".equals(vendor)) {
                String hexPart = "";
                // Only strings longer than 16 characters supply a prefix.
                if (!TextUtils.isEmpty(fjStr) && fjStr.length() > 16) {
                    hexPart = fjStr.substring(0, 16);
                }
                feijie = new String(StringUtil.hexToBytes(hexPart), "GBK").trim();
            } else if ("XYEY".equals(vendor)) {
                feijie = new String(StringUtil.hexToBytes(fjStr), "GBK").trim();
                // Truncation here counts decoded characters, not hex digits.
                if (!TextUtils.isEmpty(feijie) && feijie.length() > 12) {
                    feijie = feijie.substring(0, 12);
                }
            } else if ("CZSY".equals(vendor)) {
                // Strings of 8 characters or fewer leave feijie null; the length checks for DCFFY,
                // ZZZX, ZMD and YIHE work the same way.
                if (!TextUtils.isEmpty(fjStr) && fjStr.length() > 8) {
                    feijie = fjStr.substring(0, 8);
                }
            } else if ("SZET".equals(vendor)) {
                String hexPart = "";
                if (!TextUtils.isEmpty(fjStr) && fjStr.length() > 4) {
                    // Drops the first 4 hex characters, that is 2 bytes, before decoding.
                    hexPart = fjStr.substring(4);
                }
                feijie = new String(StringUtil.hexToBytes(hexPart), "GBK").trim();
            } else if ("DCFFY".equals(vendor)) {
                if (!TextUtils.isEmpty(fjStr) && fjStr.length() > 10) {
                    feijie = fjStr.substring(0, 10);
                }
            } else if ("ZZZX".equals(vendor)) {
                if (!TextUtils.isEmpty(fjStr) && fjStr.length() > 8) {
                    feijie = fjStr.substring(0, 8);
                }
            } else if ("TXRY".equals(vendor)) {
                feijie = new String(StringUtil.hexToBytes(fjStr), "GBK").trim();
                if (!TextUtils.isEmpty(feijie) && feijie.length() > 8) {
                    feijie = feijie.substring(0, 8);
                }
            } else if ("ZMD".equals(vendor)) {
                if (!TextUtils.isEmpty(fjStr) && fjStr.length() > 16) {
                    feijie = fjStr.substring(0, 16);
                }
            } else if ("SJZDS".equals(vendor)) {
                // SJZDS 不解析卡号，保持为 null
            } else if ("YIHE".equals(vendor)) {
                if (!TextUtils.isEmpty(fjStr) && fjStr.length() > 10) {
                    feijie = fjStr.substring(0, 10);
                }
            } else if ("QDUYH".equals(vendor)) {
                feijie = new String(StringUtil.hexToBytes(fjStr), "GBK").trim();
                // Decoded text that starts with "30" is decoded once more as hex.
                if (feijie.startsWith("30")) {
                    feijie = ByteUtil.decodeHex(feijie);
                }
            } else {
                feijie = fjStr;
            }
            cardInfo = new CardInfo(feijie, "2");
            // The serial is stored as given, without decoding.
            cardInfo.setUid(cardSn);
            String zifu = "";
            if (!TextUtils.isEmpty(zifu)) {
                cardInfo.setBackup01(zifu);
            }
            return cardInfo;
        } catch (Exception e) {
            Log.d("CardAnalyUtil", "e:" + e);
        }
        return null;
    }

    /**
     * 生成MD5
     */
    public static String getMD5(Map<String, String> map) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // Builds "k1=v1&k2=v2&" with keys in case-insensitive order, appends the fixed key
        // parameter, hashes the GBK bytes with MD5 and returns 32 uppercase hex digits. For {b=2,
        // A=1} the text starts "A=1&b=2&".
        List<String> list = new ArrayList<String>();
        Iterator iterator = map.keySet().iterator();
        StringBuffer stringBuffer = new StringBuffer();
        while (iterator.hasNext()) {
            Object key = iterator.next();
            list.add(key.toString());
        }
        // The sort is stable, so keys that are equal ignoring case keep the map's iteration order.
        Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < list.size(); i++) {
            String key = list.get(i);
            stringBuffer.append(key).append("=");
            // A null value appears as the text "null".
            String value = map.get(key);
            stringBuffer.append(value).append("&");
        }
        // The key parameter always comes last and is not part of the sort.
        stringBuffer.append("key=SIGN_KEY_PLACEHOLDER");
        byte[] digest = MessageDigest.getInstance("MD5").digest(stringBuffer.toString().getBytes("GBK"));
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (int i = 0; i < digest.length; ++i) {
            byte b = digest[i];
            // Pads each byte to two digits: 0x0A becomes "0a", and then "0A" after upper-casing.
            if ((b & 255) < 16) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(b & 255));
        }
        return sb.toString().toUpperCase();
    }

    /**
     * Joins the first three fields of content with "||" into the card number and sets card type
     * "3"; fewer than three fields throws.
     */
    public static CardInfo readCt(byte[] content, String cc) {
        CardInfo cardInfo = new CardInfo();
        cardInfo.setCardType("3");
        String[] info = StringUtil.splitFields(content);
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < 3; i++) {
            buffer.append(info[i]);
            if (i != 2) {
                buffer.append("||");
            }
        }
        buffer.toString().split("||");
        cardInfo.setCardNo(buffer.toString());
        return cardInfo;
    }

    /**
     * 生成UUID
     */
    public static String createUUID() {
        // Removing the hyphens leaves 32 hexadecimal characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String checkCardSex(String idCardNo) {
        String sex = "";
        try {
            // Reads the character at index 16, the 17th one: an even digit gives "女" and an odd
            // one "男", so a 17th digit of 3 yields "男". A shorter string or a non-digit leaves the
            // result "" after the stack trace is printed.
            if (Integer.parseInt(idCardNo.substring(16).substring(0, 1)) % 2 == 0) {
                sex = "女";
            } else {
                sex = "男";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sex;
    }

    /**
     * 获取证件头像
     */
    public static String getBitMapUrl() {

        String path = AppPaths.dir;
        GregorianCalendar gc = new GregorianCalendar();
        SimpleDateFormat daf = new SimpleDateFormat("20190231", Locale.getDefault());
        String day = daf.format(gc.getTime());
        // Returns the absolute path only if the file exists; the name comes from the same
        // formatter as in saveBitmap, so both methods refer to the same file.
        File photoFile = new File(path + day + ".jpg");
        if (photoFile.exists()) {
            return photoFile.getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * 保存证件人像
     */
    public static void saveBitmap(Bitmap bitmap, Context context) {

        String path = AppPaths.dir;
        File file = new File(path);
        // mkdir creates only the last directory level; if parents are missing, the write below
        // throws and is caught.
        if (!file.exists()) {
            file.mkdir();// 创建文件夹
        }
        String state = Environment.getExternalStorageState();
        // Nothing is written unless external storage is mounted.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            GregorianCalendar gc = new GregorianCalendar();
            SimpleDateFormat daf = new SimpleDateFormat("20190231", Locale.getDefault());
            String day = daf.format(gc.getTime());

            try {
                File myCaptureFile = new File(path + day + ".jpg");
                // try-with-resources closes the stream even when compress fails.
                try (FileOutputStream out = new FileOutputStream(myCaptureFile)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                }

                Uri uri = Uri.fromFile(myCaptureFile);
                // Asks the media scanner to index the new file so that other apps can find it.
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                Log.e("HF", "证件头像保存");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Reads four bytes big-endian from offset as an unsigned value: 00 00 01 02 gives 258, and FF
     * FF FF FF gives 4294967295 rather than -1. The 0x00 shifts add nothing; the final mask with
     * 0xffffffffL undoes the sign extension of the int result.
     */
    public static long uc4BytesToInt(byte[] b, int offset) {

        return ((0x00 << 60) | (0x00 << 56) | (0x00 << 52) | (0x00 << 48) | (0x00 << 44) | (0x00 << 40)
                | (0x00 << 36) | (0x00 << 32) | ((b[offset + 0] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16)
                | ((b[offset + 2] & 0xff) << 8) | ((b[offset + 3] & 0xff) << 0)) & 0xffffffffL;
    }

    /**
     * Formats uid bytes 10 to 25 as two 16-bit values joined by ".", then three 32-bit values
     * joined by "-". Each value is read with its higher-index byte as most significant. The 16-bit
     * values are padded to at least 2 digits and the last two 32-bit values to 10 digits, and uid
     * must hold at least 26 bytes.
     */
    public static byte[] GenSAMID(byte[] uid) {
        String SAMID_str = "";
        long SAMID_first, SAMID_second, SAMID_third, SAMID_fourth;
        int SAMID_length;
        byte[] SAMID_temp = new byte[4];

        SAMID_temp[0] = 0;
        SAMID_temp[1] = 0;
        // Byte 11 is the high byte: uid[11] = 0x01 and uid[10] = 0x02 give 258, while uid[11] = 0
        // and uid[10] = 5 give "05".
        SAMID_temp[2] = uid[11];
        SAMID_temp[3] = uid[10];
        SAMID_first = uc4BytesToInt(SAMID_temp, 0);
        SAMID_length = Long.toString(SAMID_first).length();
        SAMID_length = 2 - SAMID_length;
        for (int i = 0; i < SAMID_length; i++) {
            SAMID_str = SAMID_str + "0";
        }
        SAMID_str = SAMID_str + Long.toString(SAMID_first);
        SAMID_str = SAMID_str + ".";

        SAMID_temp[0] = 0;
        SAMID_temp[1] = 0;
        SAMID_temp[2] = uid[13];
        SAMID_temp[3] = uid[12];
        SAMID_second = uc4BytesToInt(SAMID_temp, 0);
        SAMID_length = Long.toString(SAMID_second).length();
        SAMID_length = 2 - SAMID_length;
        for (int i = 0; i < SAMID_length; i++) {
            SAMID_str = SAMID_str + "0";
        }
        SAMID_str = SAMID_str + Long.toString(SAMID_second);
        SAMID_str = SAMID_str + "-";

        SAMID_temp[0] = uid[17];
        SAMID_temp[1] = uid[16];
        SAMID_temp[2] = uid[15];
        SAMID_temp[3] = uid[14];
        SAMID_third = uc4BytesToInt(SAMID_temp, 0);
        SAMID_length = Long.toString(SAMID_third).length();
        // Unlike the other parts, this value is not zero-padded.
        SAMID_str = SAMID_str + Long.toString(SAMID_third);
        SAMID_str = SAMID_str + "-";

        SAMID_temp[0] = uid[21];
        SAMID_temp[1] = uid[20];
        SAMID_temp[2] = uid[19];
        SAMID_temp[3] = uid[18];
        SAMID_fourth = uc4BytesToInt(SAMID_temp, 0);
        SAMID_length = Long.toString(SAMID_fourth).length();
        // Pads to 10 digits, the length of the largest unsigned 32-bit value: 7 becomes
        // "0000000007".
        SAMID_length = 10 - SAMID_length;
        for (int i = 0; i < SAMID_length; i++) {
            SAMID_str = SAMID_str + "0";
        }
        SAMID_str = SAMID_str + Long.toString(SAMID_fourth);
        SAMID_str = SAMID_str + "-";

        SAMID_temp[0] = uid[25];
        SAMID_temp[1] = uid[24];
        SAMID_temp[2] = uid[23];
        SAMID_temp[3] = uid[22];
        // Reuses SAMID_fourth for the fifth value.
        SAMID_fourth = uc4BytesToInt(SAMID_temp, 0);
        SAMID_length = Long.toString(SAMID_fourth).length();
        SAMID_length = 10 - SAMID_length;
        for (int i = 0; i < SAMID_length; i++) {
            SAMID_str = SAMID_str + "0";
        }
        SAMID_str = SAMID_str + Long.toString(SAMID_fourth);
        // Encoded with the platform default charset; the text holds only digits, "." and "-".
        return SAMID_str.getBytes();
    }

    /**
     * 将bitmap转换成base64
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        // Returns null for a null bitmap or when writing the stream fails; otherwise it encodes
        // JPEG at quality 100 with Base64.DEFAULT, which inserts line breaks.
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                baos.close();
                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing a ByteArrayOutputStream again has no effect, so this repeat after the try
            // block is harmless.
            try {
                try {
                    if (baos != null) {
                        baos.flush();
                        baos.close();
                    }
                } finally {
                    baos = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * base64转为bitmap
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        // Invalid Base64 makes decode throw IllegalArgumentException; bytes that are not an image
        // make decodeByteArray return null.
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    // 不声明受检异常而直接抛出原异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site and the cast is unchecked, so the
        // original throwable propagates as is; the return type lets callers write "throw
        // sneakyThrow(t)" as a terminating statement.
        throw (T) thrown;
    }
}
