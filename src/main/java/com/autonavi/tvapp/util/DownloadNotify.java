/*
 * Shows and removes a single status-bar download notification and, when the download is done,
 * hands the file to the package installer. Every method uses notification id 121, so each progress
 * update replaces the previous one and cancelling removes it. finishDownLoadNotification also
 * clears the "hasnewpackage" flag in the preferences file named by Constant.Global.MYLOCATION.
 */
package com.autonavi.tvapp.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;

import com.autonavi.tvapp.MyAlertDialog;
import com.autonavi.tvapp.R;

import java.io.File;

public class DownloadNotify
{
	/**
	 * Serves as both the Context for system services and preferences and the owner of the failure
	 * dialog, which needs an Activity.
	 */
	private Activity mContext;

	public DownloadNotify(Activity mainActivity)
	{
		this.mContext = mainActivity;
	}

	public void cancelNotify()
	{
		NotificationManager notificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(121);
	}

	/**
	 * Removes the progress notification and starts an ACTION_VIEW intent with the APK MIME type
	 * for the file. If no activity can be started, it shows an alert whose buttons only close it.
	 * The "hasnewpackage" flag is set to false in both cases, and commit writes it synchronously.
	 */
	public void finishDownLoadNotification(File file)
	{
		NotificationManager notificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(121);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		try
		{
			mContext.startActivity(intent);
		} catch (Exception e)
		{
		    MyAlertDialog.Builder ab = new MyAlertDialog.Builder(mContext);
            ab.setTitle("提示");
            ab.setMessage("升级失败");
            ab.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });
            ab.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {

                }
            });
            ab.create().show();
		}
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                Constant.Global.MYLOCATION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("hasnewpackage", false);
        editor.commit();
	}

	/**
	 * Posts or replaces notification 121 with a custom progress layout. progress is a percentage
	 * on a bar whose maximum is 100, and 42 shows "42%". The ongoing flag keeps the notification
	 * from being swiped away. Tapping it opens activityClass through a PendingIntent with request
	 * code 0 and no flags.
	 */
	@SuppressWarnings("deprecation")
	public void updateDownLoadNotification(Class<?> activityClass, String title,
			String description, int progress)
	{
		NotificationManager notificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;


        RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.status_bar_ongoing_event_progress_bar);
        contentView.setTextViewText(R.id.progress_title, title);
        contentView.setTextViewText(R.id.description, description);
        contentView.setProgressBar(R.id.progress_bar, 100, progress, false);
        contentView.setTextViewText(R.id.progress_text, progress + "%");
        contentView.setImageViewResource(R.id.appIcon, android.R.drawable.stat_sys_download);

        notification.contentView = contentView;
        Intent intent = new Intent(mContext, activityClass);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
        notification.contentIntent = contentIntent;
        
        notificationManager.notify(121, notification);
	}

}
