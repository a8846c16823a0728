package com.ea.nimble.origin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ea.nimble.ApplicationLifecycle;
import com.ea.nimble.Utility;
import com.lansarix.api.ActivityCallbacks;
import com.lansarix.api.ViewMode;
import com.lansarix.api.notification.OriginEventListener;
import com.lansarix.api.notification.OriginInitialisationListener;
import com.lansarix.api.telemetry.TelemetryEvent;
import com.lansarix.api.telemetry.TelemetryListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Joins the overlay to Nimble: its telemetry goes to Origin.sendTelemetry, its notifications
 * become Nimble broadcasts under Origin's NOTIFICATION_* names (with the notification's data as
 * extras), and the activity's events go to the overlay's callbacks. Stop and restart are left
 * out, as Origin's suspend and resume hand those on, and so is destroy, which Origin's cleanup
 * hands on.
 */
class OriginSwitchboard implements TelemetryListener, OriginInitialisationListener, OriginEventListener,
        ApplicationLifecycle.ActivityEventCallbacks
{
    private final Origin m_component;
    private final ActivityCallbacks m_callbacks;

    OriginSwitchboard(Origin component, ActivityCallbacks callbacks)
    {
        m_component = component;
        m_callbacks = callbacks;
    }

    @Override public void sendTelemetry(List<TelemetryEvent> events)
    {
        m_component.sendTelemetry(events);
    }

    @Override public boolean originInitialisationSuccessful()
    {
        Utility.sendBroadcast(Origin.NOTIFICATION_INITIALIZE, result("1"));
        return false;
    }

    @Override public boolean originInitialisationFailure()
    {
        Utility.sendBroadcast(Origin.NOTIFICATION_INITIALIZE, result("0"));
        return false;
    }

    @Override public boolean originEvent(String type, Object data)
    {
        Map<String, String> extras = new HashMap<String, String>();
        if (data instanceof Map)
        {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet())
            {
                extras.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }

        if ("VIEW_CHANGE_STARTING".equals(type))
        {
            extras.putAll(result("1"));
            extras.put(Origin.USER_INFO_MODE, String.valueOf(Origin.viewModeToMode(ViewMode.lookup(extras.get("target_mode")))));
            Utility.sendBroadcast(Origin.NOTIFICATION_MODE_CHANGE, extras);
        }
        else if ("LOGIN_STATUS_CHANGED".equals(type) || "LOGIN_STATE_CHANGED".equals(type))
        {
            Utility.sendBroadcast(Origin.NOTIFICATION_LOGIN_STATE_UPDATE, extras);
        }
        else if ("FRIEND_LIST_UPDATE".equals(type))
        {
            Utility.sendBroadcast(Origin.NOTIFICATION_FRIEND_LIST_UPDATE, extras);
        }
        else if ("BADGE_COUNT_UPDATED".equals(type))
        {
            Utility.sendBroadcast(Origin.NOTIFICATION_LOGO_BADGE_COUNT_UPDATE, extras);
        }
        return false;
    }

    private static Map<String, String> result(String result)
    {
        Map<String, String> extras = new HashMap<String, String>();
        extras.put(Origin.USER_INFO_RESULT, result);
        return extras;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState, Activity activity)
    {
        m_callbacks.onCreate(savedInstanceState);
    }

    @Override public void onActivityStarted(Activity activity)
    {
        m_callbacks.onStart();
    }

    @Override public void onActivityResumed(Activity activity)
    {
        m_callbacks.onResume();
    }

    @Override public void onActivityPaused(Activity activity)
    {
        m_callbacks.onPause();
    }

    @Override public void onActivitySaveInstanceState(Bundle outState, Activity activity)
    {
        m_callbacks.onSaveInstanceState(outState);
    }

    @Override public void onActivityRestoreInstanceState(Bundle savedInstanceState, Activity activity)
    {
        m_callbacks.onRestoreInstanceState(savedInstanceState);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity)
    {
        m_callbacks.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onActivityWindowFocusChanged(boolean hasFocus, Activity activity)
    {
        m_callbacks.onWindowFocusChanged(hasFocus);
    }
}
