/*
 * Tests the contact-card read that goes through BelvolixCardInterface. Each test writes a card
 * file, calls openModule with an M1 tag and parses the cardData JSON from the next CARD_DATA
 * broadcast. Before each test the static readCardType is reset and the interface is re-initialised
 * on the harness's app and port. The harness is closed after each test.
 */
package com.lorrera.card.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belvolix.cardlibrary.card.BelvolixCardInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Contact card: the facade, HiLoCardServer, the module stand-in and the native reader (readSO). */
@RunWith(RobolectricTestRunner.class)
public class HiLoContactCardTest {
    private ModuleHarness module;

    @Before
    public void start() throws Exception {
        // readCardType is static, so a value left by an earlier test in the same JVM would carry
        // over unless it is reset here.
        HiLoCardServer.readCardType = 0;
        module = new ModuleHarness("contact");
        // This must follow the ModuleHarness constructor, which creates the port path, sets
        // SerialPortUtil.port and registers the broadcast receiver.
        BelvolixCardInterface.init(module.app, module.port);
    }

    @After
    public void stop() {
        module.close();
    }

    private JSONObject read(String m1Tag) throws Exception {
        // await removes the broadcast it returns, so each call to read parses the result of its
        // own openModule and never an earlier one.
        BelvolixCardInterface.openModule("A", null, null, m1Tag);
        return JSON.parseObject(module.await(ModuleHarness.CARD_DATA));
    }

    @Test
    public void contactCardReadByM1Tag() throws Exception {
        // The nbsb line packs six '|'-separated values. The assertions below expect them in the
        // order computerId, cardNo, idCardNo, cardName, sex, districtCode, with the space and '!'
        // removed from the name ("李 四!" becomes "李四").
        module.card("kind=contact", "chip.cardNo=A12345678", "chip.idCardNo=110101199003071234 ",
                "chip.name= 张三 ", "chip.districtCode=330100", "chip.ssckey=KEY1",
                "smyk.cardNo=SM0001", "nbsb.cardNo=C01|NB0002|330203199001011242|李 四!|女|330200",
                "dgyh.cardNo=DG0003", "bank.cardNo=6222000011112222");

        // An empty tag gives the chip fields. The values come back trimmed ("张三" without its
        // spaces, the ID without its trailing space), chip.ssckey goes to backup01, and sex is "男"
        // although the card file has no sex line.
        JSONObject chip = read("");
        assertEquals("00000", chip.getString("resultCode"));
        assertEquals("1", chip.getString("cardType"));
        assertEquals("A12345678", chip.getString("cardNo"));
        assertEquals("110101199003071234", chip.getString("idCardNo"));
        assertEquals("男", chip.getString("sex"));
        assertEquals("张三", chip.getString("cardName"));
        assertEquals("330100", chip.getString("districtCode"));
        assertEquals("KEY1", chip.getString("backup01"));
        // The result alone is not enough; the module must also have logged this frame during the
        // reads.
        assertTrue(module.moduleLog().contains("rx FAFBFCFD0600A801FF50BB"));

        JSONObject smyk = read("SMYK");
        assertEquals("1", smyk.getString("cardType"));
        assertEquals("SM0001", smyk.getString("cardNo"));

        JSONObject nbsb = read("NBSB");
        assertEquals("00000", nbsb.getString("resultCode"));
        assertEquals("C01", nbsb.getString("computerId"));
        assertEquals("NB0002", nbsb.getString("cardNo"));
        assertEquals("330203199001011242", nbsb.getString("idCardNo"));
        assertEquals("李四", nbsb.getString("cardName"));
        assertEquals("女", nbsb.getString("sex"));
        assertEquals("330200", nbsb.getString("districtCode"));

        // DGYH keeps the chip's cardNo and places the dgyh.cardNo value in backup01 rather than in
        // cardNo.
        JSONObject dgyh = read("DGYH");
        assertEquals("A12345678", dgyh.getString("cardNo"));
        assertEquals("DG0003", dgyh.getString("backup01"));

        JSONObject bank = read("BANK");
        assertEquals("1", bank.getString("cardType"));
        assertEquals("6222000011112222", bank.getString("cardNo"));
    }

    @Test
    public void contactCardWithoutChipDataFails() throws Exception {
        module.card("kind=contact", "bank.cardNo=6222000011112222");
        // A null tag with no chip lines still reports cardType 1, but with resultCode 99999
        // instead of 00000.
        JSONObject read = read(null);
        assertEquals("99999", read.getString("resultCode"));
        assertEquals("1", read.getString("cardType"));
    }
}
