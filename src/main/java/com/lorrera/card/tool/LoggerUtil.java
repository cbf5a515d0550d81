/*
 * Logging goes through the XLog library. initXLog sets the global XLog config and builds a logger
 * that writes to files in AppPaths.logDir. initLogger builds only that file logger. i and e log
 * through the global XLog. i_file and e_file call those and also write to the file logger. Every
 * method logs nothing until an init method has set logger.
 */
package com.lorrera.card.tool;

import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.Logger;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.printer.Printer;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.backup.FileSizeBackupStrategy;

public class LoggerUtil {
    /**
     * Set only by the init methods. While it is null, all four logging methods do nothing.
     */
    private static Logger logger;

    /**
     * 初始化全局XLog配置，并创建写入文件的日志记录器
     */
    public static void initXLog() {
        LogConfiguration config = new LogConfiguration.Builder()
                .tag("HF_LOG")
                .b()
                .build();
        XLog.init(config);
        // Each log file is capped at 1024 * 1024 = 1,048,576 bytes, which is 1 MB.
        Printer filePrinter = new FilePrinter
                .Builder(AppPaths.logDir)
                .fileNameGenerator(new LogFileNameGenerator())
                .backupStrategy(new FileSizeBackupStrategy(1024 * 1024)) // 单个日志文件的最大尺寸，单位字节
                .logFlattener(new LogLineFlattener())
                .build(); // 构建FilePrinter打印器
        logger = XLog.printers(filePrinter).nb().build();
    }

    /**
     * Same file logger as initXLog but without XLog.init, so i and e depend on XLog being
     * initialized elsewhere.
     */
    public static void initLogger() {
        Printer filePrinter = new FilePrinter
                .Builder(AppPaths.logDir)
                .fileNameGenerator(new LogFileNameGenerator())
                .backupStrategy(new FileSizeBackupStrategy(1024 * 1024)) // 单个日志文件的最大尺寸，单位字节
                .logFlattener(new LogLineFlattener())
                .build(); // 构建FilePrinter打印器
        logger = XLog.printers(filePrinter).nb().build();
    }

    public static void i_file(String format, Object... args) {
        // Also sends the message to global XLog, subject to the same null check.
        i(format, args);
        // 写入日志文件
        if (logger != null) {
            try {
                logger.i(format, args);
            } catch (Exception e) {
                // Failures are printed and swallowed, so callers never receive them.
                e.printStackTrace();
            }
        }
    }

    public static void i(String format, Object... args) {
        // Checks the file logger even though this logs through global XLog.
        if (logger != null) {
            try {
                XLog.i(format, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void e_file(String format, Object... args) {
        e(format, args);
        // 写入日志文件
        if (logger != null) {
            try {
                logger.e(format, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void e(String format, Object... args) {
        if (logger != null) {
            try {
                XLog.e(format, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
