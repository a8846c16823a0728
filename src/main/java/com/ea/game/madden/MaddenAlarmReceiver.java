/*
 * Restarts the expansion-file download from an alarm. It hands the downloader a PendingIntent that
 * opens the main activity.
 */
package com.ea.game.madden;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * The downloader's alarm: it starts the download service again when a download is still required.
 */
public class MaddenAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			Intent launchIntent = new Intent(context, MaddenMainActivity.class);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and
			// replaces its extras, rather than creating a new one.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, pendingIntent, MaddenDownloaderService.class);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// A missing own package is only logged, and the broadcast ends without starting the
			// service.
			Log.e("MaddenAlarmReceiver", "Cannot find own package! " + e);
		}
	}
}
