/*
 * Wraps the xLog library in two logging paths. i, w, e, json and xml print through the global XLog
 * setup. Each *_file variant first makes that same console call, then writes again through a
 * second Logger that saves to dated files under LOG_FILE_DIR. initXLog must run first, because it
 * installs the global configuration and builds that file logger. Every method catches any
 * Exception and prints its stack trace, so a failed log call never reaches the caller.
 */
package com.lorrera.card.util;

import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.Logger;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.backup.FileSizeBackupStrategy;

/**
 * 日志工具类
 */
public class LoggerUtil {

    /**
     * Both switches return a constant true, so every guarded branch in this class runs.
     */
    private static boolean isShowLog() {
        return true;
    }

    private static boolean isSaveLog() {
        return true;
    }

    public static void i(String format, Object... args) {
        if (isShowLog()) {
            try {
                // Any exception thrown by xLog is caught here and printed, not rethrown.
                XLog.i(format, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void w(String format, Object... args) {
        if (isShowLog()) {
            try {
                XLog.w(format, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void e(String format, Object... args) {
        if (isShowLog()) {
            try {
                XLog.e(format, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void json(String format) {
        if (isShowLog()) {
            try {
                XLog.json(format);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void xml(String format) {
        if (isShowLog()) {
            try {
                XLog.xml(format);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This field is null until initXLog runs. A *_file call made before then gets a
     * NullPointerException, which its catch block prints, so only the file write is lost.
     */
    private static Logger logger;

    public static void initXLog() {
        // Every console entry made through the XLog static calls carries LOG_TAG.
        XLog.init(
                new LogConfiguration.Builder()
                        .tag(LibraryConstants.LOG_TAG)   // 指定 TAG
                        .b()
                        .build()// 创建日志配置对象
        );
        // Files are named by MyDateFileNameGenerator and each line is formatted by MyFlattener. A
        // file is backed up once it reaches 1024 * 1024 * 1 = 1,048,576 bytes (1 MiB).
        logger = XLog.printers(
                new FilePrinter.Builder(LibraryConstants.LOG_FILE_DIR)// 指定保存日志文件的路径
                        .fileNameGenerator(new MyDateFileNameGenerator()) // 指定日志文件名生成器
                        .backupStrategy(new FileSizeBackupStrategy(1024 * 1024 * 1))// 指定日志文件备份策略
                        .logFlattener(new MyFlattener()) // 指定日志平铺器
                        .build()
        ).nb().build();

    }

    public static void i_file(String format, Object... args) {
        // The console write and the file write sit in separate try blocks, so if one fails the
        // other still happens.
        i(format, args);
        if (isSaveLog()) {
            try {
                logger.i(format, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void w_file(String format, Object... args) {
        w(format, args);
        if (isSaveLog()) {
            try {
                logger.w(format, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void e_file(String format, Object... args) {
        e(format, args);
        if (isSaveLog()) {
            try {
                logger.e(format, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void json_file(String format) {
        json(format);
        if (isSaveLog()) {
            try {
                logger.json(format);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void xml_file(String format) {
        xml(format);
        if (isSaveLog()) {
            try {
                logger.xml(format);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The text is printed to the console as JSON, but it is stored in the file as a plain info
     * entry, so the file keeps the raw string.
     */
    public static void http_file(String format) {
        json(format);
        if (isSaveLog()) {
            try {
                logger.i(format);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
