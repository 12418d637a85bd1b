package com.callarex.kicau.burung.perkutut.lokal.mp3;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** A local HTTP server, a recorder of local broadcasts and the system's part in starting services. */
final class CacheTestSupport {
    /**
     * P is the package prefix that every action passed to the constructor and to find is completed
     * with. X is P + "extra.".
     */
    static final String P = "com.callarex.kicau.burung.perkutut.lokal.mp3.";
    static final String X = P + "extra.";

    final HttpServer server;
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> received = new CopyOnWriteArrayList<>();

    CacheTestSupport(String... actions) throws Exception {
        // Port 0 lets the system pick a free port, which serve reads back when it builds URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(P + action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Serves body at path with the given content type; gate, when set, runs before the last byte. */
    String serve(String path, String type, byte[] body, Runnable gate) {
        // The handler sends all but the last byte, flushes, runs the gate and only then sends the
        // last byte. With the 17-byte song of ContextMenuTest, a gated download therefore stays at
        // 16 bytes until the gate opens. The body must hold at least one byte.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length - 1);
                out.flush();
                if (gate != null) {
                    gate.run();
                }
                out.write(body, body.length - 1, 1);
            } catch (Exception ignore) {
            }
        });
        // The URL carries the port the server actually bound.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the main looper until the condition holds, while service threads work. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // There are up to 1000 rounds of about 10 ms each, so a condition that never holds fails
        // after roughly ten seconds.
        for (int i = 0; i < 1000; i++) {
            // The looper runs before each check, so broadcasts posted by worker threads are
            // delivered before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    Intent waitForBroadcast(String action) throws InterruptedException {
        // find returns the first matching intent, and received is never cleared. A broadcast from
        // an earlier step therefore satisfies any later wait for the same action.
        waitFor(() -> find(action) != null);
        return find(action);
    }

    Intent find(String action) {
        for (Intent intent : received) {
            if ((P + action).equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Starts, as the system would, the next service the app asked for of the given class. */
    static <T extends Service> T startNext(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // getNextStartedService removes each intent it returns, so requests for other classes that
        // come before the match are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                // The service is created and given one start command, with start id 1.
                return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            }
        }
        fail("not started: " + type.getSimpleName());
        // fail throws, so this return only satisfies the compiler.
        return null;
    }
}
