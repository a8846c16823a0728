/*
 * Forwards events from several Java-side APIs (network and Synergy connections, Synergy request
 * preparation, Facebook, MTX purchases and broadcast intents) to native code. Each call passes the
 * integer id fixed at construction, so the native side links every event to its own handler by
 * that id and by argument shape. Broadcast extras are copied into a map first, and when the object
 * is reclaimed by the garbage collector the native side is told through the same id.
 */
package com.ea.nimble.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ea.nimble.Facebook;
import com.ea.nimble.FacebookCallback;
import com.ea.nimble.NetworkConnectionCallback;
import com.ea.nimble.NetworkConnectionHandle;
import com.ea.nimble.SynergyNetworkConnectionCallback;
import com.ea.nimble.SynergyNetworkConnectionHandle;
import com.ea.nimble.SynergyRequest;
import com.ea.nimble.mtx.INimbleMTX;
import com.ea.nimble.mtx.NimbleMTXTransaction;

import java.util.HashMap;

public class NativeCallback extends BroadcastReceiver
        implements NetworkConnectionCallback,
        SynergyNetworkConnectionCallback,
        SynergyRequest.SynergyRequestPreparingCallback,
        FacebookCallback,
        INimbleMTX.PurchaseTransactionCallback,
        INimbleMTX.ItemGrantedCallback,
        INimbleMTX.FinalizeTransactionCallback
{
    /**
     * Set once in the constructor and passed unchanged to every native call.
     */
    private int m_id;
    public NativeCallback(int callbackID)
    {
        m_id = callbackID;
    }

    // ----------------------------------------------------------------------
    // Native calls

    private native void nativeCallback(int id, Object object);
    /**
     * Its result is cast to Boolean in prepareRequest, so a non-Boolean result throws
     * ClassCastException and a null one throws NullPointerException on unboxing.
     */
    private native Object nativeObjectCallback(int id, Object object);
    private native void nativeCallback(int id, Object object, Object param);
    private native void nativeCallback(int id, Object object, Object param1, Object param2);
    private native void nativeFinalize(int id);

    // ----------------------------------------------------------------------
    // NetworkConnectionCallback

    @Override
    public void callback(NetworkConnectionHandle operation)
    {
        nativeCallback(m_id, operation);
    }

    // ----------------------------------------------------------------------
    // SynergyNetworkConnectionCallback

    @Override
    public void callback(SynergyNetworkConnectionHandle operation)
    {
        nativeCallback(m_id, operation);
    }

    // ----------------------------------------------------------------------
    // SynergyRequestPreparingCallback

    @Override
    public boolean prepareRequest(SynergyRequest request)
    {
        return (Boolean)nativeObjectCallback(m_id, request);
    }

    // ----------------------------------------------------------------------
    // FacebookCallback

    @Override
    public void callback(Facebook operation, boolean succeeded, Exception error)
    {
        // The native signature takes Object, so succeeded is autoboxed to Boolean.
        nativeCallback(m_id, operation, succeeded, error);
    }

    // ----------------------------------------------------------------------
    // BroadcastReceiver

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // An empty map is still passed when the intent has no extras, so native code never gets
        // null here.
        HashMap<String, Object> extrasMap = new HashMap<String, Object>();
        Bundle extras = intent.getExtras();

        if ( extras != null )
        {
            for (String key: extras.keySet())
            {
                // Bundle.get returns the raw value, so values of any extra type go into the map as
                // they are.
                extrasMap.put(key, extras.get(key));
            }
        }

        nativeCallback(m_id, intent.getAction(), extrasMap);
    }

    /**
     * Runs only when the garbage collector reclaims this object, at no fixed time and on a thread
     * the app does not control.
     */
    @Override
    public void finalize()
    {
        nativeFinalize(m_id);
    }

    // ----------------------------------------------------------------------
    // MTX

    @Override
    public void purchaseComplete(NimbleMTXTransaction transaction)
    {
        // true marks a completed purchase and false in unverifiedReceiptReceived marks an
        // unverified receipt, both sent through the same two-argument native entry.
        nativeCallback(m_id, transaction, true);
    }

    @Override
    public void unverifiedReceiptReceived(NimbleMTXTransaction transaction)
    {
        nativeCallback(m_id, transaction, false);
    }

    @Override
    public void finalizeComplete(NimbleMTXTransaction transaction)
    {
        // finalizeComplete and itemGrantedComplete use the same one-argument form, so native code
        // can tell them apart only by id.
        nativeCallback(m_id, transaction);
    }

    @Override
    public void itemGrantedComplete(NimbleMTXTransaction transaction)
    {
        nativeCallback(m_id, transaction);
    }
}
