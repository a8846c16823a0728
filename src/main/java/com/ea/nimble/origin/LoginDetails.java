package com.ea.nimble.origin;

/**
 * A current authentication: the identity with its access token and when that expires.
 */
public interface LoginDetails extends NetworkIdentity
{
    /**
     * When the access token expires.
     */
    public Object getExpiryDate();

    /**
     * The access token to pass to the service.
     */
    public String getAccessToken();
}
