/*
 * Holds a user's identity on a network: network name, network and persona IDs, names, preferred
 * avatar size, avatar URLs keyed by size, and a map of extra network-specific values. It has no
 * setters, so fields are set only by the constructors and then read through the interface getters.
 * The copy constructor gives the copy its own maps, while the full constructor keeps the maps it
 * is given.
 */
package com.lansarix.json;

import java.util.HashMap;
import java.util.Map;

/**
 * The network identity of the user.
 *
 */
public class NetworkIdentity implements com.ea.nimble.origin.NetworkIdentity {
    private String network;
    private String networkId;
    private String personaId;
    private String displayName;
    private String firstName;
    private String lastName;
    private String preferredAvatarSize;
    private Map<String, String> avatarURLs;
    private Map<String, Object> networkSpecific;

    /**
     * Leaves every field null.
     */
    NetworkIdentity() {
        super();
    }

    /**
     * Sets only the network and both IDs; names, avatar data and extras are null.
     */
    protected NetworkIdentity(String network, String networkId, String personaId) {
        this(network, networkId, personaId, null, null, null, null, null, null);
    }

    /**
     * A null id leaves every field null. Maps are copied into new HashMaps, so adding or removing
     * entries on one side does not affect the other, but the values themselves are shared.
     */
    protected NetworkIdentity(NetworkIdentity id) {
        super();
        if (id != null) {
            this.network = id.network;
            this.networkId = id.networkId;
            this.personaId = id.personaId;
            this.displayName = id.displayName;
            this.firstName = id.firstName;
            this.lastName = id.lastName;
            this.preferredAvatarSize = id.preferredAvatarSize;
            this.avatarURLs = (id.avatarURLs == null ? null : new HashMap<String, String>(id.avatarURLs));
            this.networkSpecific = (id.networkSpecific == null ? null : new HashMap<String, Object>(id.networkSpecific));
        }
    }

    public NetworkIdentity(String network,
                           String networkId,
                           String personaId,
                           String displayName,
                           String firstName,
                           String lastName,
                           String preferredAvatarSize,
                           Map<String, String> avatarURLs,
                           Map<String, Object> networkSpecific) {
        super();
        this.network = network;
        this.networkId = networkId;
        this.personaId = personaId;
        this.displayName = displayName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.preferredAvatarSize = preferredAvatarSize;
        // The caller's maps are kept by reference, so later changes the caller makes to them show
        // through this object.
        this.avatarURLs = avatarURLs;
        this.networkSpecific = networkSpecific;
    }

    @Override
    public String getNetwork() {
        return network;
    }

    @Override
    public String getNetworkId() {
        return networkId;
    }

    @Override
    public String getPersonaId() {
        return personaId;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    @Override
    public String getPreferredAvatarSize() {
        return preferredAvatarSize;
    }

    @Override
    public Map<String, String> getAvatarURLs() {
        // Returns the internal map, so a caller that changes it also changes this identity and
        // anything built from it.
        return avatarURLs;
    }

    @Override
    public Map<String, Object> getNetworkSpecific() {
        return networkSpecific;
    }

    @Override
    public String toString() {
        return "NetworkIdentity [network=" + network + ", networkId=" + networkId + ", personaId=" + personaId + ", displayName=" + displayName + ", firstName=" + firstName + ", lastName=" + lastName + ", preferredAvatarSize=" + preferredAvatarSize + ", avatarURLs=" + avatarURLs + ", networkSpecific=" + networkSpecific + "]";
    }
}
