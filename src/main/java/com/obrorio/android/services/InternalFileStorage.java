/*
 * Supplies FileStorage with the app's internal files directory, resolving its absolute path on
 * first use and caching it in resolvedDir for later calls.
 */
package com.obrorio.android.services;

import android.content.Context;

/**
 * File storage located in the app's internal files directory
 */
public class InternalFileStorage extends FileStorage {
    public Context context;

    public InternalFileStorage(Context context) {
        this.context = context;
    }

    private String resolvedDir;

    @Override
    protected String getStorageDir() {
        if (resolvedDir == null) {
            this.resolvedDir = context.getFilesDir().getAbsolutePath();
        }

        return resolvedDir;
    }
}
