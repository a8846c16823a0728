/*
 * Pairs a sent request with its answer; getResponse returns null until code in this package fills
 * the package-private m_response.
 */
package com.ea.nimble;

/**
 * A request that Network sends, and its response once it has come.
 */
public class NetworkConnectionHandle
{
    private final IHttpRequest m_request;
    HttpResponse m_response;

    NetworkConnectionHandle(IHttpRequest request)
    {
        m_request = request;
    }

    public IHttpRequest getRequest()
    {
        return m_request;
    }

    public HttpResponse getResponse()
    {
        return m_response;
    }
}
