/*
 * Static entry point that stores the application context and turns each call into an Intent
 * started as a service: HiLoCardServer for module, read, PSAM and check requests, and
 * HiUpdateHexServer for firmware update. An init overload has to run first, because every other
 * method except getSOVersionName does nothing while mContext is null. The openModule overloads
 * fill in an empty card type, sector or key with defaults and send them as extras under the open
 * action. No method returns a read result.
 */
package com.belvolix.cardlibrary.card;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lorrera.card.server.HiLoCardServer;
import com.lorrera.card.server.HiUpdateHexServer;
import com.lorrera.card.util.LoggerUtil;
import com.lorrera.greendao.common.BelvolixDaoUtil;
import com.lorrera.serialporttool.util.SerialPortUtil;

public class BelvolixCardInterface {
    /**
     * 上下文对象
     */
    public static Context mContext = null;
    
    /**
     * 初始化
     *
     * @param context 上下文对象
     */
    public static void init(Context context, int baudrate, String port) {
        // A null context leaves mContext and the SerialPortUtil fields unchanged, so later calls
        // still do nothing.
        if (context != null) {
            // The application context is kept rather than the caller's, so this static field does
            // not hold an Activity alive.
            mContext = context.getApplicationContext();
            // The baud rate and port are written to static fields of SerialPortUtil, so they apply
            // process-wide to any later caller.
            SerialPortUtil.baudrate = baudrate;
            SerialPortUtil.port = port;
        }
    }

    /**
     * This overload leaves the baud rate as it is. It also starts logging, opens the database and
     * clears stored card-read records.
     */
    public static void init(Context context, String port) {
        if (context != null) {
            mContext = context.getApplicationContext();
            SerialPortUtil.port = port;

            // An exception from logging or database setup is printed and swallowed. mContext and
            // the port are already set by then, so later service calls still go out.
            try {
                LoggerUtil.initXLog();
                BelvolixDaoUtil.initDatabase(context.getApplicationContext());
                BelvolixDaoUtil.getInstance().deleteCardRead();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the context is stored; the serial port and baud rate keep whatever values
     * SerialPortUtil already holds.
     */
    public static void init(Context context) {
        if (context != null) {
            mContext = context.getApplicationContext();
        }
    }

    /**
     * 开启模块
     */
    public static void openModule() {
        // This chains through openModule(null) to openModule(null, null, null), so all three
        // defaults apply.
        openModule(null);
    }

    public static void openModule(String cardType) {
        openModule(cardType, null, null);
    }

    /**
     * Example: openModule("", null, "AB") sends CARD_TYPE "ABCDE", addr "4" and pwd "AB". This
     * form puts no m1Tag or isPsam extra.
     */
    public static void openModule(String cardType, String m1Sector, String m1Key) {
        if (mContext != null) {
            if (TextUtils.isEmpty(cardType)) {
                cardType = "ABCDE";
            }
            if (TextUtils.isEmpty(m1Sector)) {
                m1Sector = "4";
            }
            if (TextUtils.isEmpty(m1Key)) {
                m1Key = "FFFFFFFFFFFFFF";
            }
            // The sector travels as "addr" and the key as "pwd". These keys and the action string
            // are what the service receives, so renaming them changes the request.
            Intent intent = new Intent(mContext, HiLoCardServer.class);
            intent.setAction("com.belvolix.jso.cardServer.open");
            intent.putExtra("CARD_TYPE", cardType);
            intent.putExtra("addr", m1Sector);
            intent.putExtra("pwd", m1Key);
            mContext.startService(intent);
        }
    }
    /**
     * m1Tag is passed as given, even when null or empty, because it has no default.
     */
    public static void openModule(String cardType, String m1Sector, String m1Key, String m1Tag) {
        if (mContext != null) {
            if (TextUtils.isEmpty(cardType)) {
                cardType = "ABCDE";
            }
            if (TextUtils.isEmpty(m1Sector)) {
                m1Sector = "4";
            }
            if (TextUtils.isEmpty(m1Key)) {
                m1Key = "FFFFFFFFFFFFFF";
            }
            Intent intent = new Intent(mContext, HiLoCardServer.class);
            intent.setAction("com.belvolix.jso.cardServer.open");
            intent.putExtra("CARD_TYPE", cardType);
            intent.putExtra("addr", m1Sector);
            intent.putExtra("pwd", m1Key);
            intent.putExtra("m1Tag", m1Tag);
            mContext.startService(intent);
        }
    }
    /**
     * Only this overload adds the isPsam boolean; the shorter forms leave that extra out entirely.
     */
    public static void openModule(String cardType, String m1Sector, String m1Key, String m1Tag, boolean havePsam) {
        if (mContext != null) {
            if (TextUtils.isEmpty(cardType)) {
                cardType = "ABCDE";
            }
            if (TextUtils.isEmpty(m1Sector)) {
                m1Sector = "4";
            }
            if (TextUtils.isEmpty(m1Key)) {
                m1Key = "FFFFFFFFFFFFFF";
            }
            Intent intent = new Intent(mContext, HiLoCardServer.class);
            intent.setAction("com.belvolix.jso.cardServer.open");
            intent.putExtra("CARD_TYPE", cardType);
            intent.putExtra("addr", m1Sector);
            intent.putExtra("pwd", m1Key);
            intent.putExtra("m1Tag", m1Tag);
            intent.putExtra("isPsam", havePsam);
            mContext.startService(intent);
        }
    }

    /**
     * 仅读取UID
     */
    public static void readUid() {
        // This uses the same open action with a fixed CARD_TYPE "B" and isUid true, and sends no
        // sector or key extras.
        if (mContext != null) {
            Intent intent = new Intent(mContext, HiLoCardServer.class);
            intent.setAction("com.belvolix.jso.cardServer.open");
            intent.putExtra("CARD_TYPE", "B");
            intent.putExtra("isUid", true);
            mContext.startService(intent);
        }
    }

    /**
     * 关闭模块
     */
    public static void closeModule() {
        if (mContext != null) {
            Intent intent = new Intent(mContext, HiLoCardServer.class);
            // Close carries only its action and no extras.
            intent.setAction("com.belvolix.jso.cardServer.close");
            mContext.startService(intent);
        }
    }

    /**
     * 检查固件版本
     */
    public static void checkHexVersion() {
        // This sends the same action as checkModule, so the two methods issue an identical
        // request.
        if (mContext != null) {
            Intent intent = new Intent(mContext, HiLoCardServer.class);
            intent.setAction("com.belvolix.jso.cardServer.checkModule");
            mContext.startService(intent);
        }
    }

    /**
     * 获取so版本信息
     *
     * @return 返回so版本信息
     */
    public static String getSOVersionName() {
        // A fixed string, not a value queried from the native library.
        return "so_v1.0";
    }

    /**
     * 检测是否有PSAM卡
     */
    public static void checkPSAM(int psamType) {
        if (mContext != null) {
            Intent intent = new Intent(mContext, HiLoCardServer.class);
            // The action and extra key are spelled "PASM" as written, and psamType travels as an
            // int extra.
            intent.setAction("com.belvolix.jso.cardServer.PASM");
            intent.putExtra("PASM_TYPE", psamType);
            mContext.startService(intent);
        }
    }

    /**
     * 检测模块
     */
    public static void checkModule() {
        if (mContext != null) {
            Intent intent = new Intent(mContext, HiLoCardServer.class);
            intent.setAction("com.belvolix.jso.cardServer.checkModule");
            mContext.startService(intent);
        }
    }

    /**
     * 更新HEX
     */
    public static void updateHex(String path) {
        if (mContext != null) {
            // The path is passed on unchecked, and null is allowed through.
            Intent intent = new Intent(mContext, HiUpdateHexServer.class);
            intent.setAction("com.belvolix.hex.update.start");
            intent.putExtra("FILE_PATH", path);
            mContext.startService(intent);
        }
    }
}
