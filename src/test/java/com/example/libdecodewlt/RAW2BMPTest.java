/*
 * Checks that RAW2BMP turns a decoded 102 by 126 frame into BMP bytes, both as a file Android can
 * decode and as an array equal to that file.
 */
package com.example.libdecodewlt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** RAW2BMP, the photo decoder stand-in's placeholder frame turned into a BMP file. */
@RunWith(RobolectricTestRunner.class)
public class RAW2BMPTest {

    @Test
    public void placeholderFrameBecomesA102x126Bmp() throws Exception {
        // Three bytes per pixel for 102 by 126 pixels, filled by HS_RAW2BMP. A positive return is
        // taken as success.
        byte[] bgr = new byte[102 * 126 * 3];
        assertTrue(RAW2BMP.HS_RAW2BMP(new byte[1024], bgr, 602) > 0);

        File file = new File("target/raw2bmp.bmp").getAbsoluteFile();
        // Deleting first means the decoded file must come from this run.
        file.delete();
        // Each 306-byte row is padded to 308, a multiple of four, giving 308 × 126 = 38808 pixel
        // bytes. Adding a 54-byte BMP header makes 38862.
        byte[] bmp = new byte[38862];
        RAW2BMP.BGR2BMP(bgr, bmp, file.getPath());
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        assertEquals(102, bitmap.getWidth());
        assertEquals(126, bitmap.getHeight());

        byte[] onlyArray = new byte[38862];
        // Here the path is empty, yet the array must still equal the bytes written to the file
        // above.
        RAW2BMP.BGR2BMP(bgr, onlyArray, "");
        assertArrayEquals(Files.readAllBytes(file.toPath()), onlyArray);
    }
}
