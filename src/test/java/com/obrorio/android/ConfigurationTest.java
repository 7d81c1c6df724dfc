/*
 * Tests Configuration's four JSON scope files, which are written and read directly under
 * files/config. Each test rebuilds a Configuration on the ObrorioThread and works with it there
 * through the blocking onEngine helper. Other tests cover the download layer beneath it: saving a
 * truncated asset, aborting in-flight downloads on shutdown, and resuming a .partial file through
 * a scripted HttpClient. The final tests edit JSON text in place with IndexedJsonUtils and check
 * that neighbouring keys and values survive.
 */
package com.obrorio.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obrorio.android.assets.AssetConfig;
import com.obrorio.android.assets.AssetsManager;
import com.obrorio.android.configuration.Configuration;
import com.obrorio.android.configuration.DummyJson;
import com.obrorio.android.configuration.IndexedJsonUtils;
import com.obrorio.android.configuration.IndexedJsonUtils.IndexNode;
import com.obrorio.android.downloader.Downloader;
import com.obrorio.android.downloader.DownloaderConfig;
import com.obrorio.android.downloader.HttpClient;
import com.obrorio.android.downloader.HttpClientPartialSupported;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.internal.Utils;
import com.obrorio.android.services.InternalFileStorage;
import com.obrorio.android.services.Router;
import com.obrorio.android.services.UrlManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Scope merge order (user > sdk > app > default), local writes to the SDK scope and their collection;
 * the downloads and stored assets under them.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * store and stored work on <scope>.json files here directly, bypassing Configuration, so the
     * tests can see what was actually flushed.
     */
    private final File dir = new File(ctx.getFilesDir(), "config");
    private Configuration configuration;

    /**
     * Blocks the test thread for up to 5 s while the task runs on the ObrorioThread. Unlike the
     * fixture's onEngine, it does not pump the main looper. A task exception surfaces as
     * ExecutionException, and a timeout as TimeoutException.
     */
    private static <T> T onEngine(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<T>(task);
        ObrorioThread.getInstance().post(future);
        return future.get(5, TimeUnit.SECONDS);
    }

    /**
     * mkdirs is needed because Files.write does not create parent directories. Every single quote
     * becomes a double quote, so values written this way cannot contain apostrophes.
     */
    private void store(String scope, String json) throws Exception {
        dir.mkdirs();
        Files.write(new File(dir, scope + ".json").toPath(), json.replace('\'', '"').getBytes("UTF-8"));
    }

    private JSONObject stored(String scope) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(dir, scope + ".json").toPath()), "UTF-8"));
    }

    private JSONObject merged() throws Exception {
        // Reading happens on the ObrorioThread, like every other use of configuration in these
        // tests.
        return onEngine(() -> configuration.getMergedConfig().toJSONObject());
    }

    @Before
    public void restoreFourScopes() throws Exception {
        // Worked example: k is set in all four files, so the merged value is user. feature.a is
        // set in default and app, so it is app. feature.b is set only in default, so it stays
        // default.
        store("default_config", "{'k':'default','only_default':1,'feature':{'a':'default','b':'default'}}");
        store("app_config", "{'k':'app','feature':{'a':'app'},'events':{'e':{'on':true}}}");
        store("sdk_config", "{'k':'sdk','events':{'e':{'fire_counter':3}}}");
        store("user_config", "{'k':'user'}");
        configuration = onEngine(() -> {
            InternalFileStorage storage = new InternalFileStorage(ctx);
            AssetsManager assets = new AssetsManager(new UrlManager(), storage);
            // The app_config asset gets a 3600 s ttl and an updated-on time of now.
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
        // fire_counter comes from sdk while events.e.on comes from app, so nested objects are
        // merged key by key rather than replaced whole.
        assertEquals(3, merged.getJSONObject("events").getJSONObject("e").getInt("fire_counter"));
    }

    @Test
    public void localWritesGoToTheSdkScopeOnlyAndLoseToTheUserScope() throws Exception {
        onEngine(() -> {
            configuration.getMergedConfig().setString("k", "local");
            // getJson with the "{}" default returns the existing feature node, and the new key c
            // is written under it.
            configuration.getMergedConfig().getJson("feature", "{}").setString("c", "local");
            return null;
        });
        onEngine(() -> {
            configuration.forceFlush();
            return null;
        });
        // This empty task gives any work the flush queued on the engine thread a turn before the
        // files are read.
        onEngine(() -> null);
        JSONObject merged = merged();
        // k was written locally, yet user still wins, because the local write landed in the lower
        // sdk scope.
        assertEquals("user", merged.getString("k"));
        assertEquals("local", merged.getJSONObject("feature").getString("c"));
        assertEquals("local", stored("sdk_config").getString("k"));
        assertEquals("local", stored("sdk_config").getJSONObject("feature").getString("c"));
        assertFalse(stored("app_config").getJSONObject("feature").has("c"));
    }

    @Test
    public void sdkNodesAreCollectedWhenTheirScopeDropsThem() throws Exception {
        onEngine(() -> {
            // The new app scope keeps only k, so the events.e node that app used to hold is gone
            // from it.
            configuration.gotMessage("app_config", new JSONObject("{\"k\":\"app2\"}"));
            return null;
        });
        onEngine(() -> null);
        JSONObject merged = merged();
        // sdk still has events.e.fire_counter in its file, but the node is dropped because no
        // other scope still holds it. feature survives through default.
        assertFalse(merged.toString(), merged.has("events"));
        assertTrue(merged.has("feature"));
    }

    @Test
    public void aForcedDownloadBeforeAnyAssetConfigIsIgnored() throws Exception {
        onEngine(() -> {
            // This AssetsManager never got setConfig, so it has no entry for app_config. The call
            // must not throw or stop the thread.
            new AssetsManager(new UrlManager(), new InternalFileStorage(ctx)).forceDownload("app_config");
            return null;
        });
        assertTrue(onEngine(() -> true)); // the engine thread still runs
    }

    @Test
    public void anAssetCutOffMidStreamIsNotKept() throws Exception {
        InternalFileStorage storage = new InternalFileStorage(ctx);
        // The stream yields ten '{' bytes and then throws. saveAsset must swallow the failure,
        // since the test does not catch it.
        storage.saveAsset("app_config", new InputStream() {
            private int n;

            @Override
            public int read() throws IOException {
                if (n++ < 10) {
                    return '{';
                }
                throw new IOException("connection reset");
            }
        });
        assertFalse(storage.hasAsset("app_config"));
    }

    @Test
    public void shutdownAbortsEveryDownloadInFlight() throws Exception {
        // Both clients have a null body, so each get blocks until abort is called on that client.
        final Client[] clients = {new Client(null), new Client(null)};
        // Hands out the clients in order, one per download call. A third download would overrun
        // the array.
        Downloader downloader = new Downloader(null) {
            private int n;

            @Override
            protected HttpClient getHttpClient() {
                return clients[n++];
            }
        };
        downloader.download("a", "http://127.0.0.1/a", 0);
        // Waiting on entered ensures the first download is inside get before the second starts and
        // before shutdown.
        assertTrue(clients[0].entered.await(5, TimeUnit.SECONDS));
        downloader.download("b", "http://127.0.0.1/b", 0);
        assertTrue(clients[1].entered.await(5, TimeUnit.SECONDS));
        downloader.shutdown();
        assertTrue(clients[0].aborted.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void aPartialDownloadFromMinutesAgoIsResumed() throws Exception {
        byte[] body = new byte[300];
        for (int i = 0; i < body.length; i++) {
            // Each byte equals its index, wrapping above 255, so a wrong offset in the resumed
            // stream breaks Arrays.equals.
            body[i] = (byte) i;
        }
        File tmp = Files.createTempDirectory("partials").toFile();
        String url = "http://127.0.0.1/video.mp4";
        // The partial file's name is the escaped URL plus ".partial", inside the directory given
        // to HttpClientPartialSupported.
        File partial = new File(tmp, Utils.escapeFileName(url) + ".partial");
        Files.write(partial.toPath(), Arrays.copyOf(body, 150));
        // Sets the modification time five minutes back.
        partial.setLastModified(new Date().getTime() - 5 * 60 * 1000);
        Client client = new Client(body);

        InputStream in = new HttpClientPartialSupported(client, tmp).get(url);
        // The test expects this exact Range header, and then the full 300 bytes in order from the
        // returned stream.
        assertEquals("bytes=50-", client.range);
        assertTrue(Arrays.equals(body, in.readAllBytes()));
    }

    /**
     * A server: get blocks until abort without a body, else it answers the Range header (206) or
     * the whole body (200), at most 10 bytes a read.
     */
    private static class Client implements HttpClient {
        /**
         * Counted down as soon as get starts, so the test knows a download is in flight.
         */
        final CountDownLatch entered = new CountDownLatch(1);
        final CountDownLatch aborted = new CountDownLatch(1);
        final byte[] body;
        /**
         * volatile because the download thread writes it and the test thread reads it.
         */
        volatile String range;

        Client(byte[] body) {
            this.body = body;
        }

        @Override public void abort() { aborted.countDown(); }
        /**
         * Any header value is taken as the range, whatever the key. Removing a header clears it,
         * which turns the response code back to 200.
         */
        @Override public void addRequestHeader(String key, String value) { range = value; }
        @Override public void removeRequestHeader(String key) { range = null; }
        @Override public int getResponseCode() { return range == null ? 200 : 206; }
        @Override public String getResponseHeader(String key) { return null; }
        @Override public void setHttpTimeout(long timeoutMsecs) { }

        @Override
        public InputStream get(String url) throws DownloadAbortedException {
            entered.countDown();
            if (body == null) {
                try {
                    aborted.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the method still ends by throwing the abort
                    // exception.
                    Thread.currentThread().interrupt();
                }
                throw new DownloadAbortedException("aborted");
            }
            // Strips every non-digit, so "bytes=50-" yields 50. With no range, serving starts at
            // 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            return new FilterInputStream(new ByteArrayInputStream(body, from, body.length - from)) {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    // Capping each bulk read at 10 bytes forces callers to loop rather than rely
                    // on a single read.
                    return super.read(b, off, Math.min(len, 10));
                }
            };
        }
    }

    @Test
    public void partialChangesFromAnotherThreadAreKeptBesideLocalEdits() throws Exception {
        // Loads the config first, so the concurrent loop below only edits and never loads.
        merged();
        CountDownLatch started = new CountDownLatch(1);
        FutureTask<Void> local = new FutureTask<Void>(() -> {
            // The latch lets the test thread start its remote merges only once the local edits are
            // underway, so the two overlap.
            started.countDown();
            for (int i = 0; i < 1000; i++) {
                configuration.getMergedConfig().setInteger("local" + i, i);
            }
            return null;
        });
        ObrorioThread.getInstance().post(local);
        started.await();
        for (int i = 0; i < 1000; i++) {
            configuration.mergePartialChanges(new JSONObject().put("remote" + i, i));
        }
        local.get(10, TimeUnit.SECONDS);
        onEngine(() -> null);
        // Called from the test thread here, unlike the earlier test. The onEngine calls around it
        // let pending engine work run before and after.
        configuration.forceFlush();
        onEngine(() -> null);
        JSONObject sdk = stored("sdk_config");
        for (int i = 0; i < 1000; i++) {
            // Both the local keys from the engine thread and the remote keys from the test thread
            // must be in the flushed sdk file.
            assertEquals(i, sdk.getInt("local" + i));
            assertEquals(i, sdk.getInt("remote" + i));
        }
    }

    /**
     * Builds the indexed text of json along with its IndexNode tree and index list. It applies
     * each change in order as a partial object, where null removes a key. It then reparses the
     * text, so the comparison ignores whitespace.
     */
    private static String edit(String json, String... changes) throws Exception {
        StringBuilder text = new StringBuilder();
        IndexNode root = new IndexNode();
        LinkedList<IndexNode> indexes = new LinkedList<IndexNode>();
        IndexedJsonUtils.buildIndexedJsonString(text, new JSONObject(json.replace('\'', '"')), root, indexes);
        for (String change : changes) {
            IndexedJsonUtils.applyChange(text, root, indexes, new JSONObject(change.replace('\'', '"')));
        }
        return new JSONObject(text.toString()).toString();
    }

    @Test
    public void jsonHelpersKeepNumbersAndNeighbours() throws Exception {
        // With Double.class, both the integer 1 and 2.5 come back as Double values.
        assertArrayEquals(new Double[] {1.0, 2.5}, new DummyJson("{\"a\":[1,2.5]}").getArray("a", null, Double.class));
        // a middle key goes with its own comma only
        assertEquals("{\"a\":1,\"c\":3}", edit("{'a':1,'b':2,'c':3}", "{'b':null}"));
        // a key added after the last one is not taken into it
        assertEquals("{\"a\":100,\"b\":2}", edit("{'a':1}", "{'b':2}", "{'a':100}"));
        // a longer value does not lengthen the key before it
        assertEquals("{\"a\":5,\"b\":100}", edit("{'a':1,'b':2}", "{'b':100}", "{'a':5}"));
    }
}
