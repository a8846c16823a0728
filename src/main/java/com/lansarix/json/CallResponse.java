package com.lansarix.json;

/**
 * The data a native call hands back to the page; null stands for "done, nothing to return".
 */
public interface CallResponse {
}
