/*
 * Builds a BMP buffer for a fixed image of 102 by 126 three-byte pixels. It copies in a 54-byte
 * header, swaps the first and third byte of every pixel, and places each row in a 4-byte-aligned
 * slot. Unless the path is empty, it then writes the whole buffer to a file. A native converter,
 * loaded from two libraries, sits alongside.
 */
package com.example.libdecodewlt;

import java.io.File;
import java.io.FileOutputStream;

public class RAW2BMP {
    static byte bmpHeader[] = {
            0x42, 0x4D, (byte) 0xce, (byte) 0x97, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x36, 0x00, 0x00, 0x00, 0x28,
            0x00, 0x00, 0x00, 0x66, 0x00, 0x00, 0x00, 0x7E, 0x00, 0x00, 0x00, 0x01, 0x00, 0x18, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    /********************************************************************
     * 函数说明:  BGR转BMP格式
     * 入口参数:  BGRData-BGR数据；IBMPData-BMP数据
     * 出口参数:  否
     ***********************************************************************/
    public static void BGR2BMP(byte[] BGRData,byte[] IBMPData,String SaveFile)
    {
        // Holds 102*126*3 = 38556 bytes, so BGRData needs at least this many or the loop below
        // throws.
        byte RGBData[] = new byte[102 * 126 * 3];

        for (int ii = 0; ii < 54; ++ii)
        {
            IBMPData[ii] = bmpHeader[ii];
        }

        // A triple 10,20,30 comes out as 30,20,10.
        for (int ii = 0; ii < (102 * 126 * 3); ii += 3)
        {
            RGBData[ii]   = BGRData[ii+2];
            RGBData[ii+2] = BGRData[ii];
            RGBData[ii+1] = BGRData[ii+1];
        }

        // Each row is 306 bytes but gets a 308-byte slot, so row ii starts at 54+ii*308. The two
        // padding bytes are never written and keep IBMPData's old values. IBMPData needs at least
        // 54+125*308+306 = 38860 bytes.
        for (int ii = 0; ii < 126; ++ii)
        {
            System.arraycopy(RGBData, ii*306, IBMPData, 54+ii*308, 306);

        }
        if(!"".equals(SaveFile)){
            bytesToImageFile(IBMPData, SaveFile);
        }
    }

    /********************************************************************
     * 函数说明:  保存图片
     * 入口参数:  bytes-图片数据；SaveFile-保存路径
     ***********************************************************************/
    private static void bytesToImageFile(byte[] bytes, String SaveFile) {
        //将传输过来的byte数据变成一张图片
        try (FileOutputStream fos = new FileOutputStream(new File(SaveFile)))
        {
            // Writes the caller's whole array, including any bytes past the image.
            fos.write(bytes, 0, bytes.length);
            fos.flush();
        }
        catch (Exception e)
        {
            // Failures are only printed, so the caller isn't told the file is missing.
            e.printStackTrace();
        }
    }

    /********************************************************************
     * 函数说明:  Native方法
     ***********************************************************************/
    public static native int HS_RAW2BMP(byte[] wltdata, byte[] bmpdata,int gl);

    /*******************************
     *导入函数库
     ****************************/
    static {
        System.loadLibrary("HSRAW2BMP");
        System.loadLibrary("wlt2bmp");
    }
}
