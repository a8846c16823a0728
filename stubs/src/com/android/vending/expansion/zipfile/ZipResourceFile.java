// Stand-in for the APK-expansion zip-file library: reads entries from the main expansion zip,
// with the patch zip (when present) overriding entries of the same name.
package com.android.vending.expansion.zipfile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    // In opening order; later files override earlier ones.
    private final List<ZipFile> mZips = new ArrayList<ZipFile>();

    /** Opens mainPath (required) and patchPath (skipped when null or missing). */
    public ZipResourceFile(String mainPath, String patchPath) throws IOException {
        if (!new File(mainPath).isFile()) {
            throw new FileNotFoundException("expansion file missing: " + mainPath);
        }
        mZips.add(new ZipFile(mainPath));
        if (patchPath != null && new File(patchPath).isFile()) {
            mZips.add(new ZipFile(patchPath));
        }
    }

    /** Stream of the entry at assetPath from the last file holding it, or null if none does. */
    public InputStream getInputStream(String assetPath) throws IOException {
        for (int i = mZips.size() - 1; i >= 0; i--) {
            ZipFile zip = mZips.get(i);
            ZipEntry entry = zip.getEntry(assetPath);
            if (entry != null) {
                return zip.getInputStream(entry);
            }
        }
        return null;
    }
}
