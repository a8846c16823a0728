/*
 * A checked exception that carries an int code alongside its message and cause. The Code enum
 * supplies the shared numeric codes, and getCode returns the number rather than the enum.
 */
package com.ea.nimble;

/**
 * An error a Nimble call reports: a code, a message and the cause, if any. It is serializable, so a
 * stored transaction keeps its error. Subclasses with codes of their own pass them as ints.
 */
public class Error extends Exception
{
    private static final long serialVersionUID = 1L;

    public enum Code
    {
        UNKNOWN(0),
        MISSING_CALLBACK(1),
        INVALID_ARGUMENT(2),
        /**
         * The store codes start at 100, apart from the general codes 0 to 2.
         */
        MTX_ITEM_UNAVAILABLE(100),
        MTX_ITEM_ALREADY_PURCHASED(101),
        MTX_PURCHASE_VERIFICATION_FAILED(102);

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

    private final int m_code;

    public Error(Code code, String message)
    {
        // For example, Code.MTX_ITEM_ALREADY_PURCHASED becomes code 101 with no cause.
        this(code.intValue(), message, null);
    }

    public Error(Code code, String message, Throwable cause)
    {
        this(code.intValue(), message, cause);
    }

    protected Error(int code, String message, Throwable cause)
    {
        super(message, cause);
        m_code = code;
    }

    public int getCode()
    {
        return m_code;
    }
}
