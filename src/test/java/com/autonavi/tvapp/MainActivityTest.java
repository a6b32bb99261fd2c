/*
 * Checks the update flow of MainActivity against the server that StandIn starts. The first start
 * stores the server's version answer in preferences, a second start offers the download, and
 * answering yes downloads the package into the files directory and starts its installer. A stored
 * code 111111 instead starts the download at once without asking.
 */
package com.autonavi.tvapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.autonavi.StandIn;
import com.autonavi.tvapp.util.Constant;
import com.autonavi.tvapp.util.PackageUpdateUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StandIn {
    private static final String APK_URL = "http://update.example.com/tvmap-2.0.apk";

    @Before
    public void runVersionCheckInline() {
        // Runs AsyncTask background work on the calling thread, so the version check is done when
        // setup() returns. The download is still awaited by polling below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void startChecksThenOffersAndDownloadsTheNewVersion() throws Exception {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertSame(first.getApplicationContext(), MainActivity.getApp());
        SharedPreferences sp = first.getSharedPreferences(Constant.Global.MYLOCATION, 0);
        // The server's answer, version:code#url, is split at ':' and '#' into these three values.
        assertEquals("2.0", sp.getString("newversion", null));
        assertEquals("000000", sp.getString("newpackageversion", null));
        assertEquals(APK_URL, sp.getString("apkurl", null));
        assertTrue(sp.getBoolean("hasnewpackage", false));
        // No offer appears yet, because MainActivity runs checkDownLoad before checkVersionEx, so
        // on the first start it read preferences that were still empty.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // This start's checkDownLoad finds hasnewpackage true from the first start and shows the
        // offer.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("有新版本更新，是否下载？", shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent install = awaitStartedActivity(second);
        File apk = second.getFileStreamPath("tvmap-2.0.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(apk), install.getData());
        // The path is relative, so the test must run from the project root, where stubs/ lies.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/tvmap-2.0.apk")), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void code111111DownloadsAtOnceAndFailureIsShown() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences(Constant.Global.MYLOCATION, 0).edit()
                .putString("newpackageversion", "111111")
                .putString("apkurl", "http://update.example.com/missing.apk").commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog failed = awaitDialog();
        assertEquals("升级失败，请检查网络", shadowOf(failed).getMessage().toString());
        // Exactly one shown dialog means the failure message came without an offer dialog before
        // it.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // The start's own version check may have stored true again, so the flag is cleared to
        // reach the no-new-version message.
        activity.getSharedPreferences(Constant.Global.MYLOCATION, 0).edit().putBoolean("hasnewpackage", false).commit();
        new PackageUpdateUtil(activity).checkDownLoad(true);
        assertEquals("未检测到新版本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Polls up to 500 times at 20 ms, about 10 s, idling the main looper each round so posted work
     * runs; returns null if nothing started.
     */
    private static Intent awaitStartedActivity(Activity activity) throws InterruptedException {
        Intent intent = null;
        for (int i = 0; i < 500 && intent == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    private static AlertDialog awaitDialog() throws InterruptedException {
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
