/*
 * Runs the card-module Python script as a child process that makes a port at a path under
 * target/tty; the constructor fails after 5 s if that path never appears. Every waiting method
 * polls in 20 ms steps, and await and quiet call pump on each round so that work posted to the
 * main looper, broadcasts and queued startService Intents move on while the test waits. awaitRx
 * and moduleLog only read the module's log file. close tears down in order: Services, port,
 * receiver, then the process.
 */
package com.lorrera.card.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.lorrera.serialporttool.util.SerialPortUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's part for tests and the example: starts the card-module stand-in (stubs/card_module.py)
 * on a pty, points SerialPortUtil.port at it, hands every Intent the app started to
 * Robolectric.buildService (one instance per Service class, destroyed after stopSelf) and keeps
 * every broadcast the Services send.
 */
public class ModuleHarness implements Closeable {
    /**
     * The three broadcast actions the receiver is registered for. await also uses them to choose
     * which extra to return.
     */
    public static final String CARD_DATA = "com.belvolix.CARD_DATA";
    public static final String CARD_CHECK = "com.belvolix.CARD_CHECK";
    public static final String CARD_HEX_UPDATE = "com.belvolix.CARD_HEX_UPDATE";

    public final String port;
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * A CopyOnWriteArrayList lets await remove an Intent while iterating the list without a
     * ConcurrentModificationException, and lets the receiver add at the same time.
     */
    public final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    /**
     * One controller per Service class. start reuses it, so a later Intent reaches the same
     * instance; pump and close remove controllers.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Process module;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Increased on each start, so every startCommand gets a new start id.
     */
    private int startId;

    public ModuleHarness(String name) throws IOException, InterruptedException {
        File dir = new File("target/tty").getAbsoluteFile();
        dir.mkdirs();
        port = new File(dir, name).getPath();
        // A card file left by an earlier run would otherwise be read by the new module process.
        new File(port + ".card").delete();
        // stdout and stderr both go to the .log file, which moduleLog and awaitRx read.
        module = new ProcessBuilder("python3", "stubs/card_module.py", port)
                .redirectErrorStream(true)
                .redirectOutput(new File(port + ".log"))
                .start();
        // Up to 100 rounds of 50 ms, so about 5 s for the process to create the port path.
        for (int i = 0; i < 100 && !new File(port).exists(); i++) {
            Thread.sleep(50);
        }
        if (!new File(port).exists()) {
            throw new IOException("card module stand-in did not start: " + port);
        }
        // Set before any Service opens the port, so that they all use this path.
        SerialPortUtil.port = port;
        IntentFilter filter = new IntentFilter();
        filter.addAction(CARD_DATA);
        filter.addAction(CARD_CHECK);
        filter.addAction(CARD_HEX_UPDATE);
        app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

    /** Puts a card in the reader: the lines of the card file (stubs/card_module.py). */
    public void card(String... lines) throws IOException {
        // The lines are joined with newlines and one is added at the end. For example, card("a",
        // "b") writes "a\nb\n".
        Files.write(new File(port + ".card").toPath(), String.join("\n", lines).concat("\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper and starts the Intents the app sent. */
    public void pump() {
        // Runs work already posted to the main looper, such as startService calls, so that their
        // Intents are queued before they are drained.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        // getNextStartedService removes each Intent it returns, so every queued Intent is started
        // once.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            start(intent);
        }
        // The keys are copied because entries are removed inside the loop.
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            ServiceController<? extends Service> controller = services.get(cls);
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                services.remove(cls);
                controller.destroy();
            }
        }
        // Idles again for work posted by the new startCommand calls or by the destroyed Services.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts (or restarts) the Service that the explicit Intent names, as Android would. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T start(Intent intent) {
        try {
            // Only explicit Intents work here; an Intent without a component makes getComponent()
            // return null.
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ServiceController<T> controller = (ServiceController<T>) services.get(cls);
            if (controller == null) {
                // Created only the first time; later Intents for the class restart the same
                // instance through startCommand.
                controller = Robolectric.buildService(cls, intent).create();
                services.put(cls, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running instance of a Service class, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T running(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        return controller == null ? null : (T) controller.get();
    }

    /** Advances the main looper's clock, as the Services' timers run there. */
    public void advance(Duration duration) {
        // idleFor runs the tasks due within the duration, such as the Services' timers. The pump
        // then delivers what those tasks posted.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        pump();
    }

    /** Waits up to 10 s for the next broadcast of this action, removes it and returns its extra. */
    public String await(String action) throws InterruptedException {
        // 500 rounds of 20 ms, with a pump on each round so that broadcasts sent from the main
        // looper reach the receiver.
        for (int i = 0; i < 500; i++) {
            pump();
            for (Intent intent : broadcasts) {
                if (action.equals(intent.getAction())) {
                    // Removes the first matching broadcast, in arrival order, so repeated calls
                    // return successive results.
                    broadcasts.remove(intent);
                    // CARD_HEX_UPDATE carries its value under CARD_UPDATE_HEX_PERCENT; the other
                    // actions carry it under cardData.
                    return CARD_HEX_UPDATE.equals(action)
                            ? intent.getStringExtra("CARD_UPDATE_HEX_PERCENT") : intent.getStringExtra("cardData");
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + action + " broadcast; got " + broadcasts);
    }

    /** Waits for the time given and returns the broadcasts that came meanwhile. */
    public List<Intent> quiet(Duration duration) throws InterruptedException {
        // Keeps pumping every 20 ms until the time is over, so timers and broadcasts go on running
        // during the wait.
        long end = System.currentTimeMillis() + duration.toMillis();
        while (System.currentTimeMillis() < end) {
            pump();
            Thread.sleep(20);
        }
        return broadcasts;
    }

    /** Waits up to 10 s until the module has received this frame (hex), and returns its log. */
    public String awaitRx(String frame) throws IOException, InterruptedException {
        // Only reads the log; the main looper is not pumped while waiting.
        for (int i = 0; i < 500 && !moduleLog().contains("rx " + frame); i++) {
            Thread.sleep(20);
        }
        return moduleLog();
    }

    /** The frames the module received, as the stand-in logged them. */
    public String moduleLog() throws IOException {
        // Reads the whole log file again on each call, so the result always includes every frame
        // logged so far.
        return new String(Files.readAllBytes(new File(port + ".log").toPath()), StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        // Services are destroyed before the port is closed and the process is killed, so none of
        // them is still using the port when it goes away.
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        SerialPortUtil.getInstance().closeSerialPort();
        app.unregisterReceiver(receiver);
        module.destroy();
    }
}
