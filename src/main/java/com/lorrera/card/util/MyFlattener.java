/*
 * Turns each file log entry into one line: DateUtil.getDateTime(), "-", the short level name, ":",
 * a tab, the message and a newline. The tag is dropped. For example, an info message "ok" becomes
 * "<datetime>-I:\tok\n".
 */
package com.lorrera.card.util;

import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.flattener.Flattener;

public class MyFlattener implements Flattener {
    public MyFlattener() {
    }

    public CharSequence flatten(int logLevel, String tag, String message) {
        return new StringBuilder()
                .append(DateUtil.getDateTime())
                .append('-')
                .append(LogLevel.getShortLevelName(logLevel))
                .append(':')
                .append('\t')
                .append(message)
                .append('\n')
                .toString();
    }
}
