/*
 * The read-only contract that Network.execute needs: a URL, a method, optional headers and an
 * optional body.
 */
package com.ea.nimble;

import java.net.URL;
import java.util.Map;

/**
 * An HTTP request that Network sends.
 */
public interface IHttpRequest
{
    /**
     * Network sends name() as the HTTP verb, so each constant must match its verb exactly.
     */
    enum Method
    {
        GET,
        POST
    }

    URL getUrl();

    Method getMethod();

    Map<String, String> getHeaders();

    /** The body, or null for none. */
    byte[] getData();
}
