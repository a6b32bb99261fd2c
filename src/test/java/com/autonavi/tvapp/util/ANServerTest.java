/*
 * Checks ANServer's request methods and NetworkManager's network checks under Robolectric, against
 * the server that StandIn starts. Each request method must return the server's answer text, and
 * storeData must write that text to a file. Fake mobile networks set through ConnectivityManager's
 * shadow drive connect and the CMWAP gateway. Each request uses a freshly connected ANServer.
 */
package com.autonavi.tvapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.autonavi.StandIn;
import com.autonavi.tvapp.MainActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ANServerTest extends StandIn {
    private static final String VERSION_URL = "http://update.example.com/tvapp/version";
    private static final String ANSWER = "2.0:000000#http://update.example.com/tvmap-2.0.apk";
    private ConnectivityManager connectivity;

    @Before
    public void startApp() {
        // Background work runs inline, and starting MainActivity sets MainActivity.getApp(), which
        // the tests read for system services and the files directory.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.buildActivity(MainActivity.class).setup();
        connectivity = (ConnectivityManager) MainActivity.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static ANServer connected(boolean gzip) {
        ANServer server = new ANServer(VERSION_URL, "POST");
        // Asserting here makes a failed connect stop the test before any request is tried.
        assertTrue(gzip ? server.connectGzip() : server.connect());
        return server;
    }

    @Test
    public void requestsGiveTheServersAnswers() throws Exception {
        assertEquals(ANSWER, connected(false).requestServer("clientid=tvmap"));
        assertEquals(ANSWER, connected(false).requestServerImp("clientid=tvmap"));
        // For an unknown client id the server answers with an empty body, which comes back as an
        // empty string.
        assertEquals("", connected(false).requestTagServer("clientid=nobody"));
        // The server compresses only when Accept-Encoding names gzip, so this checks that the gzip
        // path decompresses to the same text.
        assertEquals(ANSWER, connected(true).requestServerGzip("clientid=tvmap"));
        assertEquals(ANSWER, connected(false).requestServerByte("clientid=tvmap"));

        File file = new File(MainActivity.getApp().getFilesDir(), "answer.txt");
        assertTrue(connected(false).storeData("clientid=tvmap", file.getPath()));
        assertEquals(ANSWER, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        ANServer missing = new ANServer("http://update.example.com/tvmap-9.9.apk", "POST");
        assertTrue(missing.connect());
        // For this package URL the test expects storeData to fail and return false.
        assertFalse(missing.storeData(null, file.getPath()));
    }

    @Test
    public void connectNeedsAConnectedNetwork() {
        // With the mobile network disconnected, both the availability check and connect must fail.
        mobile(NetworkInfo.DetailedState.DISCONNECTED, null);

        assertFalse(NetworkManager.getInstance().isNetworkAvailable());
        assertFalse(new ANServer(VERSION_URL, "POST").connect());
    }

    @Test
    public void cmwapGoesThroughTheCarrierGateway() {
        // CMWAP needs both the extra info "cmwap" and a connected state; cmnet, or a disconnected
        // cmwap, is not enough.
        assertFalse(NetworkManager.getInstance().isCMWap());
        mobile(NetworkInfo.DetailedState.CONNECTED, "cmnet");
        assertFalse(NetworkManager.getInstance().isCMWap());
        mobile(NetworkInfo.DetailedState.DISCONNECTED, "cmwap");
        assertFalse(NetworkManager.getInstance().isCMWap());
        mobile(NetworkInfo.DetailedState.CONNECTED, "cmwap");
        assertTrue(NetworkManager.getInstance().isCMWap());

        // createConnection only sets the connection up: nothing is sent to the gateway
        ANServer server = new ANServer(VERSION_URL, "POST");
        assertTrue(server.createConnection());
        HttpURLConnection connection = server.getConnection();
        // Through the gateway the host is replaced by the gateway address asserted here and the
        // path is kept; the real host travels in X-Online-Host.
        assertEquals("http://10.0.0.172/tvapp/version", connection.getURL().toString());
        assertEquals("update.example.com", connection.getRequestProperty("X-Online-Host"));
    }

    private void mobile(NetworkInfo.DetailedState state, String extraInfo) {
        // The arguments are the state, the network type, subtype 0, available, and connected only
        // when the state is CONNECTED.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_MOBILE, 0, true,
                state == NetworkInfo.DetailedState.CONNECTED);
        shadowOf(mobile).setExtraInfo(extraInfo);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
    }
}
