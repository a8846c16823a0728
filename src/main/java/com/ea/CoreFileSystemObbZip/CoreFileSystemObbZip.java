package com.ea.CoreFileSystemObbZip;

import android.app.Activity;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.IOException;

public class CoreFileSystemObbZip
{
    public static void Startup(Activity mainActivity, int mainVersion, int patchVersion)
    {
        ZipResourceFile expansionFile = null;
        try
        {
            expansionFile = APKExpansionSupport.getAPKExpansionZipFile(mainActivity, mainVersion, patchVersion);
        }
        catch (IOException e)
        {
            Log.d("CoreFileSystemObbZip", "Exception: " + e.toString());
        }

        // If opening the expansion file throws, the exception is only logged and native startup
        // still runs with a null file, so the native side must cope with no file.
        CoreFileSystemObbZip.StartupNativeImpl(expansionFile);
    }

    public static native void Shutdown();
    private static native void StartupNativeImpl(ZipResourceFile expansionFile);

}
