/*
 * Tests HiSoCardServer by starting it with "com.belvolix.jso.cardServer." actions through
 * ModuleHarness. It checks the CARD_DATA and CARD_CHECK broadcasts, the frames the module logged
 * and the records kept through BelvolixDaoUtil. The database is initialised after the harness
 * because it needs the harness's Application. It is closed only after the harness has destroyed
 * the Services and closed the port. The static readCardType is reset for each test and is also
 * polled by search to tell when a search has started.
 */
package com.lorrera.card.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorrera.greendao.common.BelvolixDaoUtil;
import com.lorrera.serialporttool.SerialPort;
import com.lorrera.serialporttool.util.SerialPortUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/** HiSoCardServer started with its Intents, the module stand-in and the database. */
@RunWith(RobolectricTestRunner.class)
public class HiSoCardServerTest {
    /**
     * A singleton shared by all tests. initDatabase in start opens a database for it each time.
     */
    private final BelvolixDaoUtil dao = BelvolixDaoUtil.getInstance();
    private ModuleHarness module;

    @Before
    public void start() throws Exception {
        HiSoCardServer.readCardType = 0;
        module = new ModuleHarness("so");
        BelvolixDaoUtil.initDatabase(module.app);
    }

    @After
    public void stop() {
        module.close();
        dao.getDb().close();
    }

    private Intent intent(String action) {
        return new Intent(module.app, HiSoCardServer.class).setAction("com.belvolix.jso.cardServer." + action);
    }

    private JSONObject read(String cardType) throws Exception {
        // addr "4" matches the block.4 line the M1 test writes, so the read finds the card data at
        // that address with this pwd.
        module.start(intent("open").putExtra("CARD_TYPE", cardType).putExtra("addr", "4").putExtra("pwd", "FFFFFFFFFFFF"));
        return JSON.parseObject(module.await(ModuleHarness.CARD_DATA));
    }

    @Test
    public void m1ReadTurnsTheFieldOffFirstAndIsCounted() throws Exception {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // Today's record may not exist yet, so the count starts from 0. For example, if CARD_FJ is
        // 3 before the test, it must be 4 after the read.
        int counted = dao.queryCardRead(today) == null ? 0 : dao.queryCardRead(today).getCARD_FJ();
        // The expected cardNo 12345678 is read from this block.
        module.card("kind=m1", "uid=11223344", "block.4=31323334353637380000000000000000");
        JSONObject read = read("ABCDE");
        // The result broadcast can come before the module has logged the final frame, so the test
        // waits for that frame before comparing positions.
        String log = module.awaitRx("FAFBFCFD05002B012FBB");
        assertEquals("00000", read.getString("resultCode"));
        assertEquals("12345678", read.getString("cardNo"));
        assertEquals("11223344", read.getString("uid"));
        // The 2B01 frame must come later in the log than the 240425 frame.
        assertTrue(log, log.indexOf("rx FAFBFCFD05002B012FBB") > log.indexOf("rx FAFBFCFD0500240425BB"));
        assertEquals(counted + 1, dao.queryCardRead(today).getCARD_FJ());
    }

    @Test
    public void openWithoutExtrasReadsTheDefaultBlock() throws Exception {
        // The data is placed only in block 60. The read succeeds without addr or pwd extras, so
        // the Service must use block 60 when no address is given.
        module.card("kind=m1", "uid=11223344", "block.60=31323334353637380000000000000000");
        module.start(intent("open"));
        JSONObject read = JSON.parseObject(module.await(ModuleHarness.CARD_DATA));
        assertEquals("00000", read.getString("resultCode"));
        assertEquals("12345678", read.getString("cardNo"));
    }

    @Test
    public void idCardDropsThePhoto() throws Exception {
        // For an ID card the number is expected in cardNo, cardType is 5 and backup01 stays null.
        module.card("kind=idcard", "id.name=张三", "id.sex=1", "id.nation=01", "id.number=11010119900307123X");
        JSONObject read = read("E");
        assertEquals("00000", read.getString("resultCode"));
        assertEquals("5", read.getString("cardType"));
        assertEquals("张三", read.getString("cardName"));
        assertEquals("11010119900307123X", read.getString("cardNo"));
        assertNull(read.getString("backup01"));
        // The ID-card read is also expected to end with the same frame that ends the M1 read.
        assertTrue(module.awaitRx("FAFBFCFD05002B012FBB").contains("rx FAFBFCFD05002B012FBB"));
    }

    @Test
    public void encryptedStripeGivesTrack2() throws Exception {
        // From the three tracks written to the card file, only track2 is expected, unchanged, as
        // the cardNo.
        module.card("kind=magstripe_enc", "track1=B6229180111295657^TEST/CARD^2506201",
                "track2=6229180111295657=2506201", "track3=996229180111295657=156156");
        JSONObject read = read("C");
        assertEquals("00000", read.getString("resultCode"));
        assertEquals("3", read.getString("cardType"));
        assertEquals("6229180111295657=2506201", read.getString("cardNo"));
    }

    @Test
    public void moduleAndPsamChecks() throws Exception {
        module.card("psam1=3B021450");
        module.start(intent("checkModule"));
        JSONObject check = JSON.parseObject(module.await(ModuleHarness.CARD_CHECK));
        assertEquals("A,B,C", check.getString("moduleInfo"));
        assertTrue(check.getString("hexInfo").startsWith("<PN>100322</PN>"));
        // The module check also stores moduleInfo and hexInfo in the database, and both must equal
        // what was broadcast.
        assertEquals("A,B,C", dao.getModules().getModule());
        assertEquals(check.getString("hexInfo"), dao.getModules().getHexInfo());

        // PASM_TYPE 1 gives checkType 3. The ATR appears in pSam1 in lower case after the slot
        // text.
        module.start(intent("PASM").putExtra("PASM_TYPE", 1));
        check = JSON.parseObject(module.await(ModuleHarness.CARD_CHECK));
        assertEquals(3, check.getIntValue("checkType"));
        assertEquals("卡座: 1 检测PSAM卡: 3b021450", check.getString("pSam1"));
        assertEquals("00000", check.getString("resultCode"));
    }

    /** Starts a search with no card in the reader and waits until the module reports it (0x16). */
    private void search() throws Exception {
        module.start(intent("open").putExtra("CARD_TYPE", "B"));
        // The loop has no assertion of its own. If readCardType never reaches 16 within 10 s, the
        // test simply goes on, and any failure shows up in the later steps.
        for (int i = 0; i < 500 && HiSoCardServer.readCardType != 16; i++) {
            Thread.sleep(20);
        }
    }

    /** During a search the checks stop it first and then report the module; stopping the Service closes the port. */
    @Test
    public void checksAndStopDuringSearch() throws Exception {
        search();
        // The card file is written after the search has started, so the search itself finds no
        // card.
        module.card("psam1=3B021450");
        module.start(intent("PASM").putExtra("PASM_TYPE", 1));
        // During a search, the PSAM check must first send the A801FF50 frame and only then the
        // 0500740D7C frame.
        String log = module.awaitRx("FAFBFCFD0500740D7CBB");
        assertTrue(log, log.contains("rx FAFBFCFD0600A801FF50BB"));
        JSONObject check = JSON.parseObject(module.await(ModuleHarness.CARD_CHECK));
        assertEquals("卡座: 1 检测PSAM卡: 3b021450", check.getString("pSam1"));
        assertEquals("00000", check.getString("resultCode"));

        search();
        module.start(intent("checkModule"));
        check = JSON.parseObject(module.await(ModuleHarness.CARD_CHECK));
        assertTrue(check.toString(), check.getString("hexInfo").startsWith("<PN>100322</PN>"));

        search();
        // held is the open port. After stopSelf, pump destroys the stopped Service, and a new
        // openSerialPort call is expected to return a different object, which shows the Service
        // closed the port.
        SerialPort held = SerialPortUtil.getInstance().openSerialPort();
        module.running(HiSoCardServer.class).stopSelf();
        module.pump();
        assertNotSame(held, SerialPortUtil.getInstance().openSerialPort());
    }
}
