package com.ea.nimble.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ea.nimble.Base;
import com.ea.nimble.Component;
import com.ea.nimble.Log;
import com.ea.nimble.SynergyEnvironment;
import com.ea.nimble.SynergyNetwork;
import com.ea.nimble.SynergyNetworkConnectionCallback;
import com.ea.nimble.SynergyNetworkConnectionHandle;
import com.ea.nimble.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends logged events to the Synergy tracking server. Events logged before the Synergy
 * environment has its data wait until it has.
 */
public class Tracking extends Component
{
    public static final String COMPONENT_ID = "com.ea.nimble.tracking";

    private final List<Map<String, Object>> m_pendingEvents = new ArrayList<Map<String, Object>>();

    private final BroadcastReceiver m_environmentReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ("1".equals(intent.getStringExtra("result")))
            {
                sendPendingEvents();
            }
        }
    };

    private static void initialize()
    {
        Base.registerComponent(new Tracking(), COMPONENT_ID);
    }

    private Tracking()
    {
    }

    @Override
    public void setup()
    {
        Utility.registerReceiver(SynergyEnvironment.NOTIFICATION_STARTUP_REQUESTS_FINISHED, m_environmentReceiver);
    }

    @Override
    public void cleanup()
    {
        Utility.unregisterReceiver(m_environmentReceiver);
    }

    public void logEvent(String type, Map<String, String> parameters)
    {
        Map<String, Object> event = new HashMap<String, Object>();
        event.put("type", type);
        event.put("parameters", new HashMap<String, String>(parameters));
        event.put("timestamp", System.currentTimeMillis());
        synchronized (m_pendingEvents)
        {
            m_pendingEvents.add(event);
        }
        sendPendingEvents();
    }

    private void sendPendingEvents()
    {
        SynergyEnvironment environment = SynergyEnvironment.getComponent();
        if (!environment.isDataAvailable())
        {
            return;
        }
        List<Map<String, Object>> events;
        synchronized (m_pendingEvents)
        {
            events = new ArrayList<Map<String, Object>>(m_pendingEvents);
            m_pendingEvents.clear();
        }
        for (final Map<String, Object> event : events)
        {
            event.put("uid", environment.getSynergyId());
            event.put("sellId", environment.getSellId());
            event.put("deviceId", environment.getEADeviceId());
            SynergyNetwork.getComponent().sendPostRequest(environment.getServerUrlWithKey("synergy.tracking"), "/tracking/api/event", null, event, new SynergyNetworkConnectionCallback()
            {
                @Override
                public void callback(SynergyNetworkConnectionHandle handle)
                {
                    if (handle.getResponse().getError() != null)
                    {
                        Log.Helper.LOGW("Tracking: event %s not sent: %s", event.get("type"), handle.getResponse().getError());
                    }
                }
            });
        }
    }
}
