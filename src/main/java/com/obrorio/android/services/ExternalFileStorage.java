package com.obrorio.android.services;

import android.content.Context;
import android.support.annotation.Nullable;

import java.io.File;

/**
 * File storage located in the app's external files directory
 */
public class ExternalFileStorage extends FileStorage {
    /**
     * Subdirectory of the storage dir where partially downloaded assets are kept during loading.
     */
    private static final String DIR_TMP_PARTIALS = "partials";

    private final Context context;

    public ExternalFileStorage(final Context context) {
        this.context = context;
    }

    @Nullable
    @Override
    protected String getStorageDir() {
        // getExternalFilesDir returns null when external storage is unavailable, so callers may
        // receive a null storage dir.
        final File dir = context.getExternalFilesDir(null);
        return dir != null ? dir.getAbsolutePath() : null;
    }

    @Override
    public void clean() {
        // The base class removes video meta, assets and config; this adds the partial-download
        // directory kept only in external storage.
        super.clean();

        deleteRecursive(new File(getStorageDir(), DIR_TMP_PARTIALS));
    }

    /**
     * Returns the directory to store temp partial asset download data
     * @return the dir
     */
    public File getPartialsTmpDir() {
        // Creates the directory on first use, so the returned File exists unless mkdir failed.
        return initSubdir(DIR_TMP_PARTIALS);
    }
}
