/*
 * Checks in the background whether a newer version exists. It posts the clientid to the URL from
 * MainActivity, parses the reply into shared preferences, then on the UI thread records whether an
 * update is available and where its package is. PackageUpdateUtil later reads these keys to decide
 * what to show or download.
 */
package com.autonavi.tvapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.autonavi.tvapp.MainActivity;

public class VersionCheckerAsyncTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Set in doInBackground and read in onPostExecute; it stays empty unless the reply contains
     * '#'.
     */
    private String mUrl = "";
    private Context mContext;

    public VersionCheckerAsyncTask(Context c) {
        mContext = c;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // The caller passes the installed versionName as the first argument.
        String curVersion = params[0];
        String url = MainActivity.getVersionCheckUrl();
        ANServer server = new ANServer(url, "POST");
        boolean isConnect = server.connect();
        boolean needNewVer = false;
        if (isConnect) {
            String param = "clientid=" + MainActivity.getClientId();
            String str = server.requestServerEx(param);
            SharedPreferences mysp = mContext.getSharedPreferences(Constant.Global.MYLOCATION, 0);
            SharedPreferences.Editor e = mysp.edit();
            if (!TextUtils.isEmpty(str)) {
                String[] strs = str.trim().split("#");
                if (strs.length >= 2) {
                    str = strs[0];
                    mUrl = strs[1];
                }
                strs = str.trim().split(":");
                if (strs.length >= 2) {
                    str = strs[0];
                    e.putString("newversion", strs[0]);
                    e.putString("newpackageversion", strs[1]);
                    e.commit();
                } else {
                    e.putString("newversion", str);
                    e.commit();
                }
                // The comparison ignores case and outer whitespace, and any difference counts, not
                // only a higher version.
                if (!curVersion.equalsIgnoreCase(str.trim()))
                    needNewVer = true;
            }
            server.closeConnection();
        }
        return needNewVer;
    }

    @Override
    protected void onPostExecute(Boolean newVer) {
        // The return value is discarded, but the call can still end the process for "900001" or
        // remove the "900007" key.
        PackageUpdateUtil.checkVersionData(mContext);
        // A false result, from an empty reply, a failed connection or a matching version, clears
        // apkurl, so downloadNewVersion returns early.
        if (newVer) {
            SharedPreferences mysp = mContext.getSharedPreferences(Constant.Global.MYLOCATION, 0);
            SharedPreferences.Editor e = mysp.edit();
            e.putBoolean("hasnewpackage", true);
            e.putString("apkurl", mUrl);
            e.commit();
        } else {
            SharedPreferences mysp = mContext.getSharedPreferences(Constant.Global.MYLOCATION, 0);
            SharedPreferences.Editor e = mysp.edit();
            e.putBoolean("hasnewpackage", false);
            e.putString("apkurl", "");
            e.commit();
        }
    }
}
