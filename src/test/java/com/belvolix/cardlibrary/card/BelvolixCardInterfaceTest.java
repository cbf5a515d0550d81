package com.belvolix.cardlibrary.card;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorrera.card.server.HiLoCardServer;
import com.lorrera.card.server.ModuleHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1-J8: the facade, HiLoCardServer and the card-module stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BelvolixCardInterfaceTest {
    private ModuleHarness module;

    @Before
    public void start() throws Exception {
        HiLoCardServer.readCardType = 0;
        module = new ModuleHarness("lo");
        BelvolixCardInterface.init(module.app, module.port);
    }

    @After
    public void stop() {
        module.close();
    }

    @Test
    public void m1BlockRead() throws Exception {
        module.card("kind=m1", "uid=11223344", "block.4=31323334353637380000000000000000");
        BelvolixCardInterface.openModule();
        JSONObject read = JSON.parseObject(module.await(ModuleHarness.CARD_DATA));
        assertEquals("00000", read.getString("resultCode"));
        assertEquals("2", read.getString("cardType"));
        assertEquals("12345678", read.getString("cardNo"));
        assertEquals("11223344", read.getString("uid"));
    }
}
