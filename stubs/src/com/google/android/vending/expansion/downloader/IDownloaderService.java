// Stand-in for the APK-expansion downloader library: requests a client sends to the download service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    /** Registers clientMessenger with the service, which answers with its current state. */
    void onClientUpdated(Messenger clientMessenger);
}
