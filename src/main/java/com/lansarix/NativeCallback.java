package com.lansarix;

import com.lansarix.json.CallResponse;

/**
 * Receives the page's answer to a JavaScript call: the value it returned, read as the response
 * class, or what it threw or why its answer could not be read.
 */
public abstract class NativeCallback<T> {
    private final Class<T> responseClass;

    public NativeCallback(Class<T> responseClass) {
        this.responseClass = responseClass;
    }

    public Class<T> getResponseClass() {
        return responseClass;
    }

    public abstract CallResponse processCallback(T response);

    public abstract void processCallbackException(Object exceptionData);
}
