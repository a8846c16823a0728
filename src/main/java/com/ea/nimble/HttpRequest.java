/*
 * An immutable holder that implements IHttpRequest. It stores the references it is given, so later
 * changes to the caller's header map or data array show through to Network when it sends the
 * request.
 */
package com.ea.nimble;

import java.net.URL;
import java.util.Map;

final class HttpRequest implements IHttpRequest
{
    private final URL m_url;
    private final Method m_method;
    private final Map<String, String> m_headers;
    private final byte[] m_data;

    HttpRequest(URL url, Method method, Map<String, String> headers, byte[] data)
    {
        m_url = url;
        m_method = method;
        m_headers = headers;
        m_data = data;
    }

    public URL getUrl()
    {
        return m_url;
    }

    public Method getMethod()
    {
        return m_method;
    }

    public Map<String, String> getHeaders()
    {
        return m_headers;
    }

    public byte[] getData()
    {
        return m_data;
    }
}
