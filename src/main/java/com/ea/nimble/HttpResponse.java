/*
 * Filled in by Network.execute through the package-private fields, while callers only read it.
 */
package com.ea.nimble;

/**
 * What an HTTP request got: the status code (0 when no answer came), the body, and the error that
 * kept it from being answered, if any.
 */
public class HttpResponse
{
    /**
     * Can be non-zero alongside an error when reading the body failed after the status arrived.
     */
    int m_statusCode;
    byte[] m_data;
    Exception m_error;

    public int getStatusCode()
    {
        return m_statusCode;
    }

    public byte[] getData()
    {
        return m_data;
    }

    public Exception getError()
    {
        return m_error;
    }
}
