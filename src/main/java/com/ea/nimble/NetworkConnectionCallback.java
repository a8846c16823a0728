/*
 * Lets Network hand a finished request's handle back to the code that sent it.
 */
package com.ea.nimble;

/**
 * Called on the main looper when a request that Network sent is answered or has failed.
 */
public interface NetworkConnectionCallback
{
    void callback(NetworkConnectionHandle handle);
}
