/*
 * Static helpers that turn raw card reads into CardInfo objects and handle related data.
 * analysisFj chooses a per-tag rule to take a user id from a hex block, readCt joins card tracks,
 * and cqetReadCard builds an entry from a serial number with a hash and a random id. Other helpers
 * sign a parameter map with MD5, read sex from an id number, and save, locate or Base64-convert a
 * photo bitmap; getBitMapUrl and saveBitmap build the photo path the same way, so they point at
 * the same file.
 */
package com.lorrera.card.util;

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
import com.lorrera.serialporttool.util.DigitalTrans;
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
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class CardAnalyUtil {

    /**
     * Checks a fixed local value against the tag constants: the first two matches give null, the
     * ZCET match returns that constant, and anything else returns M1_CARD.
     */
    public static String readFj() {
        String value = "";
        if (LibraryConstants.M1_JMJKK.equals(value)) {
            return null;
        } else if (LibraryConstants.M1_HBXK.equals(value)) {
            return null;
        } else if (LibraryConstants.M1_ZCET.equals(value)) {
            return LibraryConstants.M1_ZCET;
        } else {
            return LibraryConstants.M1_CARD;
        }
    }

    /**
     * 解析附加区数据
     */
    public static CardInfo analysisFj(String uidHex, String blockHex, String m1Tag) {
        // Returns null if the uid or block is missing or if any step throws, for example a decode
        // failure. Otherwise it returns a CARD_FJ entry whose user id comes from the tag's rule,
        // and tags with no matching rule leave the id null.
        if (uidHex == null || blockHex == null) {
            return null;
        }
        try {
            String userId = null;
            String backup = null;
            if (LibraryConstants.M1_NON.equals(m1Tag)) {
                if (!TextUtils.isEmpty(blockHex)) {
                    userId = blockHex;
                }
            } else if (LibraryConstants.M1_CSSY.equals(m1Tag)) {
                String temp = "";
                if (!TextUtils.isEmpty(blockHex) && blockHex.length() > 16) {
                    // Takes the first 16 hex characters, which is 8 bytes, and decodes them as GBK
                    // text.
                    temp = blockHex.substring(0, 16);
                }
                userId = new String(StringUtil.hexStringToBytes(temp), "GBK").trim();
            } else if (LibraryConstants.M1_XYEY.equals(m1Tag)) {
                // Here the whole block is decoded first, and the decoded text, not the hex, is cut
                // to 12 characters.
                userId = new String(StringUtil.hexStringToBytes(blockHex), "GBK").trim();
                if (!TextUtils.isEmpty(userId) && userId.length() > 12) {
                    userId = userId.substring(0, 12);
                }
            } else if (LibraryConstants.M1_CZSY.equals(m1Tag)) {
                if (!TextUtils.isEmpty(blockHex) && blockHex.length() > 8) {
                    userId = blockHex.substring(0, 8);
                }
            } else if (LibraryConstants.M1_SZET.equals(m1Tag)) {
                String temp = "";
                if (!TextUtils.isEmpty(blockHex) && blockHex.length() > 4) {
                    // Skips the first 4 hex characters (2 bytes) and decodes the rest as GBK.
                    temp = blockHex.substring(4);
                }
                userId = new String(StringUtil.hexStringToBytes(temp), "GBK").trim();
            } else if (LibraryConstants.M1_DCFFY.equals(m1Tag)) {
                if (!TextUtils.isEmpty(blockHex) && blockHex.length() > 10) {
                    userId = blockHex.substring(0, 10);
                }
            } else if (LibraryConstants.M1_ZZZX.equals(m1Tag)) {
                if (!TextUtils.isEmpty(blockHex) && blockHex.length() > 8) {
                    userId = blockHex.substring(0, 8);
                }
            } else if (LibraryConstants.M1_TX.equals(m1Tag)) {
                userId = new String(StringUtil.hexStringToBytes(blockHex), "GBK").trim();
                if (!TextUtils.isEmpty(userId) && userId.length() > 8) {
                    userId = userId.substring(0, 8);
                }
            } else if (LibraryConstants.M1_ZMD.equals(m1Tag)) {
                if (!TextUtils.isEmpty(blockHex) && blockHex.length() > 16) {
                    userId = blockHex.substring(0, 16);
                }
            } else if (LibraryConstants.M1_SJZDS.equals(m1Tag)) {
                //该类型不取附加区数据
            } else if (LibraryConstants.M1_YIHE.equals(m1Tag)) {
                if (!TextUtils.isEmpty(blockHex) && blockHex.length() > 10) {
                    userId = blockHex.substring(0, 10);
                }
            } else if (LibraryConstants.M1_QIDAO.equals(m1Tag)) {
                userId = new String(StringUtil.hexStringToBytes(blockHex), "GBK").trim();
                // The check runs on the decoded text; when it starts with "30",
                // DigitalTrans.AsciiStringToString is applied to it.
                if (userId.startsWith("30")) {
                    userId = DigitalTrans.AsciiStringToString(userId);
                }
            } else {
                //不是特殊写法的代码直接读附加区
                userId = new String(StringUtil.hexStringToBytes(blockHex), "GBK").trim();
                // Text that StringUtil.isMessyCode flags is replaced with an empty id rather than
                // stored.
                if (StringUtil.isMessyCode(userId)) {
                    userId = "";
                }
            }
            CardInfo infoEntity = new CardInfo(userId, LibraryConstants.CARD_FJ);
            infoEntity.setUid(uidHex);
            if (!TextUtils.isEmpty(backup)) {
                infoEntity.setBackup01(backup);
            }
            return infoEntity;
        } catch (Exception e) {
            Log.d("CardAnalyUtil", "e:" + e);
            return null;
        }

    }

    public static void main(String[] args) {
        // A local run of the same "30" prefix check used for M1_QIDAO.
        String gg = "000001056042";
        if (gg.startsWith("30")) {
            gg = DigitalTrans.AsciiStringToString(gg);
        }
        System.out.println(gg);
    }

    /**
     * md5生成,将map格式转化为url格式
     */
    public static String getMD5(Map<String, String> params) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        List<String> keys = new ArrayList<>();
        Iterator iterator = params.keySet().iterator();
        StringBuffer sb = new StringBuffer();
        while (iterator.hasNext()) {
            String key = iterator.next().toString();
            keys.add(key);
        }
        // 排序
        Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);

        for (int n = 0; n < keys.size(); n++) {
            // 连接所有的键值对
            sb.append(keys.get(n)).append("=");
            // A null map value is appended as the text "null".
            sb.append(params.get(keys.get(n))).append("&");
        }
        sb.append("key=").append("YOUR_SIGN_KEY");

        //生成MD5
        byte[] digest = MessageDigest.getInstance("MD5")
                .digest(sb.toString().getBytes("GBK"));

        StringBuilder hexString = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Pads to two digits, so the byte 0x0A becomes "0a" and then "0A" after the uppercase
            // step, giving a 32-character result.
            if ((0xFF & b) < 0x10) {
                hexString.append("0");
            }
            hexString.append(Integer.toHexString(0xFF & b));
        }
        return hexString.toString().toUpperCase();
    }

    /**
     * Joins the tracks from StringUtil.readCardData with "||", so ["123","456"] becomes
     * "123||456". A null result leaves an empty card number.
     */
    public static CardInfo readCt(byte[] hexCardContent,String m1Tag) {
        CardInfo info=new CardInfo();
        info.setCardType(LibraryConstants.CARD_CT);
        String message=null;
        String[] tracks = StringUtil.readCardData(hexCardContent);
        StringBuffer sb=new StringBuffer();
        if(tracks !=null){
            for(int i=0;i<tracks.length;i++){
                sb.append(tracks[i]);
                if(i != tracks.length-1){
                    sb.append("||");
                }
            }
        }
        info.setCardNo(sb.toString());

        return info;
    }

    /**
     * 根据卡序列号生成卡信息
     */
    public static CardInfo cqetReadCard(String snHex) {
        // Converting hex to bytes and back yields the serial's hex form as StringUtil formats it.
        // cardNoSn is the MD5 of the bytes from hexStringToBytesForInv, and a null parse returns
        // null.
        byte[] snBytes = DigitalTrans.hexStringToBytes(snHex);
        if(null != snBytes){

            String cardNo = StringUtil.bytesToHexString(snBytes);
            String cardNoSn = MD5Util.md5EncodeToStr(StringUtil.bytesToHexString(StringUtil.hexStringToBytesForInv(cardNo)));

            CardInfo info = new CardInfo();
            info.setCardType(LibraryConstants.CARD_FJ);
            info.setCardNo(cardNo);
            info.setUuid(createUUID());
            info.setCardNoSN(cardNoSn);
            LoggerUtil.i(info.toString());
            return info;
        }
        return null;
    }

    /**
     * 生成唯一的 UUID
     */
    public static String createUUID() {
        // A random UUID with its four hyphens removed, leaving 32 hex characters, so each call
        // yields a new id.
        return UUID.randomUUID().toString().replace("-", "");
    }



    public static String checkCardSex(String idNumber) {
        String sex = "";
        try {
            // Reads the character at index 16: an even digit gives 女 and an odd one 男. A string
            // shorter than 17 characters or a non-digit there throws, which is caught, and an
            // empty string is returned.
            int sexInt = Integer.parseInt(idNumber.substring(16).substring(0, 1));
            if (sexInt % 2 == 0) {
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
     * 获取身份证图片路径
     */
    public static String getBitMapUrl() {
        String fileName = LibraryConstants.SFZ_FILE_DIR;
        Calendar cal = new GregorianCalendar();
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "20190231",
                Locale.getDefault());
        String timeStamp = dateFormat.format(cal.getTime());
        // The directory constant is joined with no separator, so it must end with one for the file
        // to sit inside that directory.
        String jpegName = fileName + timeStamp + ".jpg";
        File photoFile = new File(jpegName);
        if (photoFile.exists()) {
            return photoFile.getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * 保存到本地
     */
    public static void saveBitmap(Bitmap bmp, Context context) {
        String fileName = LibraryConstants.SFZ_FILE_DIR;
        File photoDir = new File(fileName);
        // The directory is created before the storage check, so it may be made even when nothing
        // is saved.
        if (!photoDir.exists()) {
            photoDir.mkdirs();
        }
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return;
        }
        Calendar cal = new GregorianCalendar();
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "20190231",
                Locale.getDefault());
        String timeStamp = dateFormat.format(cal.getTime());
        try {
            String jpegName = fileName + timeStamp + ".jpg";
            File photoFile = new File(jpegName);
            FileOutputStream fout = new FileOutputStream(photoFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fout);
            fout.flush();
            fout.close();
            Uri localUri = Uri.fromFile(photoFile);
            Intent localIntent = new Intent(
                    "android.intent.action.MEDIA_SCANNER_SCAN_FILE", localUri);
            context.sendBroadcast(localIntent);
            Log.e("HF","证件头像保存");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * bitmap转为base64
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
                // data. A null bitmap returns null.
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                // Base64.DEFAULT breaks the output into lines, and base64ToBitmap decodes it with
                // the same flag.
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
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
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        // BitmapFactory returns null when the bytes are not a decodable image; malformed Base64
        // makes Base64.decode throw.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

}
