/*
 * Holds the parts of a Synergy call in public fields, so a preparing callback can change them.
 * getUrl() builds the final URL from those fields.
 */
package com.ea.nimble;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * A request to a Synergy server: baseUrl + api, with urlParams in the query string and jsonData
 * posted as the body. A preparing callback, when given, fills it in just before it is sent.
 */
public class SynergyRequest
{
    public interface SynergyRequestPreparingCallback
    {
        /** Fills in the request; false means it is not sent. */
        boolean prepareRequest(SynergyRequest request);
    }

    public String baseUrl;
    public String api;
    public IHttpRequest.Method method;
    public Map<String, String> urlParams;
    public Map<String, Object> jsonData;
    /**
     * Read by SynergyNetwork.sendRequest before getUrl() is called; null means the request is sent
     * as built.
     */
    final SynergyRequestPreparingCallback m_preparingCallback;

    public SynergyRequest(String api, IHttpRequest.Method method, SynergyRequestPreparingCallback preparingCallback)
    {
        this.api = api;
        this.method = method;
        m_preparingCallback = preparingCallback;
    }

    URL getUrl() throws MalformedURLException, UnsupportedEncodingException
    {
        // A null baseUrl appends the text "null", which new URL then rejects.
        StringBuilder url = new StringBuilder().append(baseUrl).append(api);
        if (urlParams != null && !urlParams.isEmpty())
        {
            char separator = '?';
            // Example: params {hwId: "a b"} give api?hwId=a+b. Keys and values are URL-encoded, a
            // null value becomes "key=", and the parameters follow the map's iteration order.
            for (Map.Entry<String, String> param : urlParams.entrySet())
            {
                url.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8"));
                url.append('=').append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
                separator = '&';
            }
        }
        return new URL(url.toString());
    }
}
