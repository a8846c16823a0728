/*
 * Wraps a call's result together with its status.
 */
package com.lansarix.json;

/**
 * What the page receives from a native call: "error" with the ErrorData, or "ok" with the data
 * (left out when there is none).
 */
public class BaseStatusResponse {
    private final String status;
    private final CallResponse data;

    public BaseStatusResponse(CallResponse data) {
        // A null data gives ok, since instanceof is false for null.
        this.status = data instanceof ErrorData ? "error" : "ok";
        this.data = data;
    }
}
