package com.autonavi;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

import stubs.StubServer;

/** Starts the stand-in server of stubs/ on a free port and points the JVM's proxy setting at it. */
public final class StandIn {
    private static HttpServer server;

    public static void start() throws IOException {
        server = StubServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** Stops it; the proxy setting stays, so requests then find nothing listening. */
    public static void stop() {
        server.stop(0);
    }
}
