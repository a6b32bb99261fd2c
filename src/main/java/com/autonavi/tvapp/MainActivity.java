/*
 * Starts the app: onCreate keeps the application context in a static field for the static getters,
 * then checks for an already found update and asks the server for a newer version.
 */
package com.autonavi.tvapp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.autonavi.tvapp.util.PackageUpdateUtil;

public class MainActivity extends Activity {
    private static Context mApp = null;

    public static Context getApp() {
        return mApp;
    }

    public static String getVersionCheckUrl() {
        return mApp.getString(R.string.version_check_url);
    }

    public static String getClientId() {
        return mApp.getString(R.string.client_id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must be set first, because the getters read mApp and throw NullPointerException
        // while it is still null.
        mApp = getApplicationContext();

        PackageUpdateUtil packageUpdateUtil = new PackageUpdateUtil(this);
        packageUpdateUtil.checkDownLoad(false);
        packageUpdateUtil.checkVersionEx();
    }
}
