/*
 * Static entry points the activity calls on each lifecycle event. They turn some events into
 * Base's component lifecycle and pass the rest to registered listeners. Dispatch finds the
 * listeners through Base, so before startup or after shutdown the events reach no one. The current
 * activity is set on create and resume and cleared on destroy, and these calls are ordered against
 * ApplicationEnvironment's context lookups.
 */
package com.ea.nimble;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity tells Nimble of each lifecycle event here. The first create starts the components,
 * stop suspends them, restart resumes them and destroy cleans them up. The events that the
 * ActivityEventCallbacks name also go to the callbacks registered with
 * registerActivityEventCallbacks.
 */
public class ApplicationLifecycle extends Component
{
    public static final String COMPONENT_ID = "com.ea.nimble.applicationLifecycle";

    /**
     * The listener contract for the events dispatched below. Every method must be implemented, and
     * each one receives the activity the event came from.
     */
    public interface ActivityEventCallbacks
    {
        void onActivityCreated(Bundle savedInstanceState, Activity activity);
        void onActivityStarted(Activity activity);
        void onActivityResumed(Activity activity);
        void onActivityPaused(Activity activity);
        void onActivitySaveInstanceState(Bundle outState, Activity activity);
        void onActivityRestoreInstanceState(Bundle savedInstanceState, Activity activity);
        void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity);
        void onActivityWindowFocusChanged(boolean hasFocus, Activity activity);
    }

    /**
     * Keeps registration order and allows duplicates, so registering the same object twice makes
     * it hear every event twice.
     */
    private final List<ActivityEventCallbacks> m_callbacks = new ArrayList<ActivityEventCallbacks>();

    private static void initialize()
    {
        Base.registerComponent(new ApplicationLifecycle(), COMPONENT_ID);
    }

    public static ApplicationLifecycle getComponent()
    {
        return (ApplicationLifecycle) Base.getComponent(COMPONENT_ID);
    }

    private ApplicationLifecycle()
    {
    }

    public void registerActivityEventCallbacks(ActivityEventCallbacks callbacks)
    {
        m_callbacks.add(callbacks);
    }

    public void unregisterActivityEventCallbacks(ActivityEventCallbacks callbacks)
    {
        // Removes only the first matching entry, so a listener registered twice needs two calls.
        m_callbacks.remove(callbacks);
    }

    /**
     * The registered callbacks, or none before Nimble has started.
     */
    private static List<ActivityEventCallbacks> callbacks()
    {
        ApplicationLifecycle lifecycle = getComponent();
        if (lifecycle == null)
        {
            return new ArrayList<ActivityEventCallbacks>();
        }
        // Returns a copy, so a listener can register or unregister during dispatch without a
        // ConcurrentModificationException. Such changes apply from the next event.
        return new ArrayList<ActivityEventCallbacks>(lifecycle.m_callbacks);
    }

    public static void onActivityCreate(Bundle savedInstanceState, Activity activity)
    {
        // Set before startup because component setup, such as ApplicationEnvironment's receiver
        // registration, gets its context through the current activity.
        ApplicationEnvironment.setCurrentActivity(activity);
        // Only a create that arrives while Base is stopped starts it. Since destroy stops Base,
        // the create that follows a destroy starts every component again.
        if (!Base.isStarted())
        {
            Base.startup(activity);
        }
        for (ActivityEventCallbacks callbacks : callbacks())
        {
            callbacks.onActivityCreated(savedInstanceState, activity);
        }
    }

    public static void onActivityStart(Activity activity)
    {
        for (ActivityEventCallbacks callbacks : callbacks())
        {
            callbacks.onActivityStarted(activity);
        }
    }

    public static void onActivityRestart(Activity activity)
    {
        // Restart only follows a stop, so this resume pairs with the suspend in onActivityStop.
        Base.resume();
    }

    public static void onActivityResume(Activity activity)
    {
        // Set again so that getCurrentActivity follows whichever activity has come to the front.
        ApplicationEnvironment.setCurrentActivity(activity);
        for (ActivityEventCallbacks callbacks : callbacks())
        {
            callbacks.onActivityResumed(activity);
        }
    }

    public static void onActivityPause(Activity activity)
    {
        for (ActivityEventCallbacks callbacks : callbacks())
        {
            callbacks.onActivityPaused(activity);
        }
    }

    public static void onActivityStop(Activity activity)
    {
        Base.suspend();
    }

    public static void onActivityDestroy(Activity activity)
    {
        // Shutdown comes first because component cleanup, such as unregistering receivers, still
        // needs the current activity's context. Clearing the activity before it would make that
        // lookup throw.
        Base.shutdown();
        ApplicationEnvironment.setCurrentActivity(null);
    }

    public static void onActivitySaveInstanceState(Bundle outState, Activity activity)
    {
        for (ActivityEventCallbacks callbacks : callbacks())
        {
            callbacks.onActivitySaveInstanceState(outState, activity);
        }
    }

    public static void onActivityRestoreInstanceState(Bundle savedInstanceState, Activity activity)
    {
        for (ActivityEventCallbacks callbacks : callbacks())
        {
            callbacks.onActivityRestoreInstanceState(savedInstanceState, activity);
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity)
    {
        for (ActivityEventCallbacks callbacks : callbacks())
        {
            callbacks.onActivityResult(requestCode, resultCode, data, activity);
        }
    }

    public static void onActivityWindowFocusChanged(boolean hasFocus, Activity activity)
    {
        for (ActivityEventCallbacks callbacks : callbacks())
        {
            callbacks.onActivityWindowFocusChanged(hasFocus, activity);
        }
    }

    /**
     * Does nothing, so no listener hears this event.
     */
    public static void onActivityRetainNonConfigurationInstance()
    {
    }
}
