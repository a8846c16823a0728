/*
 * Describes a user from an authentication and converts into a NetworkIdentity. The fields
 * NetworkIdentity takes directly are passed straight across, while email, birthday and gender are
 * packed into a details map.
 */
package com.lansarix.json;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A user as an authentication describes it.
 */
public class User {
    private final String network;
    private final String displayName;
    private final String firstName;
    private final String lastName;
    private final String email;
    private final String birthday;
    private final String gender;
    private final boolean verified;
    private final String avatar;

    public User(String network, String displayName, String firstName, String lastName, String email,
                String birthday, String gender, boolean verified, String avatar) {
        this.network = network;
        this.displayName = displayName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.birthday = birthday;
        this.gender = gender;
        this.verified = verified;
        this.avatar = avatar;
    }

    /**
     * The network identity that this user describes, as AuthenticateData.getUser reads it back.
     */
    NetworkIdentity toNetworkIdentity() {
        // HashMap accepts null values, so a missing email, birthday or gender still appears as a
        // key whose value is null.
        Map<String, Object> details = new HashMap<String, Object>();
        details.put("email", email);
        details.put("birthday", birthday);
        details.put("gender", gender);
        // The nulls fill the identity arguments User has no value for. An avatar becomes an
        // immutable one-entry map under the key avatar; no avatar gives null rather than an empty
        // map.
        return new NetworkIdentity(network, null, null, displayName, firstName, lastName, null,
                avatar == null ? null : Collections.singletonMap("avatar", avatar), details);
    }
}
