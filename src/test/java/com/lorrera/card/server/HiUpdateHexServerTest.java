/*
 * Tests the firmware update through both BelvolixCardInterface and the HiUpdateHexServer binder.
 * start builds a fixed random 2500-byte image and writes it as hex text with every byte shifted by
 * 150. A successful update must report the progress values in PERCENTS in order and leave a
 * .firmware file equal to the image. firstD0 waits for the module's first D0 frame and then
 * advances the main looper by 20 s, so that the timer waiting on that frame fires.
 */
package com.lorrera.card.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.belvolix.cardlibrary.card.BelvolixCardInterface;
import com.lorrera.card.ipc.CardNotifyCallback;
import com.lorrera.card.ipc.HexUpdateInterface;
import com.lorrera.serialporttool.SerialPort;
import com.lorrera.serialporttool.util.SerialPortUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/** Firmware update through the facade and through the binder. */
@RunWith(RobolectricTestRunner.class)
public class HiUpdateHexServerTest {
    /**
     * The log line of the D0 frame. Its count shows how many updates actually ran.
     */
    private static final String D0 = "rx FAFBFCFD0400D0D4BB";
    /**
     * The exact sequence of progress values a full update sends, checked both from broadcasts and
     * from binder callbacks.
     */
    private static final List<String> PERCENTS = Arrays.asList("0", "33", "66", "100", "101");
    private ModuleHarness module;
    private final byte[] image = new byte[2500];
    private String path;

    @Before
    public void start() throws Exception {
        module = new ModuleHarness("upd");
        // The fixed seed gives the same image bytes on every run.
        new Random(6).nextBytes(image);
        StringBuilder hex = new StringBuilder();
        for (byte b : image) {
            // Each byte becomes two uppercase hex characters, so the 2500 bytes give 5000 ASCII
            // bytes.
            hex.append(String.format("%02X", b));
        }
        byte[] file = hex.toString().getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < file.length; i++) {
            // Byte arithmetic wraps. For example, '0' (48) plus 150 is 198, which is stored as
            // -58. The file equality check below requires the update to recover the raw image from
            // this form.
            file[i] += 150;
        }
        // The file sits next to the harness's port path, so each harness name gets its own file.
        path = module.port + ".hex";
        Files.write(new File(path).toPath(), file);
    }

    @After
    public void stop() {
        module.close();
    }

    /** The reply to the first D0 is ignored; let it arrive before the 20 s timer fires. */
    private void firstD0() throws Exception {
        // Up to 200 rounds of 50 ms, pumping the looper meanwhile. The extra 300 ms lets the reply
        // arrive before the clock jump.
        for (int i = 0; i < 200 && !module.moduleLog().contains(D0); i++) {
            module.quiet(Duration.ofMillis(50));
        }
        module.quiet(Duration.ofMillis(300));
        // advance runs the main-looper tasks due within 20 s, and then pumps.
        module.advance(Duration.ofSeconds(20));
    }

    @Test
    public void updateThroughFacade() throws Exception {
        BelvolixCardInterface.init(module.app, module.port);
        // The three invalid paths are tried before the real one, so any update they started would
        // add D0 frames or broadcasts to the counts checked below.
        BelvolixCardInterface.updateHex("");
        BelvolixCardInterface.updateHex(path + ".missing");
        Files.write(new File(path + ".empty").toPath(), new byte[0]);
        BelvolixCardInterface.updateHex(path + ".empty");
        BelvolixCardInterface.updateHex(path);
        module.pump();
        firstD0();
        for (String percent : PERCENTS) {
            // Each await removes the broadcast it returns, so the values must arrive in exactly
            // this order.
            assertEquals(percent, module.await(ModuleHarness.CARD_HEX_UPDATE));
        }
        assertArrayEquals(image, Files.readAllBytes(new File(module.port + ".firmware").toPath()));
        // Only the real file's update sent D0 (twice): "", a missing and an empty file started nothing.
        assertEquals(2, module.moduleLog().split(D0, -1).length - 1);
        // Every broadcast has been consumed by an await, so any empty list here means no extra
        // broadcast was sent.
        assertTrue(module.broadcasts.isEmpty());
    }

    @Test
    public void portThatCannotOpenGivesMinusOne() throws Exception {
        // No file exists at the ".none" path, so opening the port fails and the only broadcast
        // expected is "-1".
        BelvolixCardInterface.init(module.app, module.port + ".none");
        BelvolixCardInterface.updateHex(path);
        module.pump();
        assertEquals("-1", module.await(ModuleHarness.CARD_HEX_UPDATE));
    }

    /**
     * Collects callback values in a CopyOnWriteArrayList because onCardNotify adds from another
     * thread while the test thread reads size and contents.
     */
    static class Notes extends CardNotifyCallback.Stub {
        final List<String> got = new CopyOnWriteArrayList<>();

        @Override
        public void onCardNotify(String data) {
            got.add(data);
        }
    }

    /** The callback runs on the ReadThread: waits up to 10 s for its count-th value. */
    private void heard(Notes notes, int count) throws Exception {
        // Gives up silently after 10 s; the assertions that follow then fail on the missing
        // values.
        for (int i = 0; i < 200 && notes.got.size() < count; i++) {
            module.quiet(Duration.ofMillis(50));
        }
    }

    @Test
    public void updateThroughBinderThenClose() throws Exception {
        Intent intent = new Intent(module.app, HiUpdateHexServer.class);
        // The Service is created but not started. onBind returns its binder, and asInterface wraps
        // it for calls from the test.
        ServiceController<HiUpdateHexServer> bound = Robolectric.buildService(HiUpdateHexServer.class).create();
        HexUpdateInterface update = HexUpdateInterface.Stub.asInterface(bound.get().onBind(intent));
        Notes kept = new Notes();
        Notes dropped = new Notes();
        update.registerCallBack(kept);
        update.registerCallBack(dropped);
        update.updateHex(path);
        firstD0();
        // dropped is unregistered once it holds two values. It is then expected to end with
        // exactly the first two, while kept gets all five.
        heard(dropped, 2);
        update.unregisterCallBack(dropped);
        heard(kept, PERCENTS.size());
        assertEquals(PERCENTS, kept.got);
        assertEquals(PERCENTS.subList(0, 2), dropped.got);
        bound.destroy();

        // Starts an update through the Intent action. The close action is sent with startService,
        // so pump delivers it, and afterwards no instance is running and the port has been
        // reopened as a new object.
        module.start(new Intent(intent).setAction(HiUpdateHexServer.HI_HEX_UPDATE_START)
                .putExtra(HiUpdateHexServer.INTENT_EXTRA_FILEPATH, path));
        SerialPort port = SerialPortUtil.getInstance().openSerialPort();
        module.app.startService(new Intent(intent).setAction(HiUpdateHexServer.HI_HEX_UPDATE_CLOSE));
        module.pump();
        assertNull(module.running(HiUpdateHexServer.class));
        assertNotSame(port, SerialPortUtil.getInstance().openSerialPort());
    }
}
