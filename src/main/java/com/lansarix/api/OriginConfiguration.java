/*
 * Holds the overlay's settings as a mutable bean: three URLs, the application id and three boolean
 * switches. Values are set through setters, read through getters, and copied whole by the copy
 * constructor. The boolean switches have getters only in this class and start out false.
 */
package com.lansarix.api;

/**
 * Where the overlay loads from and talks to, and how it behaves.
 */
public class OriginConfiguration {
    private String bootstrapUrl;
    private String applicationLoaderUrl;
    private String serverEndpointUrl;
    private String applicationId;
    private boolean forceFacebookLegacyLogin;
    private boolean frictionlessFacebookDialogs;
    private boolean creationOfDiscoveryStripImageOnTransitionDesired;

    public OriginConfiguration() {
    }

    /**
     * Copies every field one by one, so a new field must be added here as well or copies lose it.
     * The strings are immutable, so the copy and the original share no state that can change. A
     * null other throws NullPointerException.
     */
    public OriginConfiguration(OriginConfiguration other) {
        this.bootstrapUrl = other.bootstrapUrl;
        this.applicationLoaderUrl = other.applicationLoaderUrl;
        this.serverEndpointUrl = other.serverEndpointUrl;
        this.applicationId = other.applicationId;
        this.forceFacebookLegacyLogin = other.forceFacebookLegacyLogin;
        this.frictionlessFacebookDialogs = other.frictionlessFacebookDialogs;
        this.creationOfDiscoveryStripImageOnTransitionDesired = other.creationOfDiscoveryStripImageOnTransitionDesired;
    }

    /** The page the web view loads first; it loads the overlay application. */
    public String getBootstrapUrl() {
        return bootstrapUrl;
    }

    public void setBootstrapUrl(String bootstrapUrl) {
        this.bootstrapUrl = bootstrapUrl;
    }

    /** Where the overlay application is loaded from. */
    public String getApplicationLoaderUrl() {
        return applicationLoaderUrl;
    }

    public void setApplicationLoaderUrl(String applicationLoaderUrl) {
        this.applicationLoaderUrl = applicationLoaderUrl;
    }

    /** The server the overlay application talks to. */
    public String getServerEndpointUrl() {
        return serverEndpointUrl;
    }

    public void setServerEndpointUrl(String serverEndpointUrl) {
        this.serverEndpointUrl = serverEndpointUrl;
    }

    /** The game's id (its sell id). */
    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * Callers must use these getter names as they stand: this one begins with get, and
     * useFrictionlessFacebookDialogs reads frictionlessFacebookDialogs.
     */
    public boolean getForceFacebookLegacyLogin() {
        return forceFacebookLegacyLogin;
    }

    public boolean useFrictionlessFacebookDialogs() {
        return frictionlessFacebookDialogs;
    }

    /** Whether leaving the discovery strip leaves a dimmed picture of it behind. */
    public boolean isCreationOfDiscoveryStripImageOnTransitionDesired() {
        return creationOfDiscoveryStripImageOnTransitionDesired;
    }
}
