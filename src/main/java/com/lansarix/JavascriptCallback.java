package com.lansarix;

import com.lansarix.json.CallResponse;

/**
 * Receives the result of a call the page made, to hand it back to the page.
 */
public interface JavascriptCallback {
    void callback(CallResponse response);
}
