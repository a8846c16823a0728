// Stand-in for the licensing server the APK-expansion downloader library asks before a
// download: this one grants no licence to anyone, so it always answers NOT_LICENSED.
package com.google.android.vending.expansion.downloader.impl;

public final class LicenseServer {
    public static final int LICENSED = 0x0;
    public static final int NOT_LICENSED = 0x1;

    private LicenseServer() {
    }

    /** Always refuses, whatever the package and version. */
    public static int checkLicense(String packageName, int versionCode) {
        return NOT_LICENSED;
    }
}
