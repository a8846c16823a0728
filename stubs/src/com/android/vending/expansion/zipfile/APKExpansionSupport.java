// Stand-in for the APK-expansion zip-file library: opens the app's expansion files.
package com.android.vending.expansion.zipfile;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.IOException;

public class APKExpansionSupport {

    /**
     * Opens main.<mainVersion>.<package>.obb from the expansion folder, and the patch file for
     * patchVersion when patchVersion > 0 and it exists. A version of 0 means no such file.
     * Throws IOException when the main file is missing or unreadable.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
            throws IOException {
        String main = Helpers.generateSaveFileName(ctx, Helpers.getExpansionAPKFileName(ctx, true, mainVersion));
        String patch = null;
        if (patchVersion > 0) {
            String name = Helpers.getExpansionAPKFileName(ctx, false, patchVersion);
            if (Helpers.doesFileExist(ctx, name)) {
                patch = Helpers.generateSaveFileName(ctx, name);
            }
        }
        // A missing main file throws here. The real library skips missing files and returns null
        // when none exist.
        return new ZipResourceFile(main, patch);
    }
}
