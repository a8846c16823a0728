/*
 * A component that keeps the app's current activity in a static field, which ApplicationLifecycle
 * sets, and takes the application context from it. Every context lookup therefore needs a live
 * current activity. Setup registers a locale receiver on that context and cleanup unregisters it,
 * so the two calls must come as a pair.
 */
package com.ea.nimble;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Locale;

/**
 * The application the components run in: its context, its language and the current activity. When
 * the system's locale changes it sends the "nimble.notification.LanguageChanged" broadcast.
 */
public class ApplicationEnvironment extends Component
{
    public static final String COMPONENT_ID = "com.ea.nimble.applicationEnvironment";

    public static final String NOTIFICATION_LANGUAGE_CHANGED = "nimble.notification.LanguageChanged";

    private static Activity s_currentActivity = null;

    /**
     * Sends the notification with no extras on every locale change. Listeners read the new
     * language through getApplicationLanguageCode.
     */
    private final BroadcastReceiver m_localeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Utility.sendBroadcast(NOTIFICATION_LANGUAGE_CHANGED, null);
        }
    };

    private static void initialize()
    {
        Base.registerComponent(new ApplicationEnvironment(), COMPONENT_ID);
    }

    public static ApplicationEnvironment getComponent()
    {
        return (ApplicationEnvironment) Base.getComponent(COMPONENT_ID);
    }

    public static Activity getCurrentActivity()
    {
        return s_currentActivity;
    }

    static void setCurrentActivity(Activity activity)
    {
        s_currentActivity = activity;
    }

    private ApplicationEnvironment()
    {
    }

    @Override
    public void setup()
    {
        getApplicationContext().registerReceiver(m_localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    @Override
    public void cleanup()
    {
        getApplicationContext().unregisterReceiver(m_localeReceiver);
    }

    public Context getApplicationContext()
    {
        // Throws a NullPointerException when no activity is current, for example after
        // onActivityDestroy has cleared it.
        return s_currentActivity.getApplicationContext();
    }

    public String getApplicationLanguageCode()
    {
        // The language part of the default locale, for example "en" for en_US.
        return Locale.getDefault().getLanguage();
    }
}
