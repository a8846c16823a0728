/*
 * Hands the native filesystem layer the app's asset manager and absolute paths for internal files
 * and external storage at startup; Shutdown is the matching native teardown call.
 */
package com.ea.rwfilesystem;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;

public class rwfilesystem
{
    private static native void StartupNativeImpl(AssetManager assetManager, String internalStoragePath, String externalStoragePath);
    public static native void Shutdown();

    public static void Startup(Activity activity)
    {
        File internalDir = activity.getFilesDir();
        File externalDir = Environment.getExternalStorageDirectory();
        StartupNativeImpl(activity.getAssets(), internalDir.getAbsolutePath(), externalDir.getAbsolutePath());
    }
}
