package com.lansarix.json;

import com.lansarix.AuthorisedProvider;

/**
 * An enabled authentication type with its cached login, or none when it is not logged in.
 */
public class SimpleTypedAuthorisedProvider implements AuthorisedProvider {
    private final String type;
    private final AuthenticateData authenticateData;

    public SimpleTypedAuthorisedProvider(String type, AuthenticateData authenticateData) {
        this.type = type;
        this.authenticateData = authenticateData;
    }
}
