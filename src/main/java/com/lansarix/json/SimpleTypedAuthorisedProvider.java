/*
 * Records an authentication type and only whether login data was present; the data itself is not
 * kept.
 */
package com.lansarix.json;

import com.lansarix.AuthorisedProvider;

/**
 * An enabled authentication type and whether it has a cached login.
 */
public class SimpleTypedAuthorisedProvider implements AuthorisedProvider {
    private final String type;
    private final boolean loggedIn;

    public SimpleTypedAuthorisedProvider(String type, AuthenticateData authenticateData) {
        this.type = type;
        // For example, a null argument gives loggedIn false.
        this.loggedIn = authenticateData != null;
    }
}
