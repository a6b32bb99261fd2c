/*
 * Runs the location API under Robolectric against the server that StandIn starts. scan fakes a
 * Wi-Fi scan and broadcasts it, getCurrentLocation then sends it, and the tests check the parsed
 * Location. setUp configures the instance from APSFactory, and tearDown destroys it after each
 * test.
 */
package com.autonavi.aps.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.autonavi.StandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class APSTest extends StandIn {
    private Context context;
    private IAPS aps;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        aps = APSFactory.getInstance(context);
        aps.setLicence("licence");
        aps.setProductName("tvapp");
        // a clock change drops the result that an earlier test left within the last 2 s
        broadcast(Intent.ACTION_TIME_CHANGED);
    }

    @After
    public void tearDown() {
        aps.onDestroy();
    }

    @Test
    public void locatesBetweenKnownAccessPoints() throws Exception {
        // The server weights each known access point by max(1, 100 + level): -40 gives 60 and -70
        // gives 30, so the centre lies twice as near the first point, and desc, citycode and
        // adcode come from that heavier one. The second BSSID is upper case, and the server
        // lowercases it before the lookup.
        scan("00:0a:0b:0c:0d:01", -40, "00:0A:0B:0C:0D:02", -70);

        Location location = aps.getCurrentLocation(null);

        assertEquals("true", location.getResult());
        assertTrue(location.getCenx() > 116.3975 && location.getCenx() < 116.4103);
        assertTrue(location.getCeny() > 39.9087 && location.getCeny() < 39.9139);
        // The server returns 30 plus the largest distance in metres from the centre to a matched
        // point, so a radius above 30 means the two points lie apart.
        assertTrue(location.getRadius() > 30);
        assertEquals("北京市东城区天安门广场", location.getDesc());
        assertEquals("010", location.getCitycode());
        assertEquals("110101", location.getAdcode());
    }

    @Test
    public void aGpsFixGivesTheSameLocation() throws Exception {
        scan("00:0a:0b:0c:0d:01", -40);

        assertEquals("北京市东城区天安门广场", aps.getCurrentLocation(new android.location.Location("gps")).getDesc());
    }

    @Test
    public void aNewInstanceReleasesTheEarlierReceiver() {
        // Only the new instance is destroyed; the assertion expects that creating it already
        // unregistered the receiver of the instance from setUp.
        APSFactory.getInstance(context).onDestroy();

        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_TIME_CHANGED)));
    }

    @Test
    public void sapsParserKeepsTheWholeAnswerAndThrowsOnMalformedXml() {
        // Sixteen characters repeated 2048 times make 32768. The first call must return all of
        // them, and the second, with the closing tags cut off, must throw.
        String sres = "0123456789ABCDEF".repeat(2048);

        assertEquals(sres, new ParserResponse().ParserSapsXml("<saps><sres>" + sres + "</sres></saps>"));
        assertThrows(Exception.class, () -> new ParserResponse().ParserSapsXml("<saps><sres>" + sres));
    }

    @Test
    public void unknownAccessPointGivesNullAndServerDownThrows() throws Exception {
        scan("00:0a:0b:0c:0d:99", -40);
        // The server answers result false for a BSSID it does not know, and the API is expected to
        // turn that into null.
        assertNull(aps.getCurrentLocation(null));

        // This drops the cached answer so the next call goes to the network, which now finds no
        // server; the finally block restarts the server on a new port for later tests.
        broadcast(Intent.ACTION_TIME_CHANGED);
        stopStandIn();
        try {
            assertThrows(Exception.class, () -> aps.getCurrentLocation(null));
        } finally {
            startStandIn();
        }
    }

    /**
     * Arguments alternate a BSSID string and an Integer level; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private void scan(Object... bssidLevels) {
        List<ScanResult> scanResults = new ArrayList<ScanResult>();
        for (int i = 0; i < bssidLevels.length; i += 2) {
            ScanResult scanResult = new ScanResult();
            scanResult.BSSID = (String) bssidLevels[i];
            scanResult.level = (Integer) bssidLevels[i + 1];
            scanResults.add(scanResult);
        }
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(scanResults);
        broadcast(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    }

    private void broadcast(String action) {
        context.sendBroadcast(new Intent(action));
        // Idling the main looper runs the receivers before the caller's next line.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
