package com.obrorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obrorio.android.assets.AssetConfig;
import com.obrorio.android.assets.AssetsManager;
import com.obrorio.android.configuration.Configuration;
import com.obrorio.android.configuration.DummyJson;
import com.obrorio.android.downloader.DownloaderConfig;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.internal.Utils;
import com.obrorio.android.services.InternalFileStorage;
import com.obrorio.android.services.Router;
import com.obrorio.android.services.UrlManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Scope merge order (user > sdk > app > default), local writes to the SDK scope and their collection. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final File dir = new File(ctx.getFilesDir(), "config");
    private Configuration configuration;

    private static <T> T onEngine(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<T>(task);
        ObrorioThread.getInstance().post(future);
        return future.get(5, TimeUnit.SECONDS);
    }

    private void store(String scope, String json) throws Exception {
        dir.mkdirs();
        Files.write(new File(dir, scope + ".json").toPath(), json.replace('\'', '"').getBytes("UTF-8"));
    }

    private JSONObject stored(String scope) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(dir, scope + ".json").toPath()), "UTF-8"));
    }

    private JSONObject merged() throws Exception {
        return onEngine(() -> configuration.getMergedConfig().toJSONObject());
    }

    @Before
    public void restoreFourScopes() throws Exception {
        store("default_config", "{'k':'default','only_default':1,'feature':{'a':'default','b':'default'}}");
        store("app_config", "{'k':'app','feature':{'a':'app'},'events':{'e':{'on':true}}}");
        store("sdk_config", "{'k':'sdk','events':{'e':{'fire_counter':3}}}");
        store("user_config", "{'k':'user'}");
        configuration = onEngine(() -> {
            InternalFileStorage storage = new InternalFileStorage(ctx);
            AssetsManager assets = new AssetsManager(new UrlManager(), storage);
            AssetConfig app = new AssetConfig(new DummyJson("{'ttl':3600}".replace('\'', '"')));
            app.setUpdatedOnTimestampSecs(Utils.getUnixTimestampSecs());
            assets.setConfig(Collections.singletonMap("app_config", app), new DownloaderConfig(null));
            return new Configuration(new Router(), assets, storage);
        });
    }

    @Test
    public void earlierScopesWinKeyByKeyDownTheTree() throws Exception {
        JSONObject merged = merged();
        assertEquals("user", merged.getString("k"));
        assertEquals(1, merged.getInt("only_default"));
        assertEquals("app", merged.getJSONObject("feature").getString("a"));
        assertEquals("default", merged.getJSONObject("feature").getString("b"));
        assertEquals(3, merged.getJSONObject("events").getJSONObject("e").getInt("fire_counter"));
    }

    @Test
    public void localWritesGoToTheSdkScopeOnlyAndLoseToTheUserScope() throws Exception {
        onEngine(() -> {
            configuration.getMergedConfig().setString("k", "local");
            configuration.getMergedConfig().getJson("feature", "{}").setString("c", "local");
            return null;
        });
        onEngine(() -> {
            configuration.forceFlush();
            return null;
        });
        onEngine(() -> null);
        JSONObject merged = merged();
        assertEquals("user", merged.getString("k"));
        assertEquals("local", merged.getJSONObject("feature").getString("c"));
        assertEquals("local", stored("sdk_config").getString("k"));
        assertEquals("local", stored("sdk_config").getJSONObject("feature").getString("c"));
        assertFalse(stored("app_config").getJSONObject("feature").has("c"));
    }

    @Test
    public void sdkNodesAreCollectedWhenTheirScopeDropsThem() throws Exception {
        onEngine(() -> {
            configuration.gotMessage("app_config", new JSONObject("{\"k\":\"app2\"}"));
            return null;
        });
        onEngine(() -> null);
        JSONObject merged = merged();
        assertFalse(merged.toString(), merged.has("events"));
        assertTrue(merged.has("feature"));
    }
}
