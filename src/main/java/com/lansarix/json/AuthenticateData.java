/*
 * Holds the result of authentication: an access token, an expiry value of any type, and the
 * network identity fields inherited from NetworkIdentity. These are exposed through LoginDetails
 * and CallResponse. Constructors build one empty, as a copy, from a User, or from every field, and
 * duplicate() wraps the copy constructor so that null input is allowed. getUser turns the identity
 * back into a User by picking a single avatar URL and reading email, birthday and gender from the
 * network-specific map.
 */
package com.lansarix.json;

import com.ea.nimble.origin.LoginDetails;

import java.util.Map;

/**
 * The authentication data that is returned from
 * the server, holding the access token and the
 * network identity of the user.
 *
 */
public class AuthenticateData extends NetworkIdentity implements CallResponse, LoginDetails {
    /**
     * Stored and returned without conversion; a copy shares the same expiry object.
     */
    private Object expiryDate;
    private String accessToken;

    AuthenticateData() {
        super();
    }

    /**
     * The copy constructor to make a new authed user data from an existing one.
     *
     * @param authData - The user data.
     */
    protected AuthenticateData(AuthenticateData authData) {
        // The superclass copies the identity fields with new maps. A null authData leaves every
        // field null.
        super(authData);
        if (authData != null) {
            this.expiryDate = authData.expiryDate;
            this.accessToken = authData.accessToken;
        }
    }

    public AuthenticateData(final Object expiryDate, final String accessToken, final User user) {
        // A null user gives all-null identity fields, and getUser then returns null for this
        // object.
        super(user == null ? null : user.toNetworkIdentity());
        this.expiryDate = expiryDate;
        this.accessToken = accessToken;
    }

    /**
     * Creates the new authed user.
     *
     * @param accessToken - The Access token for this user.
     * @param expiryDate  - When this access token expires.
     */
    public AuthenticateData(String accessToken, Object expiryDate) {
        // Identity fields stay null here, so getUser on this object returns null.
        super();
        this.accessToken = accessToken;
        this.expiryDate = expiryDate;
    }

    /**
     * Creates the new authed user.
     *
     * @param accessToken     - The Access token for this user.
     * @param expiryDate      - When this access token expires.
     * @param network         - What network this user comes from.
     * @param networkId       - The user's network ID.
     * @param personaId       - The user's persona ID.
     * @param displayName     - The user's display name.
     * @param firstName       - The user's first name if set.
     * @param lastName        - The user's last name if set.
     * @param avatarSetName   - The preferred avatar size.
     * @param avatars         - The avatar URLs for this user, keyed by size.
     * @param specificDetails - Any extra user details such as Email or date of birth.
     */
    public AuthenticateData(String accessToken,
                            Object expiryDate,
                            String network,
                            String networkId,
                            String personaId,
                            String displayName,
                            String firstName,
                            String lastName,
                            String avatarSetName,
                            Map<String, String> avatars,
                            Map<String, Object> specificDetails) {
        super(network, networkId, personaId, displayName, firstName, lastName, avatarSetName, avatars, specificDetails);
        this.accessToken = accessToken;
        this.expiryDate = expiryDate;
    }

    /**
     * This will duplicate (make a copy of) the authed user.
     *
     * @param authData - The authData in question.
     * @return - A copy of the data, or null if authData is null.
     */
    public static AuthenticateData duplicate(AuthenticateData authData) {
        return (authData == null ? null : new AuthenticateData(authData));
    }

    /**
     * When this token expires.
     *
     * @return - The object containing the date when it expires.
     */
    @Override
    public Object getExpiryDate() {
        return expiryDate;
    }

    /**
     * Gets the access token to pass to the server.
     *
     * @return - The access token.
     */
    @Override
    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Gets the user who is authenticated.
     *
     * @return - The User data, or null if neither network nor network ID is set.
     */
    public User getUser() {
        // Only one of network or networkId needs to be set for a User to be built.
        if (getNetwork() == null && getNetworkId() == null) {
            return null;
        }
        String avatar = null;
        String email = null;
        String birthday = null;
        String gender = null;
        if (getAvatarURLs() != null && !getAvatarURLs().isEmpty()) {
            // The preferred size is used as the map key. For example, with {"small": a, "large":
            // b} and preference "large", the avatar is b. A preference missing from the map gives
            // a null avatar.
            String key = getPreferredAvatarSize();
            if (key == null) {
                // With no preference, the first key in the map's iteration order is used, and for
                // a HashMap that order is not defined.
                key = getAvatarURLs().keySet().iterator().next();
            }
            avatar = getAvatarURLs().get(key);
        }
        if (getNetworkSpecific() != null) {
            // The cast throws ClassCastException if the map holds a non-String value under this
            // key, and the same applies to birthday and gender.
            email = (String) getNetworkSpecific().get("email");
            birthday = (String) getNetworkSpecific().get("birthday");
            gender = (String) getNetworkSpecific().get("gender");
        }
        // networkId and personaId are not passed to the User; only the network name and the
        // profile fields carry over.
        return new User(getNetwork(),
                getDisplayName(),
                getFirstName(),
                getLastName(),
                email,
                birthday,
                gender,
                false,
                avatar);
    }

    @Override
    public String toString() {
        return "AuthenticateData [expiryDate=" + expiryDate + ", accessToken=" + accessToken + ", getNetwork()=" + getNetwork() + ", getNetworkId()=" + getNetworkId() + ", getPersonaId()=" + getPersonaId() + ", getDisplayName()=" + getDisplayName() + ", getFirstName()=" + getFirstName() + ", getLastName()=" + getLastName() + ", getPreferredAvatarSize()=" + getPreferredAvatarSize() + ", getAvatarURLs()=" + getAvatarURLs() + ", getNetworkSpecific()=" + getNetworkSpecific() + "]";
    }

}
