/*
 * Adds store-specific codes to the shared error type. Pass Code.intValue() to the constructor,
 * which sets no cause.
 */
package com.ea.nimble.mtx;

/**
 * An error of the store's own, with a code of its own.
 */
public class NimbleMTXError extends com.ea.nimble.Error
{
    private static final long serialVersionUID = 1L;

    public enum Code
    {
        /**
         * These numbers are what intValue() hands to the constructor as the error code.
         */
        TRANSACTION_PENDING(200),
        UNRECOGNIZED_TRANSACTION_ID(201);

        private final int m_value;

        Code(int value)
        {
            m_value = value;
        }

        public int intValue()
        {
            return m_value;
        }
    }

    public NimbleMTXError(int code, String message)
    {
        super(code, message, null);
    }
}
