package com.belvolix.cardlibrary.example;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.belvolix.cardlibrary.card.BelvolixCardInterface;
import com.lorrera.card.server.ModuleHarness;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;

/**
 * The start: the app's and the host's part. Starts the card-module stand-in on a pty under
 * target/tty with the card file given, calls BelvolixCardInterface.init(context, pty) and one facade
 * call (or sends a Service one Intent), hands each started Intent to Robolectric.buildService
 * (ModuleHarness) and prints every broadcast for example.wait seconds (default 5; the Services'
 * timers run on this clock).
 * <pre>
 * CardReaderExample &lt;card file&gt; openModule [cardType [addr [key [m1Tag [isPsam]]]]]
 *                   | readUid | closeModule | checkModule | checkHexVersion | checkPSAM &lt;1|2&gt;
 *                   | updateHex &lt;file&gt; | getSOVersionName
 *                   | intent &lt;Service&gt; &lt;action&gt; [key=text | key:int=n | key:bool=b ...]
 * </pre>
 */
public class CardReaderExample {

    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("usage: CardReaderExample <card file> <facade call> [arguments...]");
            System.exit(2);
        }
        System.setProperty("example.args", String.join("\u0001", args));
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs in a Robolectric environment (the Android host). */
    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        @Test
        public void run() throws Exception {
            String[] args = System.getProperty("example.args").split("\u0001");
            ModuleHarness module = new ModuleHarness("example");
            try {
                Files.copy(new File(args[0]).toPath(), new File(module.port + ".card").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                BelvolixCardInterface.init(module.app, module.port);
                call(module, args[1], Arrays.copyOfRange(args, 2, args.length));
                int seen = 0;
                long end = System.currentTimeMillis() + Long.getLong("example.wait", 5) * 1000;
                while (System.currentTimeMillis() < end) {
                    module.advance(Duration.ofMillis(20));
                    Thread.sleep(20);
                    for (; seen < module.broadcasts.size(); seen++) {
                        print(module.broadcasts.get(seen));
                    }
                }
                for (String line : module.moduleLog().split("\n")) {
                    if (line.startsWith("rx ")) {
                        System.out.println("module " + line);
                    }
                }
            } finally {
                module.close();
            }
        }

        private static void call(ModuleHarness module, String name, String[] a) {
            System.out.println(("call " + name + " " + String.join(" ", a)).trim());
            switch (name) {
                case "openModule":
                    if (a.length == 0) {
                        BelvolixCardInterface.openModule();
                    } else if (a.length == 1) {
                        BelvolixCardInterface.openModule(a[0]);
                    } else if (a.length <= 3) {
                        BelvolixCardInterface.openModule(a[0], a[1], a.length > 2 ? a[2] : null);
                    } else if (a.length == 4) {
                        BelvolixCardInterface.openModule(a[0], a[1], a[2], a[3]);
                    } else {
                        BelvolixCardInterface.openModule(a[0], a[1], a[2], a[3], Boolean.parseBoolean(a[4]));
                    }
                    break;
                case "readUid":
                    BelvolixCardInterface.readUid();
                    break;
                case "closeModule":
                    BelvolixCardInterface.closeModule();
                    break;
                case "checkModule":
                    BelvolixCardInterface.checkModule();
                    break;
                case "checkHexVersion":
                    BelvolixCardInterface.checkHexVersion();
                    break;
                case "checkPSAM":
                    BelvolixCardInterface.checkPSAM(Integer.parseInt(a[0]));
                    break;
                case "updateHex":
                    BelvolixCardInterface.updateHex(new File(a[0]).getAbsolutePath());
                    break;
                case "getSOVersionName":
                    System.out.println("getSOVersionName = " + BelvolixCardInterface.getSOVersionName());
                    break;
                case "intent": {
                    String cls = a[0].contains(".") ? a[0] : "com.lorrera.card.server." + a[0];
                    Intent intent = new Intent(a[1]).setComponent(new ComponentName(module.app, cls));
                    for (int i = 2; i < a.length; i++) {
                        String key = a[i].substring(0, a[i].indexOf('='));
                        String value = a[i].substring(key.length() + 1);
                        if (key.endsWith(":int")) {
                            intent.putExtra(key.substring(0, key.length() - 4), Integer.parseInt(value));
                        } else if (key.endsWith(":bool")) {
                            intent.putExtra(key.substring(0, key.length() - 5), Boolean.parseBoolean(value));
                        } else {
                            intent.putExtra(key, value);
                        }
                    }
                    module.app.startService(intent);
                    break;
                }
                default:
                    throw new IllegalArgumentException("unknown call " + name);
            }
        }

        private static void print(Intent intent) {
            StringBuilder sb = new StringBuilder("broadcast " + intent.getAction());
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    sb.append(' ').append(key).append('=').append(extras.get(key));
                }
            }
            System.out.println(sb);
        }
    }
}
