/*
 * Tests HiXDLCardServer through its "com.belvolix.jso.cardServer." actions, using ModuleHarness to
 * start it and to read the broadcasts and the module's frame log. readCardType is static and reset
 * before each test; the search test polls it to know a search is running. The UID test turns the
 * card file into a FIFO, so that feed can give each frame the module receives its own card.
 */
package com.lorrera.card.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HiXDLCardServer started with its Intents and the module stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HiXDLCardServerTest {
    private ModuleHarness module;

    @Before
    public void start() throws Exception {
        // Without this reset, a value left by another test could end the search loop below at
        // once.
        HiXDLCardServer.readCardType = 0;
        module = new ModuleHarness("xdl");
    }

    @After
    public void stop() {
        module.close();
    }

    private Intent intent(String action) {
        return new Intent(module.app, HiXDLCardServer.class).setAction("com.belvolix.jso.cardServer." + action);
    }

    private JSONObject read(String cardType) throws Exception {
        // addr "4" points the read at the block.4 line the M1 test writes.
        module.start(intent("open").putExtra("CARD_TYPE", cardType).putExtra("addr", "4").putExtra("pwd", "FFFFFFFFFFFF"));
        return JSON.parseObject(module.await(ModuleHarness.CARD_DATA));
    }

    @Test
    public void m1ReadTurnsTheFieldOffFirst() throws Exception {
        module.card("kind=m1", "uid=11223344", "block.4=31323334353637380000000000000000");
        JSONObject read = read("ABCDE");
        String log = module.awaitRx("FAFBFCFD05002B012FBB");
        assertEquals("00000", read.getString("resultCode"));
        assertEquals("12345678", read.getString("cardNo"));
        assertEquals("11223344", read.getString("uid"));
        // The 2B01 frame must come later in the log than the 240425 frame.
        assertTrue(log, log.indexOf("rx FAFBFCFD05002B012FBB") > log.indexOf("rx FAFBFCFD0500240425BB"));
    }

    @Test
    public void idCardPhotoIsABase64Jpeg() throws Exception {
        module.card("kind=idcard", "id.name=张三", "id.sex=1", "id.nation=01", "id.number=11010119900307123X");
        JSONObject read = read("E");
        assertEquals("00000", read.getString("resultCode"));
        assertEquals("5", read.getString("cardType"));
        assertEquals("11010119900307123X", read.getString("idCardNo"));
        // The photo comes Base64 encoded in backup01. FF D8 at the start is the JPEG
        // start-of-image marker.
        byte[] photo = Base64.decode(read.getString("backup01"), Base64.DEFAULT);
        assertEquals(0xFF, photo[0] & 0xFF);
        assertEquals(0xD8, photo[1] & 0xFF);
    }

    /** During a search the reply to the stop-search command is not taken as the check's answer. */
    @Test
    public void moduleCheckDuringASearchStopsItFirst() throws Exception {
        // With no card present the search keeps running, so checkModule arrives while it is still
        // in progress.
        module.card("kind=none");
        module.start(intent("open"));
        // Up to 500 rounds of 20 ms; there is no assertion if the value is never reached.
        for (int i = 0; i < 500 && HiXDLCardServer.readCardType != 0x10; i++) {
            Thread.sleep(20);
        }
        module.start(intent("checkModule"));
        JSONObject check = JSON.parseObject(module.await(ModuleHarness.CARD_CHECK));
        assertTrue(check.toString(), check.getString("hexInfo").startsWith("<PN>100322</PN>"));
    }

    @Test
    public void moduleCheckAndPsamSlot2() throws Exception {
        module.card("psam2=3B021450");
        module.start(intent("checkModule"));
        JSONObject check = JSON.parseObject(module.await(ModuleHarness.CARD_CHECK));
        assertEquals("A,B,C", check.getString("moduleInfo"));
        assertTrue(check.getString("hexInfo").startsWith("<PN>100322</PN>"));

        module.start(intent("PASM").putExtra("PASM_TYPE", 2));
        check = JSON.parseObject(module.await(ModuleHarness.CARD_CHECK));
        // PASM_TYPE 2 gives checkType 4 and fills only pSam2; pSam1 stays null.
        assertEquals(4, check.getIntValue("checkType"));
        assertEquals("卡座: 2 检测PSAM卡: 3b021450", check.getString("pSam2"));
        assertNull(check.getString("pSam1"));
        assertEquals("00000", check.getString("resultCode"));
    }

    @Test
    public void openWithoutExtrasReadsTheDefaultBlock() throws Exception {
        // The read succeeds with the card data only in block 60, so the default address without
        // extras is block 60.
        module.card("kind=m1", "uid=11223344", "block.60=31323334353637380000000000000000");
        module.start(intent("open"));
        JSONObject read = JSON.parseObject(module.await(ModuleHarness.CARD_DATA));
        assertEquals("00000", read.getString("resultCode"));
        assertEquals("12345678", read.getString("cardNo"));
    }

    /** UID mode: three more reads of the UID in every read, and a failure when they differ. */
    @Test
    public void uidReadFailsWhenTheThreeReadsDiffer() throws Exception {
        // Opening a FIFO for writing blocks until the module opens it for reading. Each feed call
        // therefore hands the card to exactly one of the module's reads.
        new ProcessBuilder("mkfifo", module.port + ".card").start().waitFor(); // the module reads the card once per frame
        Intent uid = intent("open").putExtra("CARD_TYPE", "B").putExtra("isUid", true);
        String[] a = {"kind=m1", "uid=11223344"};
        String[] b = {"kind=m1", "uid=55667788"};
        // The same intent is used for both rounds, and xdl is the single instance the harness
        // keeps for this class.
        HiXDLCardServer xdl = module.start(uid);
        for (int frame = 1; frame <= 6; frame++) { // A80004, four 29, 2B01
            feed(frame, a);
        }
        JSONObject read = JSON.parseObject(module.await(ModuleHarness.CARD_DATA));
        assertEquals("00000", read.getString("resultCode"));
        assertEquals("11223344", read.getString("cardNo"));
        // There is no timeout here. If the port is never closed, the test hangs.
        while (xdl.mSerialPort != null) { // the reply to 2B01 closes the port
            Thread.sleep(20);
        }

        // Frame numbers keep counting from the first round because the module log is never
        // cleared, so this round's frames are 7 to 12.
        module.start(uid);
        for (int frame = 7; frame <= 12; frame++) { // the card changes after the first 29
            // Frames 7 and 8 get card a and the rest get card b, so the UID reads no longer agree
            // and the result is 99999.
            feed(frame, frame <= 8 ? a : b);
        }
        read = JSON.parseObject(module.await(ModuleHarness.CARD_DATA));
        assertEquals("99999", read.getString("resultCode"));
    }

    /** Answers the module's n-th frame from this card, once the module has received that frame. */
    private void feed(int n, String... card) throws Exception {
        // Counts the frames received by counting "\nrx " occurrences in the log, for up to 2 s.
        for (int i = 0; i < 100 && module.moduleLog().split("\nrx ", -1).length - 1 < n; i++) {
            Thread.sleep(20);
        }
        // The card is written only once the frame has been received. Otherwise the write to the
        // FIFO would block with no reader.
        if (module.moduleLog().split("\nrx ", -1).length - 1 >= n) {
            module.card(card);
        }
    }
}
