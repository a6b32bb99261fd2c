/*
 * Checks GetClientInfo against the Robolectric application: the info line, appending to a file and
 * reading it back, and reading a file that starts with a byte order mark.
 */
package com.autonavi.tvapp.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GetClientInfoTest {
    private GetClientInfo clientInfo;

    @Before
    public void setUp() {
        clientInfo = new GetClientInfo(RuntimeEnvironment.getApplication());
    }

    @Test
    public void clientInfoGivesTimePackageIpAndMac() {
        String info = clientInfo.getClientInfo();

        // The expected line is a yyyy-MM-dd HH:mm:ss time, a space, then the same form that
        // ClientInfoUtil.toPostString builds; the package name's dots are escaped for the regular
        // expression.
        assertTrue(info, info.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d packName=com\\.autonavi\\.tvapp"
                + "&IP=" + clientInfo.getLocalIpAddress() + "&MAC=" + clientInfo.getWifiMacAddress()));
    }

    @Test
    public void writtenLinesAreReadBack() {
        clientInfo.writeFileData("log.txt", "第一行");
        clientInfo.writeFileData("log.txt", "second");

        // Each write appends its text plus a newline, Chinese text included, and a file that does
        // not exist reads as an empty string.
        assertEquals("第一行\nsecond\n", clientInfo.readFileData("log.txt"));
        assertEquals("", clientInfo.readFileData("missing.txt"));
    }

    @Test
    public void loadFileAsStringDropsTheBom() throws Exception {
        File file = File.createTempFile("address", null);
        byte[] mac = "00:11:22:aa:bb:cc\n".getBytes(StandardCharsets.UTF_8);
        byte[] withBom = new byte[mac.length + 3];
        // EF BB BF is the UTF-8 byte order mark; only the text after it should come back.
        withBom[0] = (byte) 0xEF;
        withBom[1] = (byte) 0xBB;
        withBom[2] = (byte) 0xBF;
        System.arraycopy(mac, 0, withBom, 3, mac.length);
        Files.write(file.toPath(), withBom);

        assertEquals("00:11:22:aa:bb:cc\n", GetClientInfo.loadFileAsString(file.getPath()));
        file.delete();
    }
}
