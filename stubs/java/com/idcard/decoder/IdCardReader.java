// Stand-in for the ID-card SDK class com.idcard.decoder.IdCardReader: decodes the text fields for real
// (com.idcard.IdCardData); the photo is not decoded, bmpFile gets a flat placeholder 24-bit BMP file.
package com.idcard.decoder;

import com.idcard.IdCardData;

public class IdCardReader {

    public IdCardReader() {
    }

    /** bmpFile: a complete 38862-byte BMP, 102 x 126 pixels, 24 bits, bottom-up. Negative = failure. */
    public int decodeIdCard(byte[] rawData, String wltLibPath, byte[] bmpFile, byte[] name, byte[] sex,
            byte[] nation, byte[] birth, byte[] address, byte[] idNo, byte[] department,
            byte[] effectDate, byte[] expireDate, byte[] errMsg) {
        int ret = IdCardData.decode(rawData, bmpFile, name, sex, nation, birth, address, idNo,
                department, effectDate, expireDate, errMsg);
        if (ret >= 0) {
            IdCardData.placeholderBmp(bmpFile);
        }
        return ret;
    }
}
