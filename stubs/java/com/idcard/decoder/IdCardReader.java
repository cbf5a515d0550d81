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
        if (ret >= 0 && bmpFile != null) {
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
        return ret;
    }
}
