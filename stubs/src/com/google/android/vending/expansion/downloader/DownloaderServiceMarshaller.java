// Stand-in for the APK-expansion downloader library: a proxy that sends IDownloaderService
// requests to the service's Messenger.
package com.google.android.vending.expansion.downloader;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderServiceMarshaller {
    public static final int MSG_REQUEST_CLIENT_UPDATE = 6;
    public static final String PARAM_MESSENGER = DownloaderService.EXTRA_MESSENGER;

    /**
     * The proxy built here implements only onClientUpdated, while the library's proxy also sends
     * pause, continue, abort, download-flag and status requests.
     */
    public static IDownloaderService CreateProxy(final Messenger msg) {
        return new IDownloaderService() {
            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                Message m = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
                Bundle params = new Bundle();
                params.putParcelable(PARAM_MESSENGER, clientMessenger);
                m.setData(params);
                try {
                    msg.send(m);
                } catch (RemoteException e) {
                    Log.w("DownloaderServiceMarshaller", "service unreachable", e);
                }
            }
        };
    }
}
