package com.lansarix;

import android.content.Context;
import android.content.SharedPreferences;

import com.lansarix.json.AuthenticateData;
import com.lansarix.json.ErrorData;
import com.lansarix.json.LoginStateChangeData;
import com.lansarix.json.LoginStateChangeRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached login data by authentication type, kept in the app's storage so that it outlives a
 * launch. A type cached with no data is enabled but not logged in.
 */
public class LoginStateManager {
    private static final String PREFERENCES_NAME = "com.lansarix.loginState";

    private final JsonWrapper jsonWrapper;
    private final SharedPreferences preferences;
    private final Map<String, AuthenticateData> cache = new LinkedHashMap<String, AuthenticateData>();

    public LoginStateManager(OriginLibrary originLibrary) {
        this.jsonWrapper = originLibrary.getJsonWrapper();
        this.preferences = originLibrary.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> stored : preferences.getAll().entrySet()) {
            cache.put(stored.getKey(), jsonWrapper.fromJson((String) stored.getValue(), AuthenticateData.class));
        }
    }

    public synchronized AuthenticateData getCachedData(String type) {
        return cache.get(type);
    }

    public synchronized void setCachedData(String type, AuthenticateData data) {
        cache.put(type, data);
    }

    public synchronized List<String> getCachedTypes() {
        return new ArrayList<String>(cache.keySet());
    }

    /**
     * The types that are logged in, with their login data.
     */
    public synchronized Map<String, AuthenticateData> getCachedLoginDetails() {
        final Map<String, AuthenticateData> details = new LinkedHashMap<String, AuthenticateData>();
        for (Map.Entry<String, AuthenticateData> entry : cache.entrySet()) {
            if (entry.getValue() != null) {
                details.put(entry.getKey(), entry.getValue());
            }
        }
        return details;
    }

    /**
     * Writes the cached state of the type to storage, or removes it there when it is not cached.
     */
    public synchronized void writeToPersistantStorage(String type) {
        if (cache.containsKey(type)) {
            preferences.edit().putString(type, jsonWrapper.toJson(cache.get(type))).apply();
        } else {
            preferences.edit().remove(type).apply();
        }
    }

    /**
     * Applies each change: "update" caches its login data, "logout" keeps the type without login
     * data, "delete" forgets the type. Each applied change is written to storage.
     */
    public synchronized StateChangeFailureRecord storeLoginState(LoginStateChangeRequest request) {
        final StateChangeFailureRecord record = new StateChangeFailureRecord();
        for (Map.Entry<String, LoginStateChangeData> change : request.entrySet()) {
            final String type = change.getKey();
            final String mode = change.getValue() == null ? null : change.getValue().getStorageMode();
            if ("update".equals(mode)) {
                cache.put(type, change.getValue().getAuthenticateData());
            } else if ("logout".equals(mode)) {
                cache.put(type, null);
            } else if ("delete".equals(mode)) {
                cache.remove(type);
            } else {
                record.failures.put(type, "Unknown storage mode: " + mode);
                continue;
            }
            writeToPersistantStorage(type);
            record.changes.put(type, mode);
        }
        return record;
    }

    /**
     * What a storeLoginState applied (type to storage mode) and what it refused (type to reason).
     */
    public static class StateChangeFailureRecord extends ErrorData {
        private final Map<String, String> changes = new LinkedHashMap<String, String>();
        private final Map<String, String> failures = new LinkedHashMap<String, String>();

        StateChangeFailureRecord() {
            super("Some login states could not be stored");
        }

        public Map<String, String> getSuccessfullyChanges() {
            return changes;
        }

        public boolean isSuccessful() {
            return failures.isEmpty();
        }
    }
}
