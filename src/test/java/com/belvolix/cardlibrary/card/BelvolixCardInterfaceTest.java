/*
 * Robolectric tests that drive BelvolixCardInterface end to end against a ModuleHarness on the
 * serial side. Each test arms a card in the harness with key=value settings, calls a facade
 * method, reads the JSON result for an action name, and checks both the parsed fields and the
 * frames recorded in the module log. start resets static state and binds the facade to the
 * harness, and stop closes the harness so each test begins with a new one.
 */
package com.belvolix.cardlibrary.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belvolix.cardlibrary.card.vo.CardInfo;
import com.lorrera.card.server.HiLoCardServer;
import com.lorrera.card.server.ModuleHarness;
import com.lorrera.card.util.DateUtil;
import com.lorrera.card.util.LibraryConstants;
import com.lorrera.card.util.LoggerUtil;
import com.lorrera.greendao.common.BelvolixDaoUtil;
import com.lorrera.serialporttool.util.SerialPortUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The facade, HiLoCardServer and the card-module stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BelvolixCardInterfaceTest {
    private ModuleHarness module;

    @Before
    public void start() throws Exception {
        // Static fields outlive a single test in one JVM, so readCardType goes back to 0 and the
        // rate to 115200 before each test; otherwise an earlier test's values would leak in.
        HiLoCardServer.readCardType = 0;
        SerialPortUtil.baudrate = 115200;
        module = new ModuleHarness("lo");
        // Every test starts with the facade bound to the harness's app and port.
        BelvolixCardInterface.init(module.app, module.port);
    }

    @After
    public void stop() {
        module.close();
    }

    private JSONObject read(String action) throws Exception {
        // Parses the text module.await returns for the action as a JSON object.
        return JSON.parseObject(module.await(action));
    }

    /** Waits (≤5 s) until the module has received this frame. */
    private void awaitRx(String frame) throws Exception {
        // 250 passes of 20 ms bound the wait to about 5 s, and module.pump() runs on every pass
        // before the log is checked again.
        for (int i = 0; i < 250 && !module.moduleLog().contains("rx " + frame); i++) {
            module.pump();
            Thread.sleep(20);
        }
        // The log is the assertion message, so a timeout shows every frame the module received.
        assertTrue(module.moduleLog(), module.moduleLog().contains("rx " + frame));
    }

    @Test
    public void initSetsPortStartsFileLogAndClearsReads() throws Exception {
        // A stored read is added first so that the empty check below proves init cleared the
        // stored reads.
        BelvolixDaoUtil.getInstance().addReadCardData(new CardInfo("no", "2"));
        // A wrong port is set first so the next assertion shows init replaced it with the harness
        // port.
        SerialPortUtil.port = "/dev/none";
        BelvolixCardInterface.init(module.app, module.port);
        assertEquals(module.port, SerialPortUtil.port);
        assertTrue(BelvolixDaoUtil.getInstance().queryCards().isEmpty());
        LoggerUtil.i_file("facade init %s", "done");
        // The log file is named after the current date, as DateUtil.getDateYMD formats it.
        File log = new File(LibraryConstants.LOG_FILE_DIR, DateUtil.getDateYMD() + ".log");
        String text = "";
        // The log line may not be in the file at once, so the file is read again every 100 ms for
        // up to 50 tries.
        for (int i = 0; i < 50 && !text.contains("facade init done"); i++) {
            Thread.sleep(100);
            text = log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
        }
        // Matching the -I: tab prefix and the trailing newline checks the line's format, not just
        // its text.
        assertTrue(text, text.contains("-I:\tfacade init done\n"));
    }

    /** M1 card: the serial settings kept, the mask from the letters, m1Tag branches, an error status. */
    @Test
    public void m1BlockReads() throws Exception {
        // A wrong port is set first so the read below can only succeed if init put the harness
        // port back.
        SerialPortUtil.port = "/dev/none";
        BelvolixCardInterface.init(module.app, 9600, module.port);
        // init without a rate or port must keep the 9600 set just before, which the baudrate
        // assertion checks.
        BelvolixCardInterface.init(module.app);
        // The harness card settings give the card kind, its uid and the content of block 4.
        module.card("kind=m1", "uid=11223344", "block.4=31323334353637380000000000000000");
        // With no arguments openModule uses its default settings, and the module log must then
        // contain the default search frame.
        BelvolixCardInterface.openModule();
        JSONObject read = read(ModuleHarness.CARD_DATA);
        assertEquals("00000", read.getString("resultCode"));
        assertEquals("2", read.getString("cardType"));
        assertEquals("12345678", read.getString("cardNo"));
        assertEquals("11223344", read.getString("uid"));
        assertEquals(9600, SerialPortUtil.baudrate);
        assertTrue(module.moduleLog().contains("rx FAFBFCFD0600A8003E90BB"));

        // With these arguments and m1Tag CZSY, cardNo is the first four block bytes as hex rather
        // than the decoded text, and the search frame sent differs from the default.
        BelvolixCardInterface.openModule("AA", "4", "FFFFFFFFFFFF", "CZSY");
        assertEquals("31323334", read(ModuleHarness.CARD_DATA).getString("cardNo"));
        assertTrue(module.moduleLog().contains("rx FAFBFCFD0600A80004AABB"));

        // With letter B and a different third argument the status must be 99999 while cardType is
        // still 2, so a failed M1 read still reports its type.
        BelvolixCardInterface.openModule("B", "4", "A0A1A2A3A4A5");
        read = read(ModuleHarness.CARD_DATA);
        assertEquals("99999", read.getString("resultCode"));
        assertEquals("2", read.getString("cardType"));
    }

    /** Magnetic stripe, barcode and ID card with its photo. */
    @Test
    public void otherCardKinds() throws Exception {
        // The three stripe tracks are given to the harness as plain text.
        module.card("kind=magstripe", "track1=B6229180111295657^TEST/CARD^2506201",
                "track2=6229180111295657=2506201", "track3=996229180111295657=156156");
        BelvolixCardInterface.openModule("C");
        JSONObject read = read(ModuleHarness.CARD_DATA);
        assertEquals("3", read.getString("cardType"));
        // cardNo joins the three tracks in order, with || between them.
        assertEquals("B6229180111295657^TEST/CARD^2506201||6229180111295657=2506201||996229180111295657=156156",
                read.getString("cardNo"));

        module.card("kind=barcode", "barcode=HELLO-QR-123");
        BelvolixCardInterface.openModule("D");
        read = read(ModuleHarness.CARD_DATA);
        assertEquals("4", read.getString("cardType"));
        assertEquals("HELLO-QR-123", read.getString("cardNo"));

        // The ID card settings give sex and nation as codes; the assertions below expect their
        // text forms and the ID number copied into cardNo.
        module.card("kind=idcard", "id.name=张三", "id.sex=2", "id.nation=01", "id.birth=19900101",
                "id.address=北京市东城区1号", "id.number=11010119900101002X", "id.department=北京市公安局",
                "id.from=20200101", "id.to=长期");
        BelvolixCardInterface.openModule();
        read = read(ModuleHarness.CARD_DATA);
        assertEquals("00000", read.getString("resultCode"));
        assertEquals("5", read.getString("cardType"));
        assertEquals("张三", read.getString("cardName"));
        assertEquals("女", read.getString("sex"));
        assertEquals("汉", read.getString("nation"));
        assertEquals("北京市东城区1号", read.getString("address"));
        assertEquals("11010119900101002X", read.getString("idCardNo"));
        assertEquals("11010119900101002X", read.getString("cardNo"));
        // backup01 carries the photo as Base64. Its first two bytes must be FF D8, the JPEG start
        // marker, and BitmapFactory must be able to decode it.
        byte[] jpeg = Base64.decode(read.getString("backup01"), Base64.DEFAULT);
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
        assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
    }

    /** An open Intent without CARD_TYPE, addr and pwd searches every kind and reads block 60 with the default key. */
    @Test
    public void openIntentWithoutExtrasKeepsTheDefaults() throws Exception {
        module.card("kind=m1", "uid=11223344", "block.60=31323334353637380000000000000000");
        // The service is started directly with only the open action, bypassing the facade, so the
        // result depends on the service's own defaults. The log must still show the same search
        // frame as openModule() with no arguments.
        module.app.startService(new Intent(module.app, HiLoCardServer.class)
                .setAction(HiLoCardServer.HI_SO_CARD_SERVER_OPEN));
        JSONObject read = read(ModuleHarness.CARD_DATA);
        assertEquals("00000", read.getString("resultCode"));
        assertEquals("12345678", read.getString("cardNo"));
        assertTrue(module.moduleLog().contains("rx FAFBFCFD0600A8003E90BB"));
    }

    @Test
    public void readUidSearchesMask04AndReadsUidFourTimes() throws Exception {
        module.card("kind=m1", "uid=11223344");
        BelvolixCardInterface.readUid();
        JSONObject read = read(ModuleHarness.CARD_DATA);
        assertEquals("00000", read.getString("resultCode"));
        assertEquals("2", read.getString("cardType"));
        assertEquals("11223344", read.getString("cardNo"));
        String log = module.moduleLog();
        assertTrue(log.contains("rx FAFBFCFD0600A80004AABB"));
        // split with limit -1 keeps trailing empty strings, so the number of pieces minus one
        // equals the number of occurrences: 4 frames give 5 pieces.
        assertEquals(4, log.split("rx FAFBFCFD0400292DBB", -1).length - 1);
    }

    @Test
    public void closeModuleStopsARunningSearch() throws Exception {
        BelvolixCardInterface.openModule();
        // Waits up to about 5 s for readCardType to reach 16, so the close lands while the search
        // is running.
        for (int i = 0; i < 250 && HiLoCardServer.readCardType != 16; i++) {
            module.pump();
            Thread.sleep(20);
        }
        assertEquals(16, HiLoCardServer.readCardType);
        BelvolixCardInterface.closeModule();
        // The stop is proven by the module receiving the frame, not by any reply.
        awaitRx("FAFBFCFD0600A801FF50BB");
    }

    /** A module check during a search: the reply to the stop-search command is not taken as the check's answer. */
    @Test
    public void checkModuleDuringASearchStopsItFirst() throws Exception {
        // No card is found with kind=none, so the search is still running when checkModule is
        // called.
        module.card("kind=none", "version=<PN>100322</PN><SV>3.1</SV>");
        BelvolixCardInterface.openModule();
        for (int i = 0; i < 250 && HiLoCardServer.readCardType != 16; i++) {
            module.pump();
            Thread.sleep(20);
        }
        BelvolixCardInterface.checkModule();
        // hexInfo must be the version text, not the reply to the stop-search command sent first.
        assertEquals("<PN>100322</PN><SV>3.1</SV>", read(ModuleHarness.CARD_CHECK).getString("hexInfo"));
    }

    /** Module and firmware check, PSAM slots, the SO version. */
    @Test
    public void checks() throws Exception {
        // No card kind is given, only the version text and slot 1 PSAM data.
        module.card("version=<PN>100322</PN><SV>3.1</SV>", "psam1=3B021450");
        BelvolixCardInterface.checkModule();
        JSONObject check = read(ModuleHarness.CARD_CHECK);
        // checkType tells the checks apart: 1 for the module, and 3 and 4 for PSAM slots 1 and 2,
        // as asserted below.
        assertEquals(1, check.getIntValue("checkType"));
        assertEquals("A,B,C", check.getString("moduleInfo"));
        assertEquals("<PN>100322</PN><SV>3.1</SV>", check.getString("hexInfo"));
        assertEquals("00000", check.getString("resultCode"));
        BelvolixCardInterface.checkHexVersion();
        assertEquals("<PN>100322</PN><SV>3.1</SV>", read(ModuleHarness.CARD_CHECK).getString("hexInfo"));

        BelvolixCardInterface.checkPSAM(1);
        check = read(ModuleHarness.CARD_CHECK);
        assertEquals(3, check.getIntValue("checkType"));
        // The slot 1 hex set as 3B021450 comes back lower-cased inside the label text.
        assertEquals("卡座: 1 检测PSAM卡: 3b021450", check.getString("pSam1"));
        assertEquals("00000", check.getString("resultCode"));
        BelvolixCardInterface.checkPSAM(2);
        check = read(ModuleHarness.CARD_CHECK);
        assertEquals(4, check.getIntValue("checkType"));
        // Slot 2 has no data in the harness, so the text says NULL and the status is 99999.
        assertEquals("卡座: 2 检测PSAM卡: NULL", check.getString("pSam2"));
        assertEquals("99999", check.getString("resultCode"));

        assertEquals("so_v1.0", BelvolixCardInterface.getSOVersionName());
    }
}
