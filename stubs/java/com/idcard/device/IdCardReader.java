// Stand-in for the ID-card SDK class com.idcard.device.IdCardReader: decodes the text fields for real
// (com.idcard.IdCardData); the photo is not decoded, bmpFile gets a flat placeholder raw RGB24 picture.
package com.idcard.device;

import com.idcard.IdCardData;

public class IdCardReader {

    public IdCardReader() {
    }

    /** bmpFile: 102 x 126 pixels, R, G, B, top row first, no header (38556 bytes). Negative = failure. */
    public int read(byte[] rawData, String wltLibPath, byte[] bmpFile, byte[] name, byte[] sex,
            byte[] nation, byte[] birth, byte[] address, byte[] idNo, byte[] department,
            byte[] effectDate, byte[] expireDate, byte[] errMsg) {
        int ret = IdCardData.decode(rawData, bmpFile, name, sex, nation, birth, address, idNo,
                department, effectDate, expireDate, errMsg);
        if (ret >= 0) {
            IdCardData.placeholderRgb(bmpFile);
        }
        return ret;
    }
}
