package com.ea.nimble.origin;

import java.util.Map;

/**
 * An identity on a networked service.
 */
public interface NetworkIdentity
{
    /**
     * The network this identity lives on.
     */
    public String getNetwork();

    /**
     * Id assigned to this identity on the network.
     */
    public String getNetworkId();

    /**
     * The display name of the user. Use this for showing names in the UI.
     */
    public String getDisplayName();

    /**
     * The name of the user's first name (if any).
     */
    public String getFirstName();

    /**
     * The name of the user's last name (if any).
     */
    public String getLastName();

    /**
     * Id assigned to this identity in Origin. Available if and only if the identity is linked.
     */
    public String getPersonaId();

    /**
     * Network-specific information. Available if and only if the identity is linked.
     */
    public Map<String, Object> getNetworkSpecific();

    /**
     * Retrieve the ratio neutral image URLs of this identity.
     */
    public Map<String, String> getAvatarURLs();

    /**
     * Retrieve the preferred avatar size for this identity.  If the user
     * hasn't linked their Origin account yet, then they don't have a
     * preferred avatar size.
     * @return The preferred size of avatar.  nil if it isn't available.
     */
    public String getPreferredAvatarSize();
}
