/*
 * Holds three strings in final fields with getters only, so an instance never changes after
 * construction.
 */
package com.lansarix.json;

/**
 * A Synergy user id with the platform it belongs to and when it was issued.
 */
public class SynergyUid {
    private final String platformOsType;
    private final String synergyId;
    /**
     * Kept as text; no format is checked or parsed here.
     */
    private final String timestamp;

    public SynergyUid(String platformOsType, String synergyId, String timestamp) {
        this.platformOsType = platformOsType;
        this.synergyId = synergyId;
        this.timestamp = timestamp;
    }

    public String getPlatformOsType() {
        return platformOsType;
    }

    public String getSynergyId() {
        return synergyId;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
