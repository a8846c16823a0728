package com.ea.nimble.pushnotificationgoogle;

import android.content.Context;
import android.content.Intent;

import com.ea.nimble.Log;
import com.google.android.gcm.GCMBaseIntentService;

/**
 * The intent service the GCM client hands its registration ids and messages to.
 */
public class GCMIntentService extends GCMBaseIntentService
{
	public GCMIntentService()
	{
		super(PushNotification.SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId)
	{
		PushNotification.register(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId)
	{
		PushNotification.unregister(context, registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent)
	{
		context.sendBroadcast(new Intent(PushNotification.DISPLAY_MESSAGE_ACTION).putExtras(intent));
	}

	@Override
	protected void onError(Context context, String errorId)
	{
		Log.Helper.LOGE(PushNotification.TAG + "GCM error %s", errorId);
	}
}
