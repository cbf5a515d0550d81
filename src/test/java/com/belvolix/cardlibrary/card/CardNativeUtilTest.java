/*
 * Exercises the shared CardNativeUtil instance against a card file. Each test writes key=value
 * lines to the file beside the serial port path, then checks what the util's read calls return.
 * The port is opened before every test and closed after it. Any field a test swaps, such as
 * mNative, must be put back within that test.
 */
package com.belvolix.cardlibrary.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belvolix.card.CardListenerReData;
import com.belvolix.card.CardNative;
import com.belvolix.card.CardNativeReturnData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** CardNativeUtil over the native reader stand-in, which reads the card file of the port. */
@RunWith(RobolectricTestRunner.class)
public class CardNativeUtilTest {
    /**
     * getInstance returns one shared object, so the fixture's openSerial and closeSerial act on
     * state that every test sees.
     */
    private final CardNativeUtil util = CardNativeUtil.getInstance();
    private String port;

    @Before
    public void open() {
        // The absolute path keeps the card file in one place whatever the runner's working
        // directory. mkdirs is needed because Files.write in card does not create parent folders.
        File dir = new File("target/tty").getAbsoluteFile();
        dir.mkdirs();
        port = new File(dir, "native").getPath();
        util.openSerial(port, 115200);
    }

    @After
    public void close() {
        util.closeSerial();
    }

    /**
     * Replaces the whole card file on each call, joined with newlines plus a trailing one. For
     * example, card("kind=none") leaves the single line kind=none, so the next read sees only
     * that.
     */
    private void card(String... lines) throws IOException {
        Files.write(new File(port + ".card").toPath(), String.join("\n", lines).concat("\n").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void readsTheCardFile() throws Exception {
        card("kind=m1", "uid=11223344", "so.version=BelvolixCard 1.0", "psam1=3B021450");
        assertEquals("11223344", util.readM1Uid());
        assertEquals("BelvolixCard 1.0", util.getVersionName());
        assertEquals("3B021450", util.checkPSAM());

        card("kind=idcard", "id.number=110101199003071234", "id.name=张三");
        CardNativeReturnData id = util.readIDCard();
        assertEquals("110101199003071234", id.idCardNo);
        assertEquals("张三", id.name);
    }

    @Test
    public void emptyM1ArgumentsOrNoCardGiveNull() throws Exception {
        card("kind=m1", "uid=11223344");
        // An empty first argument and a null key must each give null rather than an exception,
        // even though a card with a uid is present.
        assertNull(util.readM1("", "FFFFFFFFFFFF"));
        assertNull(util.readM1("60", null));
        card("kind=none");
        assertNull(util.readChipCard(false));
    }

    @Test
    public void nullNativeResultsGiveEmptyOrNull() {
        // Every native call now returns null. The original is kept so the finally block restores
        // it for later tests.
        CardNative given = util.mNative;
        util.mNative = new CardNative() {
            @Override public CardListenerReData startCardListener(String outTime) { return null; }
            @Override public CardNativeReturnData getVersionName() { return null; }
            @Override public CardNativeReturnData checkPSAM() { return null; }
            @Override public CardNativeReturnData readChipCard(boolean jiaMi) { return null; }
            @Override public CardNativeReturnData readIDCard() { return null; }
        };
        try {
            assertNull(util.startCardListener("5000"));
            // getVersionName and checkPSAM turn a null native result into an empty string, while
            // the other calls pass null through.
            assertEquals("", util.getVersionName());
            assertEquals("", util.checkPSAM());
            assertNull(util.readChipCard(true));
            assertNull(util.readIDCard());
        } finally {
            util.mNative = given;
        }
    }

    @Test
    public void contactCardReadersListenerAndClose() throws Exception {
        card("kind=contact", "chip.cardNo=A12345678", "sxjc.cardNo=SX01", "sxjc1.cardNo=SX02");
        util.setLog(1);
        assertEquals("A12345678", util.readChipCardBJ().cardNo);
        assertEquals("SX01", util.readSXJC().cardNo);
        assertEquals("SX02", util.readSXJC1().cardNo);
        assertEquals("9000", util.sendcommsg("0084000008"));
        CardListenerReData found = util.startCardListener("5000");
        assertEquals("A12345678", found.resultData);
        assertEquals("A12345678", util.throughCard().resultData);
        assertEquals(0, util.stopCardListener());

        // After closeSerial the same read gives null, so reads need an open port. The After hook
        // then calls closeSerial a second time.
        util.closeSerial();
        assertNull(util.readChipCardBJ());
    }
}
