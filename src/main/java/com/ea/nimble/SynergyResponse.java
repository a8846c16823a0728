/*
 * Bundles what SynergyNetwork found for one request. On success the error is null; after an error
 * the JSON is null.
 */
package com.ea.nimble;

import java.util.Map;

/**
 * A Synergy server's answer: the HTTP response (status 0 when none came), the JSON object it
 * held, and the error when the request failed or the server refused it.
 */
public class SynergyResponse
{
    private final HttpResponse m_httpResponse;
    private final Map<String, Object> m_jsonData;
    /**
     * An Error built by SynergyNetwork, carrying the underlying cause when there is one.
     */
    private final Exception m_error;

    SynergyResponse(HttpResponse httpResponse, Map<String, Object> jsonData, Exception error)
    {
        m_httpResponse = httpResponse;
        m_jsonData = jsonData;
        m_error = error;
    }

    public HttpResponse getHttpResponse()
    {
        return m_httpResponse;
    }

    public Map<String, Object> getJsonData()
    {
        return m_jsonData;
    }

    public Exception getError()
    {
        return m_error;
    }
}
