// Stands in for the GCM push-service client library's registrar. Registering makes a new
// registration id, keeps it, and hands it to the app through a REGISTRATION broadcast that the
// app's GCMBroadcastReceiver passes on to its intent service.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar
{
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    private static final String KEY_REGISTRATION_ID = "regId";

    private GCMRegistrar()
    {
    }

    public static void checkDevice(Context context)
    {
        // Only the API level is checked here. The real check also throws when the push service's
        // framework package is not installed.
        if (Build.VERSION.SDK_INT < 8)
        {
            throw new UnsupportedOperationException("Device must be at least API Level 8");
        }
    }

    /** Throws when the manifest has no receiver for the app's registration broadcasts. */
    public static void checkManifest(Context context)
    {
        Intent registration = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
        if (context.getPackageManager().queryBroadcastReceivers(registration, 0).isEmpty())
        {
            throw new IllegalStateException("No receiver for " + ACTION_REGISTRATION);
        }
    }

    public static void register(Context context, String... senderIds)
    {
        // The id is made locally and no server is asked. The real registrar asks the push service
        // and takes the id from its reply.
        String registrationId = UUID.randomUUID().toString();
        preferences(context).edit().putString(KEY_REGISTRATION_ID, registrationId).apply();
        context.sendBroadcast(new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName())
                .putExtra(EXTRA_REGISTRATION_ID, registrationId));
    }

    public static String getRegistrationId(Context context)
    {
        return preferences(context).getString(KEY_REGISTRATION_ID, "");
    }

    /** Nothing here reads whether the id is on the app's server, so the stand-in keeps no such flag. */
    public static void setRegisteredOnServer(Context context, boolean flag)
    {
    }

    public static void onDestroy(Context context)
    {
    }

    private static SharedPreferences preferences(Context context)
    {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }
}
