/*
 * Provides string checking and an in-process broadcast registry keyed by notification name, shared
 * by all components through one static map. Registering, unregistering and sending are
 * synchronized on the class. Delivery happens later, on the main looper.
 */
package com.ea.nimble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers shared by the components, among them the app-local broadcasts: a broadcast reaches the
 * receivers registered for its name, later on the main looper, with the map's entries as the
 * intent's extras.
 */
public class Utility
{
    private static final Map<String, List<BroadcastReceiver>> s_receivers = new HashMap<String, List<BroadcastReceiver>>();

    public static boolean validString(String string)
    {
        // Null and the empty string both count as invalid; a string of spaces passes.
        return string != null && string.length() > 0;
    }

    public static synchronized void registerReceiver(String name, BroadcastReceiver receiver)
    {
        List<BroadcastReceiver> receivers = s_receivers.get(name);
        if (receivers == null)
        {
            receivers = new ArrayList<BroadcastReceiver>();
            s_receivers.put(name, receivers);
        }
        // A receiver added twice under one name is called twice for each broadcast.
        receivers.add(receiver);
    }

    public static synchronized void unregisterReceiver(BroadcastReceiver receiver)
    {
        for (List<BroadcastReceiver> receivers : s_receivers.values())
        {
            // Removes one occurrence from every name's list; lists left empty stay in the map.
            receivers.remove(receiver);
        }
    }

    public static synchronized void sendBroadcast(String name, Map<String, String> map)
    {
        List<BroadcastReceiver> receivers = s_receivers.get(name);
        // With no receivers, nothing is posted and the map is ignored.
        if (receivers == null || receivers.isEmpty())
        {
            return;
        }

        final Intent intent = new Intent(name);
        if (map != null)
        {
            for (Map.Entry<String, String> entry : map.entrySet())
            {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }

        // The copy fixes the targets at send time. Receivers added or removed before the post runs
        // do not change who is called.
        final List<BroadcastReceiver> targets = new ArrayList<BroadcastReceiver>(receivers);
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                ApplicationEnvironment environment = ApplicationEnvironment.getComponent();
                // Receivers get a null context when ApplicationEnvironment is not registered.
                Context context = environment == null ? null : environment.getApplicationContext();
                for (BroadcastReceiver receiver : targets)
                {
                    receiver.onReceive(context, intent);
                }
            }
        });
    }
}
