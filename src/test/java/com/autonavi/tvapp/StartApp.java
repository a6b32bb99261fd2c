/*
 * Without an executor override the version check runs on a background thread, so each wait below
 * sleeps 20 ms and idles the main looper, for up to 1000 rounds or about 20 s. Nothing is
 * asserted; a missing dialog or intent only ends the run early or skips a print.
 */
package com.autonavi.tvapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.autonavi.tvapp.util.Constant;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start in Robolectric, its host here (see README): opens MainActivity twice as a user
 * would, answers 确定 to what it offers, and prints what the app shows and does.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences sp = activity.getSharedPreferences(Constant.Global.MYLOCATION, 0);
        // Stops once the version check has stored hasnewpackage at all, whether true or false.
        for (int i = 0; i < 1000 && !sp.contains("hasnewpackage"); i++) {
            idle();
        }
        System.out.println("first start, the update check stored: " + sp.getAll());

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Without a dialog there is nothing to answer, so the run ends here.
        if (dialog == null) {
            System.out.println("second start: no dialog");
            return;
        }
        System.out.println("second start shows: " + shadowOf(dialog).getMessage() + " -> 确定");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent intent = null;
        for (int i = 0; i < 1000 && intent == null; i++) {
            idle();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // A different latest dialog is something shown after the answer, such as the upgrade
        // failure message.
        if (latest != dialog) {
            System.out.println("then shows: " + shadowOf(latest).getMessage());
        }
        if (intent != null) {
            // The install intent's data URI points at the downloaded file, so its path gives the
            // file and its size.
            File file = new File(intent.getData().getPath());
            System.out.println("downloaded " + file + " (" + file.length() + " bytes)");
            System.out.println("started " + intent);
        }
    }

    /**
     * The sleep lets background threads move on, and the idle then runs what they posted to the
     * main thread.
     */
    private static void idle() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
