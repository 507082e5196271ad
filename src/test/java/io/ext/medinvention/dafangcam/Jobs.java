/*
 * Shared helpers for the Robolectric job tests. launch starts the app through its package launch
 * intent. next takes the intent the app started last and builds that activity, so tests move from
 * screen to screen as the app would send them. store and find open and close a DataSourceManager
 * around each call. await and idle drive the main looper so background results get delivered. tap,
 * longPress and swipe send raw MotionEvents with chosen timestamps. answering and url start a
 * throwaway local HTTP server that gives every request one fixed reply.
 */
package io.ext.medinvention.dafangcam;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import io.ext.medinvention.dafangcam.data.Cam;
import io.ext.medinvention.dafangcam.data.DataSourceManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the job tests share: the app started as Android starts it, the cams stored through the
 * app's own DataSourceManager, the screens that one screen opens, and fingers on views.
 */
final class Jobs {

    private Jobs() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher activity, from the package's launch intent. */
    static Activity launch() throws ClassNotFoundException {
        // Reads the launcher from the app's manifest, so tests reach the first screen without
        // naming its class.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return open(launcher, launch);
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, resume and the first layout. The
        // following idle runs anything that posted to the main looper meanwhile.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the screen that the app asked for last, which must be of the given type. */
    static <T extends Activity> T next(Class<T> type) {
        // getNextStartedActivity removes the intent it returns. Each call therefore sees the next
        // activity the app started after the one before. The assertion fails if the app went
        // somewhere other than the expected screen.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    static Cam store(String name, String uri, String control, String username, String password,
                     boolean securedRTSP, boolean autoRestartServer, String serverType) {
        Cam cam = new Cam();
        cam.setName(name);
        cam.setUri(uri);
        cam.setControl(control);
        cam.setUsername(username);
        cam.setPassword(password);
        cam.setSecuredRTSP(securedRTSP);
        cam.setAutoRestartServer(autoRestartServer);
        cam.setServerType(serverType);
        // A fresh manager per call, closed right after. Callers read getId() from the returned
        // cam, so persist has to fill in the new id.
        DataSourceManager manager = new DataSourceManager(app()).open();
        manager.persist(cam);
        manager.close();
        return cam;
    }

    static Cam find(long id) {
        DataSourceManager manager = new DataSourceManager(app()).open();
        Cam cam = manager.find(id);
        manager.close();
        return cam;
    }

    /** Runs the main looper until the background work that the app started is done. */
    static void await(BooleanSupplier done) {
        // The deadline is 15 s of wall time. Each round runs the looper and then sleeps 20 ms,
        // which gives at most about 750 rounds before "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    static void later(Duration duration) {
        // Moves the looper's clock forward and runs every task due within that time, for example a
        // delayed action scheduled 3 s ahead.
        shadowOf(getMainLooper()).idleFor(duration);
    }

    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    static void longPress(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // One second of looper time passes while the finger is down, so the view's long-press
        // timeout fires before the up event arrives.
        later(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A quick fling from one point to another, 200 ms long. */
    static void swipe(View view, float x1, float y1, float x2, float y2) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y1, 0));
        // Four moves at 50 ms spacing, the fourth being the up event. From x=20 to x=300 they land
        // at 90, 160, 230 and 300. The whole gesture spans 200 ms, which makes it a fling.
        for (int step = 1; step <= 4; step++) {
            float x = x1 + (x2 - x1) * step / 4, y = y1 + (y2 - y1) * step / 4;
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50 * step, step == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        idle();
    }

    /** A web server that is not the camera: it gives every request the same answer. */
    static HttpServer answering(int status, String body, String location) throws IOException {
        // Port 0 lets the system pick a free port, which url reads back afterwards. Backlog 0 uses
        // the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            if (location != null) {
                exchange.getResponseHeaders().add("Location", location);
            }
            // For an empty body the length is 0, which this server treats as chunked. Closing the
            // stream ends the reply with no content.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server) {
        // Always points at /cgi-bin/action.cgi on the loopback address, the shape of a cam's
        // control URL.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/cgi-bin/action.cgi";
    }
}
