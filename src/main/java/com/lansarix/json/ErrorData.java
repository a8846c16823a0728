/*
 * Holds a failure; BaseStatusResponse gives status error to any response of this type.
 */
package com.lansarix.json;

/**
 * A call that failed: an optional error code and the reason.
 */
public class ErrorData implements CallResponse {
    private final Integer code;
    private final String message;

    public ErrorData(String message) {
        // Leaves the code null.
        this(null, message);
    }

    public ErrorData(Integer code, String message) {
        this.code = code;
        this.message = message;
    }
}
