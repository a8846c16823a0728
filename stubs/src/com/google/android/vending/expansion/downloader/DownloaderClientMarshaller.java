// Stand-in for the APK-expansion downloader library: starts the download service and builds
// the client stub that turns service messages into IDownloaderClient calls.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

public class DownloaderClientMarshaller {
    private static final String TAG = "DownloaderClientMarshaller";

    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    public static final int MSG_ONDOWNLOADPROGRESS = 11;

    public static final String PARAM_NEW_STATE = "newState";
    public static final String PARAM_PROGRESS = "progress";

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;

    /**
     * Returns NO_DOWNLOAD_REQUIRED when the main expansion file for the package's versionCode is
     * in the expansion folder. Otherwise starts serviceClass (which checks the licence first,
     * then would download) and returns LVL_CHECK_REQUIRED. The stand-in shows no notification,
     * so notificationClient is not used.
     */
    @SuppressWarnings("deprecation")
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        String mainName = Helpers.getExpansionAPKFileName(context, true, pi.versionCode);
        // Only the main file's presence is checked here. The real library also consults its
        // download database and can return DOWNLOAD_REQUIRED.
        if (Helpers.doesFileExist(context, mainName)) {
            return NO_DOWNLOAD_REQUIRED;
        }
        Intent intent = new Intent(context, serviceClass);
        context.startService(intent);
        return LVL_CHECK_REQUIRED;
    }

    public static IStub CreateStub(IDownloaderClient client, Class<?> downloaderService) {
        return new Stub(client, downloaderService);
    }

    private static class Stub implements IStub {
        private final IDownloaderClient mClient;
        private final Class<?> mServiceClass;
        private boolean mBound;

        private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            @SuppressWarnings("deprecation")
            public void handleMessage(Message msg) {
                Bundle data = msg.getData();
                data.setClassLoader(DownloadProgressInfo.class.getClassLoader());
                switch (msg.what) {
                    case MSG_ONDOWNLOADSTATE_CHANGED:
                        mClient.onDownloadStateChanged(data.getInt(PARAM_NEW_STATE));
                        break;
                    case MSG_ONDOWNLOADPROGRESS:
                        DownloadProgressInfo info = data.getParcelable(PARAM_PROGRESS);
                        // The client divides by the total, so a progress without one is dropped.
                        if (info != null && info.mOverallTotal > 0) {
                            // The real client stub passes every progress message on, whatever its
                            // total.
                            mClient.onDownloadProgress(info);
                        } else {
                            Log.w(TAG, "progress without a known total ignored");
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        });

        private final ServiceConnection mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (binder == null) {
                    Log.w(TAG, "service connected without a binder: " + name);
                    return;
                }
                mClient.onServiceConnected(new Messenger(binder));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        Stub(IDownloaderClient client, Class<?> serviceClass) {
            mClient = client;
            mServiceClass = serviceClass;
        }

        @Override
        public Messenger getMessenger() {
            return mMessenger;
        }

        @Override
        public void connect(Context c) {
            if (mBound) {
                return;
            }
            mBound = c.bindService(new Intent(c, mServiceClass), mConnection, Context.BIND_AUTO_CREATE);
            if (!mBound) {
                Log.w(TAG, "cannot bind to " + mServiceClass.getName());
            }
        }

        @Override
        public void disconnect(Context c) {
            if (mBound) {
                c.unbindService(mConnection);
                mBound = false;
            }
        }
    }
}
