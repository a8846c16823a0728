/*
 * Links a SynergyRequest to its SynergyResponse. SynergyNetwork fills m_response before calling
 * back, so getResponse is never null inside a callback.
 */
package com.ea.nimble;

/**
 * A Synergy request and, once it is answered, its response.
 */
public class SynergyNetworkConnectionHandle
{
    private final SynergyRequest m_request;
    SynergyResponse m_response;

    SynergyNetworkConnectionHandle(SynergyRequest request)
    {
        m_request = request;
    }

    public SynergyRequest getRequest()
    {
        return m_request;
    }

    public SynergyResponse getResponse()
    {
        return m_response;
    }
}
