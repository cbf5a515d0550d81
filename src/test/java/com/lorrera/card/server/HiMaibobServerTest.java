/*
 * Drives HiMaibobServer's blood pressure, scale and card-reader channels by starting it with
 * action Intents. Results are checked only through Robolectric's ShadowLog messages or the
 * module's frame log. Every step polls with until before the next Intent is sent, so actions reach
 * the Service in order and only after the previous result has appeared.
 */
package com.lorrera.card.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

/** HiMaibobServer's three channels, each action sent as an Intent; results only logged. */
@RunWith(RobolectricTestRunner.class)
public class HiMaibobServerTest {
    private ModuleHarness module;

    @Before
    public void start() throws Exception {
        module = new ModuleHarness("mb");
    }

    @After
    public void stop() {
        module.close();
    }

    private void send(String action) {
        // ModuleHarness.start calls startCommand directly, so the Intent reaches onStartCommand
        // without waiting for the main looper.
        module.start(new Intent(module.app, HiMaibobServer.class).setAction(action));
    }

    private static String logs() {
        StringBuilder text = new StringBuilder();
        // ShadowLog keeps every message logged so far in the test. Joining them one per line lets
        // until match text from any earlier log call.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    /** Waits up to 10 s until the text holds what is expected, and returns the text. */
    private static String until(Callable<String> text, String expected) throws Exception {
        String now = text.call();
        // At most 500 rounds of 20 ms gives 10 s. The assertion after the loop reports the whole
        // text when the expected part never appears.
        for (int i = 0; i < 500 && !now.contains(expected); i++) {
            Thread.sleep(20);
            now = text.call();
        }
        assertTrue(expected + " not in:\n" + now, now.contains(expected));
        return now;
    }

    @Test
    public void bloodPressureMeter() throws Exception {
        module.card("bp.sys=128", "bp.dia=85", "bp.pul=72", "bp.time=2024-05-17 09:30:00");
        send("com.maibo.conn");
        // unlock is sent only after conn has logged 00020, and the measurement is expected only
        // after 00040.
        until(HiMaibobServerTest::logs, "resultCode='00020'");
        send("com.maibo.unlock");
        until(HiMaibobServerTest::logs, "resultCode='00040'");
        until(HiMaibobServerTest::logs, "HGResultBean{sys='128', dia='85', pul='72', result='success',"
                + " resultCode='00000', testDate='2024-05-17 09:30:00'}");
        send("com.maibo.lock");
        until(HiMaibobServerTest::logs, "resultCode='00041'");
    }

    @Test
    public void scale() throws Exception {
        module.card("scale.height=1700", "scale.weight=700", "scale.bmi=242");
        send("com.l06b.start");
        String log = until(HiMaibobServerTest::logs, "身高体重：{");
        // "身高体重：" is five characters, so +5 starts the substring at "{". Splitting on newline
        // keeps just that one log message as the JSON to parse.
        JSONObject result = JSON.parseObject(log.substring(log.indexOf("身高体重：{") + 5).split("\n")[0]);
        assertEquals("1700", result.getString("mHeight"));
        assertEquals("700", result.getString("mWeight"));
        assertEquals("242", result.getString("mBMI"));
        assertEquals("00000", result.getString("resultCode"));
        send("com.l06b.cancel");
        // The scale frames are logged with the prefix [UART2] and the card-reader frames with
        // [UART4], which shows which channel each command went out on.
        until(module::moduleLog, "rx [UART2] A55A06830001010001");
    }

    @Test
    public void cardReader() throws Exception {
        module.card("kind=m1", "uid=11223344");
        send("com.card.start");
        // The uid from the card file is expected to appear in the log as the card number.
        until(HiMaibobServerTest::logs, "卡号：11223344");
        send("com.card.stop");
        until(module::moduleLog, "rx [UART4] FAFBFCFD0600A801FF50BB");
        send("com.card.bee");
        until(module::moduleLog, "rx [UART4] FAFBFCFD0500A450F1BB");
        send("com.card.check");
        until(module::moduleLog, "rx [UART4] FAFBFCFD0400A1A5BB");
    }
}
