package com.ea.nimble;

import android.app.Activity;
import android.content.Context;

import java.util.Locale;

/**
 * The application the components run in: its context, its language and the current activity.
 */
public class ApplicationEnvironment extends Component
{
    public static final String COMPONENT_ID = "com.ea.nimble.applicationEnvironment";

    private static Activity s_currentActivity = null;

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

    public Context getApplicationContext()
    {
        return s_currentActivity.getApplicationContext();
    }

    public String getApplicationLanguageCode()
    {
        return Locale.getDefault().getLanguage();
    }
}
