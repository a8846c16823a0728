// Stand-in for the APK-expansion downloader library: the download service. It checks the
// licence against the stand-in licensing server, which always refuses, so it never downloads;
// clients bound through its Messenger are told each state change.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.util.ArrayList;
import java.util.List;

public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";

    public static final String EXTRA_MESSENGER = "EMH";

    private final List<Messenger> mClients = new ArrayList<Messenger>();
    private int mState = IDownloaderClient.STATE_IDLE;
    private Messenger mServiceMessenger;

    /** Base64 public key that would verify a signed licence response. */
    public abstract String getPublicKey();

    /** Salt that would obfuscate the cached licence policy. */
    public abstract byte[] getSALT();

    /** Receiver that would be woken to retry a paused download. */
    public abstract String getAlarmReceiverClassName();

    @Override
    public void onCreate() {
        super.onCreate();
        mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            @SuppressWarnings("deprecation")
            public void handleMessage(Message msg) {
                // Only the client-update request is handled in this stub, so the pause, continue,
                // abort, flag and status requests that the library's service acts on fall to the
                // default handler and do nothing.
                if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                    Messenger client = msg.getData().getParcelable(DownloaderServiceMarshaller.PARAM_MESSENGER);
                    if (client != null) {
                        onClientUpdated(client);
                    }
                } else {
                    super.handleMessage(msg);
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is not stopped after the refusal, so a client binding later still learns it.
        checkLicense();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mClients.clear();
        super.onDestroy();
    }

    /**
     * Asks the licensing server before any download URL is known. The stand-in server always
     * refuses, so no URL, file size or progress is ever learned: no progress is sent.
     * (No signed response comes back, so the public key and salt are not needed.)
     */
    @SuppressWarnings("deprecation")
    private void checkLicense() {
        setState(IDownloaderClient.STATE_FETCHING_URL);
        int versionCode = 0;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "own package not found", e);
        }
        int response = LicenseServer.checkLicense(getPackageName(), versionCode);
        setState(response == LicenseServer.LICENSED
                ? IDownloaderClient.STATE_FAILED_FETCHING_URL // licensed, but no download source exists
                : IDownloaderClient.STATE_FAILED_UNLICENSED);
    }

    private void onClientUpdated(Messenger client) {
        if (!mClients.contains(client)) {
            mClients.add(client);
        }
        sendState(client, mState);
    }

    private void setState(int state) {
        mState = state;
        for (Messenger client : new ArrayList<Messenger>(mClients)) {
            sendState(client, state);
        }
    }

    private void sendState(Messenger client, int state) {
        Message m = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED);
        Bundle data = new Bundle();
        data.putInt(DownloaderClientMarshaller.PARAM_NEW_STATE, state);
        m.setData(data);
        try {
            client.send(m);
        } catch (RemoteException e) {
            Log.w(TAG, "client gone", e);
            mClients.remove(client);
        }
    }
}
