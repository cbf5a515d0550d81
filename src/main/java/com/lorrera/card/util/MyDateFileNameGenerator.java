/*
 * Names xLog files as DateUtil.getDateYMD() plus ".log" and ignores the level and timestamp it is
 * given. Because isFileNameChangeable returns true, the printer can recompute the name, so logging
 * moves to a new file whenever the date string changes.
 */
package com.lorrera.card.util;

import com.elvishew.xlog.printer.file.naming.FileNameGenerator;

public class MyDateFileNameGenerator implements FileNameGenerator {
    public MyDateFileNameGenerator() {
    }

    public boolean isFileNameChangeable() {
        return true;
    }

    public String generateFileName(int logLevel, long timestamp) {
        return createLogFileName();
    }

    public static String createLogFileName() {
        return DateUtil.getDateYMD() + ".log";
    }
}
