package com.prilato.foodtrucks;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.prilato.foodtrucks.server.StubServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Each test runs the app's screens as Android starts them, against the server stand-in on 127.0.0.1
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StubServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = StubServer.startOnce();
        app = RuntimeEnvironment.getApplication();
        // What the install grants an app that targets SDK 22
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    protected void login(String token) {
        app.getSharedPreferences("data", 0).edit().putString("api_token", token).commit();
    }

    // Runs the main looper and its clock until done holds, 15 s at most
    protected static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    // Runs the main looper for a while, for what must not happen
    protected static void settle() throws Exception {
        long end = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > end);
    }

    // In the server's place, answers each request with status and body while action runs and until done
    // holds; returns how many requests came
    protected int answering(String status, String body, Runnable action, Callable<Boolean> done) throws Exception {
        server.stop();
        AtomicInteger requests = new AtomicInteger();
        ServerSocket socket = new ServerSocket(server.getListeningPort(), 50, InetAddress.getByName("127.0.0.1"));
        Thread answer = new Thread(() -> {
            try {
                while (true) {
                    try (Socket client = socket.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        }
                        requests.incrementAndGet();
                        client.getOutputStream().write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: "
                                + body.length() + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException closed) {
            }
        });
        answer.start();
        try {
            action.run();
            await(done);
            return requests.get();
        } finally {
            // The port is free once the thread has left accept
            socket.close();
            answer.join();
            server.start(5000, true);
        }
    }

    // Volley's network threads that run, 4 to each request queue
    protected static long dispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    protected Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    // A photo on the phone, as a picker hands it back
    protected File photo(String name) throws Exception {
        File file = new File(app.getCacheDir(), name + ".png");
        Files.copy(Paths.get("stubs/server/images/item1.png"), file.toPath());
        return file;
    }

    // The visible texts below view, each followed by "|"
    protected static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder out = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
