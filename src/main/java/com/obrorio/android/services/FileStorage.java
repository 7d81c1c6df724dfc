/*
 * Persists downloaded assets and per-scope JSON configuration as files under a storage directory
 * that each subclass supplies through getStorageDir. Assets live in an "assets" subdirectory, with
 * names passed through Utils.escapeFileName. Configuration lives in a "config" subdirectory as one
 * file per Configuration.Scope, named from the scope's lowercased string plus ".json". Every asset
 * method resolves its path through getAssetFile, which creates the assets directory on demand, so
 * callers need no setup call. Asset read and write errors are logged rather than thrown, while the
 * config methods let IOException reach the caller.
 */
package com.obrorio.android.services;

import android.support.annotation.Nullable;
import android.util.Log;

import com.obrorio.android.assets.AssetsManager;
import com.obrorio.android.configuration.Configuration;
import com.obrorio.android.internal.Profiler;
import com.obrorio.android.internal.Utils;
import com.obrorio.android.logger.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class FileStorage implements AssetsManager.Storage, Configuration.Storage {
    /**
     * Subdirectory of the storage dir for video meta files
     */
    private static final String DIR_VIDEO_META = "video-meta";
    /**
     * Subdirectory of the storage dir where downloaded assets will be saved
     */
    private static final String DIR_ASSETS = "assets";
    /**
     * Subdirectory of the storage dir where config files are saved.
     */
    private static final String DIR_CONFIG = "config";

    /**
     * Returns the path to directory to store all SDK files
     */
    abstract protected String getStorageDir();

    /**
     * Removes each SDK subdirectory with its contents; assets and config come back on demand
     * through getAssetFile and saveConfigScope.
     */
    public void clean() {
        deleteRecursive(new File(getStorageDir(), DIR_VIDEO_META));
        deleteRecursive(new File(getStorageDir(), DIR_ASSETS));
        deleteRecursive(new File(getStorageDir(), DIR_CONFIG));
    }

    /**
     * Copies the stream into the asset file and replaces any earlier content, since the output is
     * opened with append set to false; the input stream is not closed here, so the caller keeps
     * ownership of it.
     */
    @Override
    public void saveAsset(final String name, final InputStream in) {
        // The profiler ends in the outer finally, so the timing is recorded even when copying
        // fails.
        final Profiler profiler = new Profiler(FileStorage.class, "saveAsset");
        try {
            profiler.start();

            final File file = getAssetFile(name);

            FileOutputStream out = null;
            try {
                // If the file already exists, createNewFile just returns false and the stream
                // below truncates it; a missing parent directory raises an IOException that the
                // catch below handles.
                file.createNewFile();
                out = new FileOutputStream(file, false);
                final int BUFFER_LENGTH = 4096;
                final byte[] buffer = new byte[BUFFER_LENGTH];

                int bytesRead;
                // read returns -1 at end of stream and may fill less than the buffer, so only
                // bytesRead bytes are written each pass.
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
            }
            catch (IOException exception) {
                // Read and write errors are logged, not thrown; the partially written file is
                // deleted, so the asset reads as missing rather than truncated.
                Logger.getRootLogger().createChildLogger(this).e(exception);
                file.delete();
            }
            finally {
                // Closing in finally releases the file descriptor on both the success and failure
                // paths; a close error is logged, not thrown.
                if (out != null) {
                    try {
                        out.close();
                    }
                    catch (IOException exception) {
                        Logger.getRootLogger().createChildLogger(this).e(exception);
                    }
                }
            }
        }
        finally {
            profiler.end();
        }
    }

    /**
     * Deletes depth-first, because File.delete fails on a directory that still has entries; null
     * is ignored, and for a path that does not exist listFiles returns null, so only the final
     * delete runs and quietly fails.
     */
    static void deleteRecursive(File file) {
        if (file == null) {
            return;
        }

        if (file.isFile()) {
            file.delete();
        }
        else {

            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }

            file.delete();
        }
    }

    /**
     * The returned file may not exist yet; callers check existence themselves.
     */
    @Override
    public File getAssetFile(final String name) {
        initSubdir(DIR_ASSETS);
        return new File(new File(getStorageDir(), DIR_ASSETS), Utils.escapeFileName(name));
    }

    /**
     * Returns the whole file content, or null when the file is missing or any read fails.
     */
    @Nullable
    @Override
    public byte[] getAsset(final String name) {
        final File assetFile = getAssetFile(name);

        byte[] result = null;
        boolean success = false;

        if (!assetFile.exists()) {
            return null;
        }
        InputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            final byte[] buffer = new byte[4096];

            out = new ByteArrayOutputStream();
            in = new FileInputStream(assetFile);
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
            // success is set only after the loop reaches end of stream, so a read that fails
            // midway yields null rather than a truncated array.
            success = true;
        }
        catch (IOException exception) {
            Logger.getRootLogger().createChildLogger(this).e(exception);
        }
        finally {
            if (success) {
                result = out.toByteArray();
            }

            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException ignored) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException ignored) {
                }
            }
        }

        return result;
    }

    @Override
    public void deleteAsset(String name) {
        final File file = getAssetFile(name);
        // The boolean result is ignored, so deleting a missing asset does nothing.
        file.delete();
    }

    @Override
    public long getAssetLastModifiedTime(String name) {
        final File file = getAssetFile(name);

        // -1 marks a missing file; otherwise the value is File.lastModified in milliseconds since
        // the epoch.
        return file.exists() ? getAssetFile(name).lastModified() : -1;
    }

    @Override
    public boolean hasAsset(String name) {
        final File assetFile = getAssetFile(name);

        return assetFile.exists();
    }

    /**
     * Initializes subdirectory in the files directory to store different kinds of SDK files
     */
    File initSubdir(String dirName) {
        // mkdir creates only the last level, so the storage directory itself must already exist; a
        // failed mkdir is ignored and the directory is returned anyway.
        final File dir = new File(getStorageDir(), dirName);

        if (!dir.exists()) {
            dir.mkdir();
        }

        return dir;
    }

    /**
     * Unlike initSubdir this does not create the directory: readers check that it exists, and
     * saveConfigScope creates it before writing.
     */
    private File getConfigDir() {
        return new File(getStorageDir(), DIR_CONFIG);
    }

    @Override
    public boolean hasConfigData() {
        final File configDir = getConfigDir();
        if (configDir.exists()) {
            // Returns true as soon as any one scope has a file, even if every other scope has
            // none.
            for (final Configuration.Scope scope : Configuration.Scope.values()) {
                final File file = new File(configDir, scope.toString().toLowerCase() + ".json");

                if (file.exists()) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void saveConfigScope(final Configuration.Scope scope, @Nullable JSONObject data) throws IOException {
        final File configDir = getConfigDir();

        if (!configDir.exists()) {
            configDir.mkdir();
        }

        // Null data is stored as an empty JSON object, so a later read returns an empty object
        // instead of null.
        if (data == null) {
            data = new JSONObject();
        }

        final File file = new File(configDir, scope.toString().toLowerCase() + ".json");
        file.createNewFile();

        PrintWriter writer = null;
        try {
            // PrintWriter(File) truncates the file, and PrintWriter reports write errors only
            // through checkError, so only a failure to open the file surfaces as IOException.
            writer = new PrintWriter(file);
            final String json = data.toString();
            writer.write(json);
            if (scope == Configuration.Scope.SDK_CONFIG) {
                Log.d("FileStorage", "saveConfigScope");
            }
        }
        finally {
            if (writer != null) {
                try {
                    writer.close();
                }
                catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Returns null when the config directory or the scope's file is missing, and throws
     * JSONException when the content is not a JSON object.
     */
    @Nullable
    @Override
    public JSONObject readConfigScope(Configuration.Scope scope) throws IOException, JSONException {
        JSONObject result = null;

        final File configDir = getConfigDir();

        if (configDir.exists()) {
            final File file = new File(configDir, scope.toString().toLowerCase() + ".json");

            if (file.exists()) {
                InputStream input = null;

                try {
                    input = new BufferedInputStream(new FileInputStream(file));
                    // The buffer is sized to the file length, and the loop repeats because one
                    // read may return fewer bytes: a 10-byte file read as 6 then 4 bytes ends with
                    // offset at 10.
                    byte[] buffer = new byte[(int) file.length()];
                    for (int offset = 0, read, remains = buffer.length;
                         offset < buffer.length;
                         offset += read, remains -= read) {

                        read = input.read(buffer, offset, remains);
                        if (read == -1) {
                            break;
                        }
                    }

                    // The bytes are decoded as UTF-8 before parsing.
                    final String fileContent = new String(buffer, "UTF-8");
                    result = new JSONObject(fileContent);
                }
                finally {
                    if (input != null) {
                        try {
                            input.close();
                        }
                        catch (Throwable ignored) {
                        }
                    }
                }
            }
        }

        return result;
    }
}
