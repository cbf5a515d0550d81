package com.lorrera.card.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.belvolix.cardlibrary.card.vo.CardInfo;
import com.lanvitec.convert.Rgb24Converter;
import com.lorrera.card.server.HiMaibobServer;
import com.lorrera.card.server.HiSoCardServer;
import com.lorrera.serialporttool.util.CardCommandUtil;
import com.lorrera.serialporttool.util.DigitalTrans;
import com.lorrera.serialporttool.util.StringUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The frame, card-data, firmware-file and picture utilities. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    private static final String SEARCH_B = "FAFBFCFD0600A80004AABB";
    private static final String M1_BLOCK = "31323334353637380000000000000000";
    /** The magnetic-stripe sample frame of HiSoCardServer.main (tracks 1, 2 and 3). */
    private static final String TRACK1 = "B6229180111295657^LIANG/JIE                 ^2506201000000000000000239000000";
    private static final String TRACK2 = "6229180111295657=25062010000023900000";
    private static final String TRACK3 = "996229180111295657=1561560000000000001003000000530000025065=00000000==000000000000000=9304779991";

    @Test
    public void cardCommandUtilBuildsAndChecksFrames() {
        assertEquals(SEARCH_B, CardCommandUtil.getCmd("A80004"));
        byte[] good = DigitalTrans.hexStringToBytes(SEARCH_B);
        assertTrue(CardCommandUtil.isALegalData(good));
        assertTrue(CardCommandUtil.isALegalByte(good));
        assertTrue(CardCommandUtil.isEnd(good));
        assertFalse(CardCommandUtil.isALegalData(DigitalTrans.hexStringToBytes("FAFBFCFD0600A80004ABBB")));
        assertFalse(CardCommandUtil.isALegalData(DigitalTrans.hexStringToBytes("FAFBFCFD0600A80004AACC")));
        assertFalse(CardCommandUtil.isEnd(DigitalTrans.hexStringToBytes("FAFBFCFD0600A80004AACC")));
        assertFalse(CardCommandUtil.isALegalByte(Arrays.copyOf(good, 10)));

        byte[] two = DigitalTrans.hexStringToBytes(SEARCH_B + CardCommandUtil.getCmd("A801FF"));
        String[] parts = CardCommandUtil.proofGroupData(two);
        assertArrayEquals(new String[]{"", "0600a80004aabb", "0600a801ff50bb"}, parts);
    }

    @Test
    public void hexConversionsFollowTheFrameRules() {
        assertEquals("fafb0a", DigitalTrans.bytesToHexString(new byte[]{(byte) 0xFA, (byte) 0xFB, 0x0A}));
        assertEquals("", DigitalTrans.bytesToHexString(null));
        assertNull(DigitalTrans.hexStringToBytes(""));
        assertNull(DigitalTrans.hexStringToBytes(null));
        assertArrayEquals(DigitalTrans.hexStringToBytes("fafb"), DigitalTrans.hexStringToBytes("FAFB"));
        assertEquals(0, StringUtil.hexStringToBytes("").length);
        assertEquals(262, DigitalTrans.hexStringToAlgorism("0106"));
        assertEquals("04", DigitalTrans.algorismToHEXString(4));
        assertEquals("3E", DigitalTrans.algorismToHEXString(62));
        assertEquals("012C", DigitalTrans.algorismToHEXString(300));
        assertEquals("01010000", DigitalTrans.bytes2BinaryStr((byte) 0x50));
        assertEquals("10000001", DigitalTrans.bytes2BinaryStr((byte) 0x81));
        assertEquals("<PN>", DigitalTrans.hexStringToString("3c504e3e", 2));
        assertEquals("0800", DigitalTrans.bytesToHexString(DigitalTrans.intToBytes4L(8)));
        assertArrayEquals(DigitalTrans.hexStringToBytes(SEARCH_B), DigitalTrans.copyByte(Arrays.asList(
                DigitalTrans.hexStringToBytes("FAFB"), DigitalTrans.hexStringToBytes("FCFD0600"),
                DigitalTrans.hexStringToBytes("A80004AABB"))));
        assertEquals("c3b2a104", StringUtil.bytesToHexString(StringUtil.hexStringToBytesForInv("04A1B2C3")));
        assertEquals("王小明", StringUtil.isLetterDigitOrChinese("王小明\u0000 ·"));
    }

    @Test
    public void analysisFjDecodesTheBlockPerTagGroup() {
        String[][] cases = {
                {null, "12345678"}, {"", "12345678"}, {"NON", M1_BLOCK}, {"CSSY", "12345678"},
                {"XYEY", "12345678"}, {"TXRY", "12345678"}, {"SZET", "345678"}, {"CZSY", "31323334"},
                {"ZZZX", "31323334"}, {"DCFFY", "3132333435"}, {"YIHE", "3132333435"},
                {"ZMD", "3132333435363738"}, {"QDUYH", "12345678"}, {"SJZDS", null}};
        for (String[] c : cases) {
            CardInfo info = CardAnalyUtil.analysisFj("11223344", M1_BLOCK, c[0]);
            assertEquals(c[0], c[1], info.getCardNo());
            assertEquals("11223344", info.getUid());
        }
        assertEquals("00001056", CardAnalyUtil.analysisFj("11", "33303330333033303331333033353336", "QDUYH").getCardNo());
        assertEquals("", CardAnalyUtil.analysisFj("11", "ffff31ff", "").getCardNo());
        assertNull(CardAnalyUtil.analysisFj(null, M1_BLOCK, ""));
    }

    @Test
    public void readCtJoinsTheTracksOfTheSampleFrame() {
        CardInfo info = CardAnalyUtil.readCt(DigitalTrans.hexStringToBytes(trackPayload()), "");
        assertEquals(TRACK1 + "||" + TRACK2 + "||" + TRACK3, info.getCardNo());
        assertArrayEquals(new String[]{"", "", ""}, StringUtil.readCardData(new byte[]{3, 2, 0x7F, 0x31}));
    }

    @Test
    public void cardNumberHelpers() throws Exception {
        CardInfo info = CardAnalyUtil.cqetReadCard("04A1B2C3");
        assertEquals("04a1b2c3", info.getCardNo());
        assertEquals("f03d66eed68580f86c2f59faa23dd3a8", info.getCardNoSN());
        assertEquals("男", CardAnalyUtil.checkCardSex("110101199003077513"));
        assertEquals("女", CardAnalyUtil.checkCardSex("110101199003077528"));
        assertEquals("", CardAnalyUtil.checkCardSex("1101"));

        Map<String, String> params = new HashMap<>();
        params.put("b", "2");
        params.put("A", "1");
        byte[] md5 = MessageDigest.getInstance("MD5").digest("A=1&b=2&key=YOUR_SIGN_KEY".getBytes("GBK"));
        assertEquals(String.format("%032X", new BigInteger(1, md5)), CardAnalyUtil.getMD5(params));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.md5EncodeToStr("abc"));
    }

    @Test
    public void bitmapBase64RoundTripAndSavedPhoto() {
        Bitmap bmp = Bitmap.createBitmap(102, 126, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLUE);
        Bitmap back = CardAnalyUtil.base64ToBitmap(CardAnalyUtil.bitmapToBase64(bmp));
        assertEquals(102, back.getWidth());
        assertEquals(126, back.getHeight());
        assertNull(CardAnalyUtil.bitmapToBase64(null));

        // a device where nothing of the library has run yet: no Belvolix folder
        File belvolix = new File(LibraryConstants.SFZ_FILE_DIR).getParentFile();
        new File(LibraryConstants.SFZ_FILE_DIR).delete();
        belvolix.delete();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CardAnalyUtil.saveBitmap(bmp, RuntimeEnvironment.getApplication());
        assertTrue(new File(CardAnalyUtil.getBitMapUrl()).length() > 0);
    }

    @Test
    public void firmwareFileDecodesWithTheMinus150Encoding() throws Exception {
        File file = File.createTempFile("firmware", ".hex");
        byte[] encoded = "01ABff".getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < encoded.length; i++) {
            encoded[i] += 150;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(encoded);
            out.write(0xC6); // odd trailing byte, dropped
        }
        assertArrayEquals(new byte[]{0x01, (byte) 0xAB, (byte) 0xFF}, HexUpdateUtil.handleActionFoo(file.getPath()));
        assertNull(HexUpdateUtil.handleActionFoo(file.getPath() + ".missing"));
    }

    @Test
    public void rgb24ConverterPacksPixels() {
        assertArrayEquals(new int[]{0xFF102030, 0xFFFFFFFF},
                Rgb24Converter.toArgb(new byte[]{0x10, 0x20, 0x30, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}));
        assertArrayEquals(new int[]{0xFF102030, 0xFF000000}, Rgb24Converter.toArgb(new byte[]{0x10, 0x20, 0x30, 0x40}));
        assertNull(Rgb24Converter.toArgb(new byte[0]));
    }

    @Test
    public void sampleMainsPrintTheirDecodedSamples() {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            CardAnalyUtil.main(new String[0]);
            HiSoCardServer.main(new String[0]);
            HiMaibobServer.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String printed = out.toString();
        assertTrue(printed, printed.contains("000001056042"));
        assertTrue(printed, printed.contains(TRACK1 + "||" + TRACK2 + "||" + TRACK3));
        assertTrue(printed, printed.contains("5b55415254315d5b08005d3acc80030301080009"));
        assertTrue(printed, printed.contains("<PN>100322</PN><SV>3.1</SV><HV>2.0</HV><BT>2.6B</BT><DOP>20190118</DOP><MCU>GD32</MCU>"));
    }

    private static String trackPayload() {
        StringBuilder sb = new StringBuilder("03");
        String[] tracks = {TRACK1, TRACK2, TRACK3};
        for (int i = 0; i < 3; i++) {
            byte[] t = tracks[i].getBytes(StandardCharsets.US_ASCII);
            sb.append(String.format("%02x%02x", i + 1, t.length)).append(DigitalTrans.bytesToHexString(t));
        }
        return sb.toString();
    }
}
