/*
 * Holds the ids and server URLs that other components ask for, and keeps them in a DOCUMENT
 * Persistence. setup() must run first: it loads the stored values and creates the hardware id that
 * restore() later sends. restore() chains two GET requests, director then identity, whose
 * callbacks run on the main looper. The new values are stored only when both requests succeed.
 * Every outcome is announced through Utility.sendBroadcast with a "result" extra of "1" or "0".
 */
package com.ea.nimble;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * The Synergy environment: the sell id, the server URLs by key, and this device's ids. At startup
 * the data stored at the last launch is restored, then asked again of the Synergy director: the
 * director gives the sell id and the server URLs, the user server the synergy id and device id
 * for this device's hardware id. The director is found through the configuration; in CUSTOMIZED
 * its URL is the default SharedPreferences' "NimbleCustomizedSynergyServerEndpointUrl", and
 * without one nothing is sent and the startup requests fail.
 */
public class SynergyEnvironment extends Component
{
    public static final String COMPONENT_ID = "com.ea.nimble.synergyEnvironment";
    /**
     * Sent with result "0" on any failure in restore() or its callbacks, and with "1" once the
     * identity answer has been stored.
     */
    public static final String NOTIFICATION_STARTUP_REQUESTS_FINISHED = "nimble.environment.notification.startup_requests_finished";
    public static final String NOTIFICATION_RESTORED_FROM_PERSISTENT = "nimble.environment.notification.restored_from_persistent";
    /**
     * Sent without extras, after the finished notification, and only when some new value differs
     * from the one held before.
     */
    public static final String NOTIFICATION_STARTUP_ENVIRONMENT_DATA_CHANGED = "nimble.environment.notification.startup_environment_data_changed";
    /**
     * Read from the default SharedPreferences, and only in the CUSTOMIZED configuration.
     */
    static final String CUSTOMIZED_SERVER_URL_KEY = "NimbleCustomizedSynergyServerEndpointUrl";

    private Persistence m_persistence;
    /**
     * Generated once as a random UUID and then stored, so it stays the same across launches as
     * long as the DOCUMENT file survives.
     */
    private String m_hardwareId;
    private String m_sellId;
    private String m_synergyId;
    private String m_deviceId;
    /**
     * Maps keys such as "synergy.user" and "synergy.product" to base URLs. It is null until it is
     * restored from disk or fetched.
     */
    private HashMap<String, String> m_serverUrls;

    private static void initialize()
    {
        Base.registerComponent(new SynergyEnvironment(), COMPONENT_ID);
    }

    public static SynergyEnvironment getComponent()
    {
        return (SynergyEnvironment) Base.getComponent(COMPONENT_ID);
    }

    private SynergyEnvironment()
    {
    }

    /**
     * Restores the data kept at the last launch.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void setup()
    {
        m_persistence = PersistenceService.getPersistenceForNimbleComponent(COMPONENT_ID, Persistence.Storage.DOCUMENT);
        m_hardwareId = (String) m_persistence.getValue("hardwareId");
        // Synchronized at once, so the id is on disk even if the startup requests never succeed.
        if (m_hardwareId == null)
        {
            m_hardwareId = UUID.randomUUID().toString();
            m_persistence.setValue("hardwareId", m_hardwareId);
            m_persistence.synchronize();
        }
        m_sellId = (String) m_persistence.getValue("sellId");
        m_synergyId = (String) m_persistence.getValue("synergyId");
        m_deviceId = (String) m_persistence.getValue("deviceId");
        // Values missing from the file stay null, so isDataAvailable() reports false at a first
        // launch.
        m_serverUrls = (HashMap<String, String>) m_persistence.getValue("serverUrls");
        // Tells listeners whether the stored values are usable before any network answer arrives.
        broadcastResult(NOTIFICATION_RESTORED_FROM_PERSISTENT, isDataAvailable());
    }

    /**
     * Sends the startup requests.
     */
    @Override
    public void restore()
    {
        Context context = ApplicationEnvironment.getComponent().getApplicationContext();
        String directorUrl = null;
        if (Base.getConfiguration() == NimbleConfiguration.CUSTOMIZED)
        {
            directorUrl = PreferenceManager.getDefaultSharedPreferences(context).getString(CUSTOMIZED_SERVER_URL_KEY, null);
        }
        // validString treats null and "" alike. An unset or empty preference, or any configuration
        // other than CUSTOMIZED, therefore ends here with result "0".
        if (!Utility.validString(directorUrl))
        {
            Log.Helper.LOGE("SynergyEnvironment: no Synergy server is configured");
            broadcastResult(NOTIFICATION_STARTUP_REQUESTS_FINISHED, false);
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("packageName", context.getPackageName());
        // Sends the hardware id set in setup(), so setup() must have run before restore().
        params.put("hwId", m_hardwareId);
        SynergyNetwork.getComponent().sendGetRequest(directorUrl, "/director/api/environment", params, new SynergyNetworkConnectionCallback()
        {
            @Override
            public void callback(SynergyNetworkConnectionHandle handle)
            {
                Map<String, Object> direction = handle.getResponse().getJsonData();
                // A failed request gives null JSON. An answer without a serverUrls object also
                // counts as a failure, and nothing held changes.
                if (direction == null || !(direction.get("serverUrls") instanceof Map))
                {
                    Log.Helper.LOGE("SynergyEnvironment: director request failed: %s", handle.getResponse().getError());
                    broadcastResult(NOTIFICATION_STARTUP_REQUESTS_FINISHED, false);
                    return;
                }
                final String sellId = (String) direction.get("sellId");
                final HashMap<String, String> serverUrls = new HashMap<String, String>();
                // Keys and values become strings through String.valueOf. A non-string value is
                // stored as its text, and a null value as "null".
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) direction.get("serverUrls")).entrySet())
                {
                    serverUrls.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
                // Nothing is stored yet; the director's values are kept only if the identity
                // request also succeeds.
                requestIdentity(sellId, serverUrls);
            }
        });
    }

    private void requestIdentity(final String sellId, final HashMap<String, String> serverUrls)
    {
        // If the director gave no "synergy.user" URL, the URL built here is invalid. The callback
        // then receives an error and the run ends as a failure below.
        SynergyNetwork.getComponent().sendGetRequest(serverUrls.get("synergy.user"), "/user/api/identity", Collections.singletonMap("hwId", m_hardwareId), new SynergyNetworkConnectionCallback()
        {
            @Override
            public void callback(SynergyNetworkConnectionHandle handle)
            {
                Map<String, Object> identity = handle.getResponse().getJsonData();
                // A missing or empty uid fails the whole startup, while a missing device id is
                // accepted as null.
                if (identity == null || !Utility.validString((String) identity.get("uid")))
                {
                    Log.Helper.LOGE("SynergyEnvironment: identity request failed: %s", handle.getResponse().getError());
                    broadcastResult(NOTIFICATION_STARTUP_REQUESTS_FINISHED, false);
                    return;
                }
                String synergyId = (String) identity.get("uid");
                String deviceId = (String) identity.get("deviceId");
                // Compares against the values held before this run. At a first launch those are
                // null, so changed is true. Example: if only the sell id differs, changed is true
                // and both notifications are sent.
                boolean changed = !(Objects.equals(sellId, m_sellId) && Objects.equals(serverUrls, m_serverUrls)
                        && Objects.equals(synergyId, m_synergyId) && Objects.equals(deviceId, m_deviceId));
                m_sellId = sellId;
                m_serverUrls = serverUrls;
                m_synergyId = synergyId;
                m_deviceId = deviceId;
                m_persistence.setValue("sellId", sellId);
                m_persistence.setValue("serverUrls", serverUrls);
                m_persistence.setValue("synergyId", synergyId);
                m_persistence.setValue("deviceId", deviceId);
                // All four values reach the disk together, before any notification is sent.
                m_persistence.synchronize();
                Log.Helper.LOGI("SynergyEnvironment: sell id %s, synergy id %s", sellId, synergyId);
                broadcastResult(NOTIFICATION_STARTUP_REQUESTS_FINISHED, true);
                if (changed)
                {
                    Utility.sendBroadcast(NOTIFICATION_STARTUP_ENVIRONMENT_DATA_CHANGED, null);
                }
            }
        });
    }

    /**
     * Receivers read the outcome from the intent's "result" extra.
     */
    private static void broadcastResult(String name, boolean success)
    {
        Map<String, String> extras = new HashMap<String, String>();
        extras.put("result", success ? "1" : "0");
        Utility.sendBroadcast(name, extras);
    }

    public boolean isDataAvailable()
    {
        // The device id is not required, because the identity step accepts an answer without one.
        return m_sellId != null && m_synergyId != null && m_serverUrls != null;
    }

    public String getSellId()
    {
        return m_sellId;
    }

    public String getServerUrlWithKey(String key)
    {
        return m_serverUrls == null ? null : m_serverUrls.get(key);
    }

    public String getSynergyId()
    {
        return m_synergyId;
    }

    public String getEADeviceId()
    {
        return m_deviceId;
    }

    public String getEAHardwareId()
    {
        return m_hardwareId;
    }
}
