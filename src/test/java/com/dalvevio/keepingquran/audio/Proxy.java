package com.dalvevio.keepingquran.audio;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/** Test support: the JVM's http proxy in place of the content stand-in, to see or fail the app's requests. */
public class Proxy implements AutoCloseable {
    public final List<String> urls = new CopyOnWriteArrayList<>();
    public final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;
    private final String oldPort = System.getProperty("http.proxyPort");

    public Proxy(int status, boolean hold) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            urls.add(ex.getRequestURI().toString());
            try {
                if (hold) release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ex.sendResponseHeaders(status, status == 200 ? 4 : -1);
            ex.getResponseBody().write(status == 200 ? new byte[]{1, 2, 3, 4} : new byte[0]);
            ex.close();
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    @Override
    public void close() {
        release.countDown();
        System.setProperty("http.proxyPort", oldPort);
        server.stop(0);
    }

    /** Fails clearly when the content stand-in (the pom's proxy) does not answer. */
    public static void requireContentServer() throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://downloads.example/audio/alafasy/001001.mp3").openConnection();
        c.setConnectTimeout(3000);
        try {
            assertEquals("content stand-in on 127.0.0.1:18080 is down", 200, c.getResponseCode());
        } catch (IOException e) {
            throw new AssertionError("content stand-in on 127.0.0.1:18080 is down", e);
        }
    }
}
