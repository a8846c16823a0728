/*
 * Holds one change to a stored login: a storage mode string and the AuthenticateData it applies
 * to. Each getter below passes straight through to that data, so callers read the login fields
 * from the change without unwrapping it first. The storage mode is stored as given and is not
 * checked against the three listed values.
 */
package com.lansarix.json;

import java.util.Map;

/**
 * One login state change: how to store it ("update", "logout" or "delete") and the login data.
 */
public class LoginStateChangeData {
    private final String storageMode;
    private final AuthenticateData authenticateData;

    public LoginStateChangeData(String storageMode, AuthenticateData authenticateData) {
        this.storageMode = storageMode;
        this.authenticateData = authenticateData;
    }

    public String getStorageMode() {
        return storageMode;
    }

    public AuthenticateData getAuthenticateData() {
        return authenticateData;
    }

    /**
     * When authenticateData is null, every one of these getters returns null instead of throwing,
     * so a change that carries no login data reads as having all fields absent.
     */
    public String getAccessToken() {
        return authenticateData == null ? null : authenticateData.getAccessToken();
    }

    public Object getExpiryDate() {
        return authenticateData == null ? null : authenticateData.getExpiryDate();
    }

    public String getNetwork() {
        return authenticateData == null ? null : authenticateData.getNetwork();
    }

    public String getNetworkId() {
        return authenticateData == null ? null : authenticateData.getNetworkId();
    }

    public String getPersonaId() {
        return authenticateData == null ? null : authenticateData.getPersonaId();
    }

    public String getDisplayName() {
        return authenticateData == null ? null : authenticateData.getDisplayName();
    }

    public String getFirstName() {
        return authenticateData == null ? null : authenticateData.getFirstName();
    }

    public String getLastName() {
        return authenticateData == null ? null : authenticateData.getLastName();
    }

    public String getPreferredAvatarSize() {
        return authenticateData == null ? null : authenticateData.getPreferredAvatarSize();
    }

    public Map<String, String> getAvatarURLs() {
        return authenticateData == null ? null : authenticateData.getAvatarURLs();
    }

    public Map<String, Object> getNetworkSpecific() {
        return authenticateData == null ? null : authenticateData.getNetworkSpecific();
    }
}
