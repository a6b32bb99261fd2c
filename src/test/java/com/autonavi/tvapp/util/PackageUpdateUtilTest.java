/*
 * exec is expected to return the command's standard error, an empty line, then its standard
 * output.
 */
package com.autonavi.tvapp.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PackageUpdateUtilTest {

    @Test
    public void execGivesErrorOutputThenStandardOutput() {
        assertEquals("err\n\nout\n", PackageUpdateUtil.exec(new String[] {"sh", "-c", "echo out; echo err >&2"}));
    }
}
