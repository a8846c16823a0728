/*
 * Lets SynergyNetwork hand back each request's handle with its response already set.
 */
package com.ea.nimble;

/**
 * Called on the main looper when a Synergy request is answered or has failed.
 */
public interface SynergyNetworkConnectionCallback
{
    void callback(SynergyNetworkConnectionHandle handle);
}
