// Stands in for the GCM client library's intent service: it turns the push service's intents into
// calls of onRegistered, onUnregistered, onMessage and onError.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService
{
    protected GCMBaseIntentService(String... senderIds)
    {
        super("GCMIntentService");
    }

    @Override
    protected final void onHandleIntent(Intent intent)
    {
        Context context = getApplicationContext();
        // Every RECEIVE intent becomes onMessage here. The real service sends a deleted-messages
        // notice to onDeletedMessages instead.
        if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction()))
        {
            onMessage(context, intent);
        }
        else if (intent.hasExtra(GCMRegistrar.EXTRA_UNREGISTERED))
        {
            onUnregistered(context, intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED));
        }
        else if (intent.hasExtra(GCMRegistrar.EXTRA_REGISTRATION_ID))
        {
            onRegistered(context, intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID));
        }
        else
        {
            onError(context, intent.getStringExtra("error"));
        }
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);
}
