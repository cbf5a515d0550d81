/*
 * Turns packed three-byte RGB data into opaque ARGB ints, one per pixel, with a black pixel for
 * any leftover bytes.
 */
package com.lanvitec.convert;

public class Rgb24Converter {
    public static int[] toArgb(byte[] data){
        int size = data.length;
        // Empty input gives null rather than an empty array.
        if (size==0) return null;

        int partialPixel = 0;
        if (size % 3 != 0){
            partialPixel = 1;
        }

        // A 7-byte input gives 7/3+1 = 3 entries: pixels from bytes 0-5, then a black one, with
        // byte 6 ignored.
        int[] argb = new int[size/3+partialPixel];

        if (partialPixel==0){
            for (int i = 0; i < argb.length; i++) {
                argb[i] = (0xff << 24)
                        | ((data[i*3] << 16) & 0xff0000)
                        | ((data[i*3+1] << 8) & 0xff00)
                        | (data[i*3+2] & 0xff);

            }
        }else{
            for (int i = 0; i < argb.length-1; i++) {
                argb[i] = (0xff << 24)
                        | ((data[i*3] << 16) & 0xff0000)
                        | ((data[i*3+1] << 8) & 0xff00)
                        | (data[i*3+2] & 0xff);

            }
            // Incomplete trailing pixel becomes opaque black
            argb[argb.length-1] = (0xff << 24);
        }

        return argb;
    }
}
