package com.autonavi;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubs.StubServer;

/**
 * Base of the tests that reach the servers: starts the stand-in server of stubs/ on a free port
 * and points the JVM's proxy setting at it.
 */
public abstract class StandIn {
    /**
     * One server per test class, started before its first test.
     */
    private static HttpServer server;

    @BeforeClass
    public static void startStandIn() throws IOException {
        server = StubServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** Stops it; the proxy setting stays, so requests then find nothing listening. */
    @AfterClass
    public static void stopStandIn() {
        server.stop(0);
    }
}
