package com.ea.nimble.pushnotificationgoogle;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * Receives the GCM client's intents and passes them to GCMIntentService.
 */
public class GCMReceiver extends GCMBroadcastReceiver
{
	@Override
	protected String getGCMIntentServiceClassName(Context context)
	{
		return GCMIntentService.class.getName();
	}
}
