/*
 * Runs on a plain JVM without Robolectric, so no Android environment exists; the test passes as
 * long as neither call throws.
 */
package com.lorrera.card.util;

import org.junit.Test;

/** Before initXLog a *_file call is swallowed (plain JVM, where xLog was never set up). */
public class LoggerUtilBeforeInitTest {

    @Test
    public void fileLogBeforeInitDoesNotThrow() {
        LoggerUtil.i_file("before init");
        LoggerUtil.e_file("before init");
    }
}
