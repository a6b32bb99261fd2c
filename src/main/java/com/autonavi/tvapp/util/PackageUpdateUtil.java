/*
 * Checks for an app update package and downloads it, driving a progress notification and dialogs.
 * checkVersionEx reads the installed versionName and starts VersionCheckerAsyncTask, which fills
 * shared preferences. checkDownLoad then reads those preferences through checkVersionData and
 * either asks the user, reports that there is no update, or downloads straight away.
 * downloadNewVersion builds a target path from the stored apkurl and starts a PackageDownloader
 * thread, which streams the file through ANServer and posts messages to downloadHandler; the
 * handler updates the notification and finishes it with the file at 100. A static LOCK flag is set
 * before the thread starts and cleared when it ends, so a second download cannot start meanwhile.
 */
package com.autonavi.tvapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.autonavi.tvapp.MyAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PackageUpdateUtil {
    /**
     * Static, so it is shared by every instance; it is true while a download thread runs, and both
     * downloadNewVersion and the confirm button read it before starting another download.
     */
    private static volatile boolean LOCK = false;
    private Activity mContext;
    private DownloadNotify mDownloadNotify;
    private PackageDownloader mDownloader;// 安装包下载
    private String mUrl;
    private String mFilePath;
    private String mCurVersion;
    private String mNewVersion;

    public PackageUpdateUtil(Activity context) {
        mContext = context;
        mDownloadNotify = new DownloadNotify(context);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so
     * notification and dialog work here runs on that thread rather than on the download thread.
     */
    private Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A what-1 message carries a progress count in arg1, and each one refreshes the
            // notification, titled with the app name plus mNewVersion.
            if (msg != null && msg.what == 1) {
                int count = msg.arg1;
                String strTitle = "高德地图";
                strTitle += "-" + mNewVersion;
                mDownloadNotify.updateDownLoadNotification(mContext.getClass(),
                        strTitle, "下载中请等待...", count);
                // The file is resolved the same way downloadNewVersion chose the path: an absolute
                // path on external storage, otherwise a bare name such as "app.apk" under the
                // app's private files directory, found with getFileStreamPath.
                if (count >= 100) {
                    File apkFile = null;
                    if (Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {// 如果外部储存可用
                        apkFile = new File(mFilePath);
                    } else {
                        apkFile = mContext.getFileStreamPath(mFilePath);
                    }
                    mDownloadNotify.finishDownLoadNotification(apkFile);
                }
            } else if (msg.what == 0) {
                if (msg.arg1 == -1) {
                    mDownloadNotify.cancelNotify();
                    MyAlertDialog.Builder b = new MyAlertDialog.Builder(mContext);
                    b.setTitle("提示")
                            .setMessage("升级失败，请检查网络")
                            .setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {
                                        }
                                    }).create().show();
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 安装包下载线程
     */
    private class PackageDownloader extends Thread {
        private String path;
        private Handler handler;
        private Bundle bd;

        /**
         * If external storage is mounted, this creates the amaptv directory, which is the parent
         * of the path that downloadNewVersion builds; mkdir creates only that one level.
         */
        PackageDownloader(String s, Handler h) {
            path = s;
            handler = h;
            bd = new Bundle();
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {// 如果外部储存可用
                File f = new File(Environment.getExternalStorageDirectory()
                        .getAbsolutePath()
                        + "/amaptv");
                if (!f.exists()) {
                    f.mkdir();
                }
            }
        }

        /**
         * Runs off the UI thread and reads mUrl from the outer instance when it starts.
         * closeConnection is called whether or not connect succeeded.
         */
        public void run() {
            ANServer server = new ANServer(mUrl, "GET");
            if (server.connect(mContext)) {
                server.storeDataWithHandler(null, path, handler);
            }
            server.closeConnection();
            // The finish message is followed by releaseLock, so the lock clears after a successful
            // download and after a failed connect alike.
            bd.putBoolean("isfinish", true);
            Message m = new Message();
            m.setData(bd);
            handler.sendMessage(m);
            releaseLock();
        }
    }

    private void releaseLock() {
        LOCK = false;
    }

    private void setLock() {
        LOCK = true;
    }

    /**
     * Both overloads read the versionName of Constant.Global.PACKAGE and start the async check;
     * any exception, such as the package not being found, is swallowed and no check runs.
     */
    public void checkVersionEx(Context context) {
        try {
            mCurVersion = context.getPackageManager().getPackageInfo(
                    Constant.Global.PACKAGE, 0).versionName;
            new VersionCheckerAsyncTask(context).execute(mCurVersion);
        } catch (Exception e1) {

        }
    }
    
    public void checkVersionEx() {
        try {
            mCurVersion = mContext.getPackageManager().getPackageInfo(
                    Constant.Global.PACKAGE, 0).versionName;
            new VersionCheckerAsyncTask(mContext).execute(mCurVersion);
        } catch (Exception e1) {
        }
    }

    /**
     * Runs the command and returns stderr, then a newline, then stdout as one string, using the
     * platform default charset. Stderr is read to its end before stdout is read. It returns "" on
     * any exception, and the finally block closes both streams and destroys the process.
     */
    static public String exec(String[] cmd) {
        InputStream stdIs = null;
        InputStream errIs = null;
        Process proc = null;
        ProcessBuilder pb = new ProcessBuilder(cmd);
        try {
            int bytesRead = 0;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            proc = pb.start();
            errIs = proc.getErrorStream();
            while ((bytesRead = errIs.read()) != -1) {
                out.write(bytesRead);
            }
            out.write('\n');
            stdIs = proc.getInputStream();
            while ((bytesRead = stdIs.read()) != -1) {
                out.write(bytesRead);
            }
            // The finally block still runs after this return, so the streams are closed and the
            // process is destroyed on success too.
            return new String(out.toByteArray());
        } catch (IOException e) {
        } catch (Exception e) {
        } finally {
            try {
                if (errIs != null)
                    errIs.close();
                if (stdIs != null)
                    stdIs.close();
            } catch (IOException e2) {
            }
            if (proc != null)
                proc.destroy();
        }
        return "";
    }

    public void downloadNewVersion() {
        if (LOCK)
            return;
        SharedPreferences mysp = mContext.getSharedPreferences(Constant.Global.MYLOCATION, 0);
        // The "1.0" default is used only in the notification title.
        mNewVersion = mysp.getString("newversion", "1.0");
        mUrl = mysp.getString("apkurl", "");
        if (mUrl.equals("")) {
            return;
        }
        mDownloader = null;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {// 如果外部储存可用
            int url_index = mUrl.lastIndexOf('/');
            if (url_index == -1)
                return;
            mFilePath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath()
                    + "/amaptv"
                    + mUrl.substring(url_index);
        } else {
            int url_index = mUrl.lastIndexOf('/');
            if (url_index == -1)
                return;
            mFilePath = mUrl.substring(url_index + 1);
        }
        mDownloader = new PackageDownloader(mFilePath, downloadHandler);
        // The lock is set before start, so a call made while this thread is starting returns at
        // the LOCK check.
        setLock();
        mDownloader.start();
    }

    /**
     * Maps the stored newpackageversion to 0, 1 or 2; a missing key reads as "000000" and gives 2.
     * "900001" finishes the activity, which means context must be an Activity because of the cast,
     * and ends the process. The listed 9000xx codes give 0 and "111111" gives 1. "900007" gives 2
     * and removes the key, so the next call reads the default and still gets 2.
     */
    public static int checkVersionData(Context context) {
        int ret = 0;
        SharedPreferences mysp = context.getSharedPreferences(Constant.Global.MYLOCATION, 0);
        String val = mysp.getString("newpackageversion", "000000");
        if (val.equalsIgnoreCase("900001")) {
            ((Activity) context).finish();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        } else if (val.equalsIgnoreCase("900002") || val.equalsIgnoreCase("9000021") || val.equalsIgnoreCase("9000022")) {
            ;
        } else if (val.equalsIgnoreCase("900003") || val.equalsIgnoreCase("900004")
                || val.equalsIgnoreCase("900005") || val.equalsIgnoreCase("900006")) {
            ;
        } else if (val.equalsIgnoreCase("111111")) {
            ret = 1;
        } else if (val.equalsIgnoreCase("900007")) {
            ret = 2;
            SharedPreferences.Editor e = mysp.edit();
            e.remove("newpackageversion");
            e.commit();
        } else {
            ret = 2;
        }
        return ret;
    }
    
    /**
     * With ver 2, the user is asked if hasnewpackage is set; otherwise "no new version" is shown,
     * but only when needTip is true. With ver 1 the download starts without asking, and ver 0 does
     * nothing.
     */
    public void checkDownLoad(boolean needTip) {
        SharedPreferences sp = mContext.getSharedPreferences(Constant.Global.MYLOCATION, 0);
        boolean newpackage = sp.getBoolean("hasnewpackage", false);
        int ver = checkVersionData(mContext);
        if (newpackage && ver == 2) {
            showNewDialog();
        } else if (needTip && ver == 2) {
            MyAlertDialog.Builder b = new MyAlertDialog.Builder(mContext);
            b.setTitle("提示").setMessage("未检测到新版本")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                        }
                    }).create().show();
        } else if (ver == 1) {
            downloadNewVersion();
        }
    }
    
    /**
     * On confirm, if LOCK is held the user is told the download has already started; otherwise
     * downloadNewVersion runs. Cancel calls releaseLock.
     */
    public void showNewDialog() {
        MyAlertDialog.Builder b = new MyAlertDialog.Builder(mContext);
        b.setTitle("提示")
                .setMessage("有新版本更新，是否下载？")
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int whichButton) {
                                if (LOCK) {
                                    MyAlertDialog.Builder b = new MyAlertDialog.Builder(
                                            mContext);
                                    b.setTitle("提示")
                                            .setMessage(
                                                    "已开始下载，请等待...")
                                            .setPositiveButton("确定",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int whichButton) {
                                                        }
                                                    }).create()
                                            .show();
                                } else {
                                    downloadNewVersion();
                                }
                            }
                        })
                .setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                releaseLock();
                            }
                        }).create().show();
    }
}
