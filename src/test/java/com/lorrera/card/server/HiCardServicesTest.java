/*
 * Drives the three card Services against a harness that answers as the card module on a pty. Each
 * test writes a card description, starts a Service by Intent or binds the AIDL one, and waits for
 * the broadcast or callback JSON. The harness runs the Services' timers on a clock the test
 * advances. It also logs the frames the module received, and counting those shows how often each
 * command was sent. The static readCardType fields and the database outlive a test, so start
 * resets both, and stop destroys the bound Service and closes the harness and database.
 */
package com.lorrera.card.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorrera.card.entry.CardInParameter;
import com.lorrera.card.ipc.CardNotifyCallback;
import com.lorrera.card.ipc.HiCardInterface;
import com.lorrera.card.util.LibraryConstants;
import com.lorrera.greendao.common.BelvolixDaoUtil;
import com.lorrera.greendao.entry.CardReadCount;
import com.lorrera.serialporttool.SerialPort;
import com.lorrera.serialporttool.util.FastJsonUtil;
import com.lorrera.serialporttool.util.SerialPortUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** HiCardServer, HiNewCardServer and HiAIDLCardServer with the card-module stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HiCardServicesTest {
    /**
     * Action that makes a Service open the module and search for a card.
     */
    private static final String OPEN = "com.belvolix.jso.cardServer.open";
    /**
     * Module log line for a received A800 frame; count uses it to compare how many were sent.
     */
    private static final String A800 = "rx FAFBFCFD0600A8003E90BB";
    /**
     * assertM1 expects cardNo 12345678 and uid 11223344 from this card when block 4 is read.
     */
    private static final String[] M1 = {"kind=m1", "uid=11223344", "block.4=31323334353637380000000000000000"};
    private final BelvolixDaoUtil dao = BelvolixDaoUtil.getInstance();
    private ModuleHarness module;
    private ServiceController<HiAIDLCardServer> aidl;

    @Before
    public void start() throws Exception {
        // readCardType is static in each Service and keeps its value across tests, so it is reset
        // before any until condition reads it.
        HiCardServer.readCardType = 0;
        HiNewCardServer.readCardType = 0;
        HiAIDLCardServer.readCardType = 0;
        // Paths are deleted in reverse order, deepest first, so each folder is already empty when
        // its turn comes.
        File belvolix = new File(LibraryConstants.SQLITE_FILE_DIR).getParentFile();
        if (belvolix.exists()) {
            try (Stream<Path> files = Files.walk(belvolix.toPath())) { // a fresh database and photo folder
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        // Reopened after the delete; stop closes it so the next start can remove its files.
        BelvolixDaoUtil.initDatabase(RuntimeEnvironment.getApplication());
        module = new ModuleHarness("cards");
    }

    @After
    public void stop() {
        // aidl is null when the test did not bind, or when the test already destroyed the Service
        // itself.
        if (aidl != null) {
            aidl.destroy();
        }
        module.close();
        dao.getDb().close();
    }

    @Test
    public void j11CardServerReadsChecksAndStores() throws Exception {
        readCheckAndStore(HiCardServer.class);
    }

    @Test
    public void j12NewCardServerSavesThePhotoAndReadsEncryptedStripes() throws Exception {
        // The photo file check below relies on external storage being reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        readCheckAndStore(HiNewCardServer.class);
        assertTrue(new File(LibraryConstants.SFZ_FILE_DIR, "20190231.jpg").length() > 0);

        // An encrypted stripe read by New must come back as cardType 3 with track 2 as the number.
        module.card("kind=magstripe_enc", "track1=B6229180111295657^TEST/CARD^2506201", "track2=6229180111295657=2506201");
        module.start(open(HiNewCardServer.class));
        JSONObject read = JSON.parseObject(module.await(ModuleHarness.CARD_DATA));
        assertEquals("6229180111295657=2506201", read.getString("cardNo"));
        assertEquals("3", read.getString("cardType"));
        // Only this stripe read counts toward CARD_CT. The earlier M1 and ID reads went to CARD_FJ
        // and CARD_SFZ in readCheckAndStore.
        assertEquals(1, dao.queryCardRead(today()).getCARD_CT());
    }

    @Test
    public void j15AidlCardServerDeliversToItsCallbacks() throws Exception {
        // Results arrive through the registered callback rather than as broadcasts.
        Callback cb = new Callback();
        HiCardInterface api = bindAidl();
        api.registerCallBack(cb);
        module.card(M1);
        api.openModule(FastJsonUtil.toJson(m1Parameter()));
        assertM1(JSON.parseObject(cb.next()));

        // Answers the version query with the same moduleInfo and hexInfo that the check broadcast
        // gives in readCheckAndStore.
        module.card("module=70");
        api.queryModuleVersion();
        JSONObject check = JSON.parseObject(cb.next());
        assertEquals("D2,E,D1,A,B,C", check.getString("moduleInfo"));
        assertTrue(check.getString("hexInfo").startsWith("<PN>100322</PN>"));

        // With no card the Service stays in state 16 until closeModule.
        module.card("kind=none");
        api.openModule("{\"startCardType\":\"ABCDE\"}");
        until(aidl.get(), () -> HiAIDLCardServer.readCardType == 16);
        api.closeModule();
        until(aidl.get(), () -> HiAIDLCardServer.readCardType == -1); // the reply to A801FF ends the search
        assertTrue(module.moduleLog().contains("rx FAFBFCFD0600A801FF50BB"));
        module.advance(Duration.ofSeconds(5)); // the search timer was cancelled: no new search (counted below)

        // The new callback is registered before the old one is removed. After that only other
        // receives the M1 result, and cb must stay empty for 300 ms.
        Callback other = new Callback();
        api.registerCallBack(other);
        api.unregisterCallBack(cb);
        module.card(M1);
        api.openModule(FastJsonUtil.toJson(m1Parameter()));
        assertM1(JSON.parseObject(other.next()));
        assertNull(cb.results.poll(300, TimeUnit.MILLISECONDS));
        // Three A800 frames: two M1 opens and the open with no card. The five-second advance added
        // none.
        assertEquals(3, count(A800));
    }

    /** With no card (0x16) the search timer ends the search in Card, and searches again in New and AIDL. */
    @Test
    public void searchTimeoutClosesCardAndSearchesAgainInNewAndAidl() throws Exception {
        module.start(open(HiCardServer.class));
        until(module.running(HiCardServer.class), () -> HiCardServer.readCardType == 0x10);
        // held is what openSerialPort gives while the search runs. A different object after the
        // timer means the port was closed and opened again.
        SerialPort held = SerialPortUtil.getInstance().openSerialPort();
        module.advance(Duration.ofSeconds(5));
        assertNotSame(held, SerialPortUtil.getInstance().openSerialPort());

        Callback cb = new Callback();
        HiCardInterface api = bindAidl();
        api.registerCallBack(cb);
        api.openModule(FastJsonUtil.toJson(m1Parameter()));
        // AIDL starts searching with no card present. The card is put in only before the timer
        // fires, so it is the retry that finds it.
        until(aidl.get(), () -> HiAIDLCardServer.readCardType == 16);
        module.card(M1);
        module.advance(Duration.ofSeconds(5));
        assertM1(JSON.parseObject(cb.next()));
        // Three so far: Card's search, AIDL's first search and AIDL's retry.
        assertEquals(3, count(A800));

        module.card("kind=none");
        module.start(open(HiNewCardServer.class));
        until(module.running(HiNewCardServer.class), () -> HiNewCardServer.readCardType == 0x10);
        module.card(M1);
        module.advance(Duration.ofSeconds(5));
        assertM1(JSON.parseObject(module.await(ModuleHarness.CARD_DATA)));
        // Two more: New's first search and its retry after the card was put in.
        assertEquals(5, count(A800));
    }

    /** A silent module: the check timer (15 s) closes the port, the PSAM timer (3 s) also stops the Service. */
    @Test
    public void checkTimeoutsCloseAndStop() throws Exception {
        SerialPortUtil.port = "/dev/ptmx"; // a new pty master: a device that never answers
        for (Class<? extends Service> cls : Arrays.asList(HiCardServer.class, HiNewCardServer.class, HiAIDLCardServer.class)) {
            module.start(intent(cls, "com.belvolix.jso.cardServer.checkModule"));
            SerialPort held = SerialPortUtil.getInstance().openSerialPort();
            // Fifteen seconds reaches the check timer, which must have closed the port so the next
            // open gives a new object.
            module.advance(Duration.ofSeconds(15));
            assertNotSame(held, SerialPortUtil.getInstance().openSerialPort());
            // Closed here so the PSAM check opens its own port. After its three-second timer the
            // Service must no longer be running.
            SerialPortUtil.getInstance().closeSerialPort();
            module.start(intent(cls, "com.belvolix.jso.cardServer.PASM").putExtra("PASM_TYPE", 1));
            module.advance(Duration.ofSeconds(3));
            assertNull(module.running(cls));
        }
    }

    /** The shared path of Card and New: M1 block, ID card, module check, PSAM, all stored. */
    private void readCheckAndStore(Class<? extends Service> cls) throws Exception {
        // Block 4 is read because open passes addr 4.
        module.card(M1);
        module.start(open(cls));
        assertM1(JSON.parseObject(module.await(ModuleHarness.CARD_DATA)));

        // The coded sex and nation fields must come back as the text asserted below.
        module.card("kind=idcard", "id.name=张三", "id.sex=1", "id.nation=01", "id.birth=19900101",
                "id.address=北京市东城区", "id.number=110101199001011234", "id.department=北京市公安局",
                "id.from=20200101", "id.to=长期");
        module.start(open(cls));
        JSONObject id = JSON.parseObject(module.await(ModuleHarness.CARD_DATA));
        assertEquals("00000", id.getString("resultCode"));
        assertEquals("5", id.getString("cardType"));
        assertEquals("张三", id.getString("cardName"));
        assertEquals("110101199001011234", id.getString("idCardNo"));
        assertEquals("男", id.getString("sex"));
        assertEquals("汉", id.getString("nation"));

        // One card file both answers the module check and holds a PSAM in slot 1 for the PSAM
        // check after it.
        module.card("module=70", "psam1=3B021450");
        module.start(intent(cls, "com.belvolix.jso.cardServer.checkModule"));
        JSONObject check = JSON.parseObject(module.await(ModuleHarness.CARD_CHECK));
        assertEquals("00000", check.getString("resultCode"));
        assertEquals("D2,E,D1,A,B,C", check.getString("moduleInfo"));
        assertTrue(check.getString("hexInfo").startsWith("<PN>100322</PN>"));
        // The check result is also stored, and the stored module and hexInfo must equal what was
        // broadcast.
        assertEquals("D2,E,D1,A,B,C", dao.getModules().getModule());
        assertEquals(check.getString("hexInfo"), dao.getModules().getHexInfo());

        module.start(intent(cls, "com.belvolix.jso.cardServer.PASM").putExtra("PASM_TYPE", 1));
        JSONObject psam = JSON.parseObject(module.await(ModuleHarness.CARD_CHECK));
        assertEquals(3, psam.getIntValue("checkType"));
        // The PSAM value from the card file appears lower-cased in the pSam1 text.
        assertEquals("卡座: 1 检测PSAM卡: 3b021450", psam.getString("pSam1"));
        assertEquals("00000", psam.getString("resultCode"));

        // Today's counts hold one M1 read as CARD_FJ and one ID read as CARD_SFZ. The check and
        // PSAM calls add nothing to them.
        CardReadCount count = dao.queryCardRead(today());
        assertEquals(1, count.getCARD_FJ());
        assertEquals(1, count.getCARD_SFZ());
    }

    /**
     * Builds and creates the Service directly and calls onBind itself, so no ServiceConnection is
     * used. stop destroys the Service through aidl.
     */
    private HiCardInterface bindAidl() {
        Intent bind = intent(HiAIDLCardServer.class, null);
        aidl = Robolectric.buildService(HiAIDLCardServer.class, bind).create();
        return HiCardInterface.Stub.asInterface(aidl.get().onBind(bind));
    }

    /**
     * Search kinds ABCDE, then read block 4 with key FFFFFFFFFFFF, matching the M1 card file.
     */
    private static CardInParameter m1Parameter() {
        CardInParameter parameter = new CardInParameter();
        parameter.setStartCardType("ABCDE");
        parameter.setFj_addr("4");
        parameter.setFj_pwd("FFFFFFFFFFFF");
        return parameter;
    }

    private static void assertM1(JSONObject read) {
        assertEquals("00000", read.getString("resultCode"));
        assertEquals("2", read.getString("cardType"));
        assertEquals("12345678", read.getString("cardNo"));
        assertEquals("11223344", read.getString("uid"));
    }

    /**
     * bindAidl passes a null action; only the component is set then.
     */
    private Intent intent(Class<?> cls, String action) {
        return new Intent(action).setComponent(new ComponentName(module.app, cls));
    }

    /**
     * Same extras as m1Parameter, but as Intent extras: kinds ABCDE, block 4 and key FFFFFFFFFFFF.
     */
    private Intent open(Class<?> cls) {
        return intent(cls, OPEN).putExtra("CARD_TYPE", "ABCDE").putExtra("addr", "4").putExtra("pwd", "FFFFFFFFFFFF");
    }

    private int count(String line) throws Exception {
        // Splitting with limit -1 keeps trailing empty pieces, so a match at the very end still
        // counts. For example, "a X b X" split on X gives 3 pieces, so the count is 2.
        return module.moduleLog().split(line, -1).length - 1;
    }

    /** Waits (≤10 s) for the module's replies to bring the Service to a state, then for that reply's handling to end. */
    private void until(Service service, BooleanSupplier state) throws InterruptedException {
        // 500 rounds of 20 ms make the 10-second limit. pump lets the harness deliver module
        // replies between checks.
        for (int i = 0; i < 500 && !state.getAsBoolean(); i++) {
            module.pump();
            Thread.sleep(20);
        }
        assertTrue(state.getAsBoolean());
        // The empty block only waits until the handler releases the monitor.
        synchronized (service) { // held by onDataReceived, which arms the search timer after setting the state
        }
    }

    private static String today() {
        // Same yyyyMMdd text that the daily counts are queried with.
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    /**
     * A blocking queue lets the test wait for a result that is delivered after the call returns.
     */
    private static class Callback extends CardNotifyCallback.Stub {
        final BlockingQueue<String> results = new LinkedBlockingQueue<>();

        @Override
        public void onCardNotify(String data) {
            results.add(data);
        }

        String next() throws InterruptedException {
            // Waits at most 10 seconds, and fails the test instead of returning null.
            String data = results.poll(10, TimeUnit.SECONDS);
            assertTrue("no callback", data != null);
            return data;
        }
    }

    /** Card: an open without CARD_TYPE, addr and pwd searches ABCDE and reads block 60 with the default key; a port that won't open gives the read failure. */
    @Test
    public void cardServerOpenKeepsTheDefaultBlockAndReportsAPortThatWontOpen() throws Exception {
        // The data is only in block 60, so a read of any other block would not give the expected
        // cardNo.
        module.card("kind=m1", "uid=11223344", "block.60=31323334353637380000000000000000");
        module.start(intent(HiCardServer.class, OPEN));
        assertM1(JSON.parseObject(module.await(ModuleHarness.CARD_DATA)));

        // A path with no device behind it makes the open fail. The reply must carry resultCode
        // 99999 while cardType stays 2.
        SerialPortUtil.port = module.port + ".none";
        module.start(open(HiCardServer.class));
        JSONObject read = JSON.parseObject(module.await(ModuleHarness.CARD_DATA));
        assertEquals("99999", read.getString("resultCode"));
        assertEquals("2", read.getString("cardType"));
    }

    /** Card and New: a module check and a PSAM check during a search stop it (A801FF) and wait for its reply first. */
    @Test
    public void cardAndNewChecksDuringASearchStopItFirst() throws Exception {
        module.card("kind=none", "module=70", "psam1=3B021450");
        Map<Class<? extends Service>, BooleanSupplier> searching = new LinkedHashMap<>();
        searching.put(HiCardServer.class, () -> HiCardServer.readCardType == 0x10);
        searching.put(HiNewCardServer.class, () -> HiNewCardServer.readCardType == 0x10);
        for (Map.Entry<Class<? extends Service>, BooleanSupplier> service : searching.entrySet()) {
            // start returns the Service, so until can wait on its monitor.
            until(module.start(open(service.getKey())), service.getValue());
            module.start(intent(service.getKey(), "com.belvolix.jso.cardServer.checkModule"));
            JSONObject check = JSON.parseObject(module.await(ModuleHarness.CARD_CHECK));
            assertEquals(service.getKey() + " " + check, "D2,E,D1,A,B,C", check.getString("moduleInfo"));

            until(module.start(open(service.getKey())), service.getValue());
            module.start(intent(service.getKey(), "com.belvolix.jso.cardServer.PASM").putExtra("PASM_TYPE", 1));
            JSONObject psam = JSON.parseObject(module.await(ModuleHarness.CARD_CHECK));
            assertEquals(service.getKey() + " " + psam, "卡座: 1 检测PSAM卡: 3b021450", psam.getString("pSam1"));
        }
        // One stop frame per check made during a search: two checks for each of the two Services.
        assertEquals(4, count("rx FAFBFCFD0600A801FF50BB"));
        // This frame appears twice, once per Service in the loop.
        assertEquals(2, count("rx FAFBFCFD0500740D7CBB"));
    }

    /** Card: two replies that arrive in one read are each taken by their own status and kind (no card, then an M1 card). */
    @Test
    public void cardServerTakesEachFrameOfOneReadByItself() throws Exception {
        module.card("kind=none");
        HiCardServer card = module.start(open(HiCardServer.class));
        until(card, () -> HiCardServer.readCardType == 0x10);
        synchronized (card) { // the reader waits here with the next reply, so the two after it come in one read
            for (int i = 2; i <= 4; i++) {
                if (i == 4) {
                    module.card(M1);
                }
                // Each open sends one more A800. The inner loop waits until the log shows i of
                // them, then pauses so the reply is written while the reader is still blocked. On
                // the last round, i = 4, the card file holds M1.
                module.start(open(HiCardServer.class));
                for (int j = 0; j < 500 && count(A800) < i; j++) {
                    Thread.sleep(20);
                }
                Thread.sleep(300);
            }
        }
        // Once the monitor is released the reader handles the buffered replies, and the last one
        // must come through as an M1 read.
        assertM1(JSON.parseObject(module.await(ModuleHarness.CARD_DATA)));
    }

    /** Card and AIDL: a 130-character barcode and a stripe whose frame length is over 127 bytes. */
    @Test
    public void cardAndAidlReadBarcodesAndStripesLongerThan127Bytes() throws Exception {
        // 13 × 10 = 130 characters.
        String code = "0123456789".repeat(13);
        String[][] cards = {{"kind=barcode", "barcode=" + code},
                {"kind=magstripe", "track2=" + code.substring(0, 37), "track3=" + code.substring(0, 104)}};
        // The card file has no track1, so the expected number begins with the separator, then 37
        // characters of track 2 and 104 of track 3.
        String[] numbers = {code, "||" + code.substring(0, 37) + "||" + code.substring(0, 104)};
        Callback cb = new Callback();
        HiCardInterface api = bindAidl();
        api.registerCallBack(cb);
        for (int i = 0; i < cards.length; i++) {
            module.card(cards[i]);
            module.start(open(HiCardServer.class));
            assertEquals(numbers[i], JSON.parseObject(module.await(ModuleHarness.CARD_DATA)).getString("cardNo"));
            // The same card read through AIDL must give the same number.
            api.openModule("{\"startCardType\":\"ABCDE\"}");
            JSONObject read = JSON.parseObject(cb.next());
            assertEquals(numbers[i], read.getString("cardNo"));
            assertEquals("00000", read.getString("resultCode"));
        }
    }

    /** AIDL started by an Intent alone (no client bound): the module check still ends (close, stopSelf). */
    @Test
    public void aidlStartedWithoutAClientEndsItsCheck() throws Exception {
        module.card("module=70");
        // No client is bound, so the end of the check is seen only as the Service stopping itself.
        HiAIDLCardServer started = module.start(intent(HiAIDLCardServer.class, "com.belvolix.jso.cardServer.checkModule"));
        until(started, () -> module.running(HiAIDLCardServer.class) == null);
    }

    /** AIDL: an open without startCardType searches ABCDE; close stops the search timer before the module answered; destroy releases the port and the timer. */
    @Test
    public void aidlCloseAndDestroyEndTheSearch() throws Exception {
        SerialPortUtil.port = "/dev/ptmx"; // a new pty master: a device that never answers
        HiCardInterface api = bindAidl();
        // An empty JSON object leaves startCardType unset.
        api.openModule("{}");
        SerialPort held = SerialPortUtil.getInstance().openSerialPort();
        api.closeModule();
        module.advance(Duration.ofSeconds(5));
        assertEquals(held, SerialPortUtil.getInstance().openSerialPort()); // not closed and reopened by the timer

        api.openModule("{\"startCardType\":\"ABCDE\"}");
        // Destroying during a search must release the port. openSerialPort then gives a new
        // object, and the timer does not replace it later.
        aidl.destroy();
        aidl = null;
        SerialPort free = SerialPortUtil.getInstance().openSerialPort();
        assertNotSame(held, free);
        module.advance(Duration.ofSeconds(5));
        assertEquals(free, SerialPortUtil.getInstance().openSerialPort());
    }

    /** New's search timer closes and reopens the port: the reader of the first port ends. */
    @Test
    public void newSearchRetryEndsTheFirstReader() throws Exception {
        module.card("kind=none");
        // Reader threads that exist before the start are remembered, so the new one can be found
        // by difference.
        Thread[] before = newReaders();
        module.start(open(HiNewCardServer.class));
        until(module.running(HiNewCardServer.class), () -> HiNewCardServer.readCardType == 0x10);
        // get throws if no new ReadThread appeared.
        Thread first = Arrays.stream(newReaders()).filter(t -> !Arrays.asList(before).contains(t)).findFirst().get();
        module.advance(Duration.ofSeconds(5));
        until(module.running(HiNewCardServer.class), () -> HiNewCardServer.readCardType == 0x10); // searching again
        // Waits up to one second for the first reader to end after its port was closed.
        first.join(1000);
        assertTrue(!first.isAlive());
        // Two A800 frames: the first search and the retry.
        assertEquals(2, count(A800));
    }

    /** New in UID mode fails when the three UID reads differ. */
    @Test
    public void newUidReadFailsWhenTheReadsDiffer() throws Exception {
        // Writes to the FIFO block until the module opens it to read, which pairs each module.card
        // call with one read. mkfifo must be present on the test host.
        new ProcessBuilder("mkfifo", module.port + ".card").start().waitFor(); // the module reads the card once per frame
        module.start(intent(HiNewCardServer.class, OPEN).putExtra("CARD_TYPE", "B").putExtra("isUid", true));
        for (int frame = 1; frame <= 5; frame++) { // A80004 and four 29; the card changes after the first 29
            // Waits up to 2 seconds until the log shows this many received frames before supplying
            // the next card.
            for (int i = 0; i < 100 && count("\nrx ") < frame; i++) {
                Thread.sleep(20);
            }
            // The first two writes carry one uid and the last three another, so the three UID
            // reads cannot all agree.
            module.card("kind=m1", frame <= 2 ? "uid=11223344" : "uid=55667788");
        }
        JSONObject read = JSON.parseObject(module.await(ModuleHarness.CARD_DATA));
        assertEquals("99999", read.getString("resultCode"));
    }

    private static Thread[] newReaders() {
        // ReadThread is a nested class of HiNewCardServer, so it is matched by the end of its
        // runtime class name.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().endsWith("HiNewCardServer$ReadThread")).toArray(Thread[]::new);
    }
}
