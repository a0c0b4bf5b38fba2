/*
 * Base for the app tests. Before each test it starts a fresh stub backend on a free port and
 * points the static ApiConfig.BASE_URL at it; after each test it stops that server, and the extra
 * one if a test created it. The helpers drive screens the same way throughout: sign in through
 * LoginActivity, open whatever activity the current one started through a Robolectric controller,
 * then type, click and idle the main looper. waitFor is the central wait: because network replies
 * come on other threads, it idles the looper and rechecks until the condition holds or 15 seconds
 * pass.
 */
package com.example.koneksistudio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.example.koneksistudio.config.ApiConfig;
import com.example.koneksistudio.ui.auth.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import backend.StubServer;

/** Starts the stub server for each test and points the app at it; helpers to drive screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Tests may replace this with a restarted stub; stopServer stops whichever instance the field
     * holds at the end.
     */
    protected StubServer server;
    /**
     * Holds the extra server from balasanLain; it stays null unless a test calls that method.
     */
    private HttpServer lain;

    @Before
    public void startServer() throws Exception {
        // With port 0 the stub takes any free port, which is read back for the URL.
        server = StubServer.start(0);
        // BASE_URL is static, so it is set again for every test or the app would call a stopped
        // server.
        ApiConfig.BASE_URL = "http://localhost:" + server.port() + "/api_koneksi/";
    }

    @After
    public void stopServer() {
        server.stop();
        if (lain != null) lain.stop(0);
    }

    /** Points the app at a server that answers every request with this body, a reply the stub never gives. */
    protected void balasanLain(String body) throws IOException {
        // Stops an earlier server so that repeated calls leave only one running.
        if (lain != null) lain.stop(0);
        lain = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        lain.createContext("/", ex -> {
            byte[] isi = body.getBytes(StandardCharsets.UTF_8);
            // The content length is the byte count of the UTF-8 body, which can differ from its
            // character count.
            ex.sendResponseHeaders(200, isi.length);
            ex.getResponseBody().write(isi);
            ex.close();
        });
        lain.start();
        // This keeps the stub's /api_koneksi/ prefix, and the handler at "/" answers every path
        // under it.
        ApiConfig.BASE_URL = "http://localhost:" + lain.getAddress().getPort() + "/api_koneksi/";
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (network replies arrive on other threads). */
    protected void waitFor(String what, BooleanSupplier condition) {
        // Wall-clock limit of 15 seconds. Each round idles the looper, checks the condition, then
        // sleeps 20 ms so background threads can deliver.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Reached only on timeout; the message names what was being awaited.
        assertTrue("timed out waiting for " + what, false);
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    /** Opens the activity that the given one started last, keeping its controller (null: none). */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> startNextController(Activity from) {
        // getNextStartedActivity takes the recorded intent off the queue, so a second call yields
        // the next one or null.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) return null;
        try {
            // The class comes from the intent's component, and the intent itself is passed so that
            // its extras reach the new screen.
            return Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next).setup();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    protected <T extends Activity> T startNext(Activity from) {
        ActivityController<T> next = startNextController(from);
        return next == null ? null : next.get();
    }

    /** Signs in through the launcher's LoginActivity and opens the main screen it starts. */
    protected <T extends Activity> ActivityController<T> signInController(String email, String password) {
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.edt_email, email);
        type(login, R.id.edt_password, password);
        click(login, R.id.btn_masuk);
        // The login screen finishing is taken as the sign that it started the main screen.
        waitFor("sign-in", login::isFinishing);
        return startNextController(login);
    }

    protected <T extends Activity> T signIn(String email, String password) {
        return this.<T>signInController(email, password).get();
    }

    protected <T extends Activity> T signInCustomer() {
        return signIn("pelanggan@koneksistudio.com", "Pelanggan123");
    }

    protected <T extends Activity> T signInAdmin() {
        return signIn("admin@koneksistudio.com", "Admin123");
    }

    protected static boolean hasText(View root, String text) {
        // isShown makes hidden text count as absent.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)
                && root.isShown()) return true;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            // Depth-first search that stops at the first match.
            for (int i = 0; i < g.getChildCount(); i++) if (hasText(g.getChildAt(i), text)) return true;
        }
        return false;
    }

    protected void waitForText(Activity activity, String text) {
        waitFor("text '" + text + "'", () -> hasText(activity.getWindow().getDecorView(), text));
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs the work the click posted, so the next check sees its UI changes.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
