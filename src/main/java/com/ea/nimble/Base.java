/*
 * A static registry and lifecycle driver for components. startup reads the configuration string
 * and the class list from resources. It calls each class's initialize by reflection so the class
 * registers itself, then runs setup on all components and then restore on all. suspend, resume and
 * shutdown later walk the same registry. The LinkedHashMap keeps registration order, and that
 * order sets the order of every lifecycle pass.
 */
package com.ea.nimble;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.lanrania.sdk.android.R;

import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps the Nimble components by id and runs their lifecycle. The components are started in the
 * order res/xml/components.xml lists them and cleaned up in the reverse order.
 */
public class Base
{
    /**
     * Registering an id again replaces its component but keeps the position the id first took in
     * the order.
     */
    private static final Map<String, Component> s_components = new LinkedHashMap<String, Component>();
    private static NimbleConfiguration s_configuration = NimbleConfiguration.LIVE;
    private static boolean s_started = false;

    public static void registerComponent(Component component, String componentId)
    {
        Log.Helper.LOGD("Base: registering component %s", componentId);
        s_components.put(componentId, component);
    }

    public static Component getComponent(String componentId)
    {
        return s_components.get(componentId);
    }

    /**
     * The components whose id starts with the given one, e.g. "com.ea.nimble.mtx" finds
     * "com.ea.nimble.mtx.amazon".
     */
    public static Component[] getComponentList(String componentIdPrefix)
    {
        List<Component> found = new ArrayList<Component>();
        for (Map.Entry<String, Component> entry : s_components.entrySet())
        {
            // An empty prefix matches every id, and the results keep registration order.
            if (entry.getKey().startsWith(componentIdPrefix))
            {
                found.add(entry.getValue());
            }
        }
        return found.toArray(new Component[found.size()]);
    }

    public static NimbleConfiguration getConfiguration()
    {
        return s_configuration;
    }

    static boolean isStarted()
    {
        return s_started;
    }

    /**
     * Initializes every listed component, then sets each up and restores it.
     */
    static void startup(Context context)
    {
        String configuration = context.getString(R.string.nimble_configuration);
        try
        {
            // The value is trimmed and upper-cased in the US locale, so " live " becomes LIVE. The
            // fixed locale keeps the case mapping independent of the device language.
            s_configuration = NimbleConfiguration.valueOf(configuration.trim().toUpperCase(Locale.US));
        }
        catch (IllegalArgumentException e)
        {
            Log.Helper.LOGE("Base: unknown configuration %s, using LIVE", configuration);
            s_configuration = NimbleConfiguration.LIVE;
        }

        for (String className : readComponentList(context))
        {
            try
            {
                // Each class must declare a static no-argument initialize, which may be private. A
                // missing method, a missing class or an initialize that throws is logged and
                // skipped, and the remaining classes still load.
                Method initialize = Class.forName(className).getDeclaredMethod("initialize");
                initialize.setAccessible(true);
                initialize.invoke(null);
            }
            catch (Exception e)
            {
                Log.Helper.LOGE("Base: cannot initialize component %s: %s", className, e);
            }
        }
        // Set before setup and restore run, so isStarted already reports true inside them.
        s_started = true;

        // Every setup finishes before any restore, so a component's restore can rely on all other
        // components being set up.
        for (Component component : components())
        {
            component.setup();
        }
        for (Component component : components())
        {
            component.restore();
        }
    }

    static void suspend()
    {
        for (Component component : components())
        {
            component.suspend();
        }
    }

    static void resume()
    {
        for (Component component : components())
        {
            component.resume();
        }
    }

    /**
     * Cleans up and tears down every component, last started first, and forgets them.
     */
    static void shutdown()
    {
        List<Component> reversed = components();
        // The copy is reversed, so components registered as A, B, C clean up as C, B, A while the
        // map keeps its order.
        Collections.reverse(reversed);
        for (Component component : reversed)
        {
            component.cleanup();
        }
        for (Component component : reversed)
        {
            component.teardown();
        }
        // Clearing the map makes getComponent return null afterwards, and a later startup
        // registers fresh instances.
        s_components.clear();
        s_started = false;
    }

    private static List<Component> components()
    {
        return new ArrayList<Component>(s_components.values());
    }

    private static List<String> readComponentList(Context context)
    {
        List<String> classNames = new ArrayList<String>();
        XmlResourceParser parser = context.getResources().getXml(R.xml.components);
        try
        {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
            {
                if (event == XmlPullParser.START_TAG && "component".equals(parser.getName()))
                {
                    // A component tag without a class attribute adds null, which fails at
                    // Class.forName and is logged there.
                    classNames.add(parser.getAttributeValue(null, "class"));
                }
            }
        }
        catch (Exception e)
        {
            // On a parse error, the names read so far are still returned and started.
            Log.Helper.LOGE("Base: cannot read the component list: %s", e);
        }
        finally
        {
            parser.close();
        }
        return classNames;
    }
}
