package com.lansarix.json;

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
}
