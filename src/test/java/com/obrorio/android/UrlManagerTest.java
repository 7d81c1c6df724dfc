/*
 * Checks UrlManager.buildUrl on its own. build wires a new manager with fixed user state, issued
 * completion ids, system info and a video id provider, gives it a URL and a list of group names,
 * and returns the built URL parsed as a Uri. The work runs on ObrorioThread while the test thread
 * waits for the result. The tests then read single query parameters or the encoded path.
 */
package com.obrorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Build;

import com.obrorio.android.configuration.DummyJson;
import com.obrorio.android.configuration.RootConfig;
import com.obrorio.android.configuration.UrlConfig;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.internal.SystemInfo;
import com.obrorio.android.rewards.RewardEventConfig;
import com.obrorio.android.services.UrlManager;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** UrlManager.buildUrl: the %name% placeholders and the query groups named by url_info. */
@RunWith(RobolectricTestRunner.class)
public class UrlManagerTest {
    /**
     * Written with single quotes for readability; build swaps them for double quotes before
     * parsing. Each value is distinct so it can be traced to the parameter it becomes.
     */
    private static final String STATE = "{'app_key':'key-1','sid':'s-1','custom_params':{'tier':'gold','n':3},"
            + "'extended_params':{'gender':'f','age':30,'level':4,'payer_profile':'payer','balances':{'gems':5},"
            + "'user_creation_ts':100,'visit_timestamps':[1,2,3],'visit_lengths':[10,20,30]}}";

    /**
     * Every group name in urlInfo is resolved and added in order; with none, only the placeholders
     * in the URL are filled.
     */
    private static Uri build(String url, String... urlInfo) throws Exception {
        // The FutureTask carries setup and build to ObrorioThread; task.get waits at most 5 s and
        // rethrows a failure from inside as ExecutionException.
        FutureTask<String> task = new FutureTask<String>(() -> {
            UrlManager urlManager = new UrlManager();
            RootConfig root = new RootConfig(new DummyJson(STATE.replace('\'', '"')));
            urlManager.setConfig(root.getStateBasicConfig(), root.getStateCustomParamsConfig(), root.getStateExtendedApiConfig());
            // completion_ids_issued [1,2] becomes completion_ids=[1,2] in the completions group.
            urlManager.setRewardEventConfig(new RewardEventConfig(new DummyJson("{\"completion_ids_issued\":[1,2]}"), null));
            // the system info builds the params at once, as on start: the video ids set after it still count
            urlManager.setSystemInfo(new SystemInfo(RuntimeEnvironment.getApplication()));
            // A LinkedHashSet keeps o1 before o2, so the video group's loaded_vts is the fixed
            // "o1-o2".
            urlManager.setVideoDataProvider(() -> new LinkedHashSet<String>(Arrays.asList("o1", "o2")));
            UrlConfig config = new UrlConfig(null);
            config.setUrl(url);
            for (String info : urlInfo) {
                config.addUrlInfo(UrlConfig.UrlInfo.resolve(info));
            }
            return urlManager.buildUrl(config);
        });
        ObrorioThread.getInstance().post(task);
        return Uri.parse(task.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void eachGroupAddsItsParameters() throws Exception {
        // The URL's own x=1 must survive, and each listed group adds its keys beside it.
        Uri url = build("http://127.0.0.1/p?x=1", "system", "app", "user", "custom_params", "extended_api",
                "completions", "video", "timestamp", "base", "display");
        assertEquals("1", url.getQueryParameter("x"));
        assertEquals("android", url.getQueryParameter("os"));
        assertEquals(Build.VERSION.RELEASE, url.getQueryParameter("os_version"));
        assertTrue(url.getQueryParameter("ua").length() > 0 && url.getQueryParameter("sdkver").length() > 0);
        assertEquals("key-1", url.getQueryParameter("app_id"));
        assertEquals("s-1", url.getQueryParameter("sid"));
        assertEquals("gold", url.getQueryParameter("tier"));
        assertEquals("3", url.getQueryParameter("n"));
        // Several state keys are renamed on the way: gender becomes tp_gender, age tp_age, level
        // current_level and balances balance.
        assertEquals("f", url.getQueryParameter("tp_gender"));
        assertEquals("30", url.getQueryParameter("tp_age"));
        assertEquals("4", url.getQueryParameter("current_level"));
        assertEquals("payer", url.getQueryParameter("payer_profile"));
        // The balances object is written as compact JSON text.
        assertEquals("{\"gems\":5}", url.getQueryParameter("balance"));
        assertEquals("100", url.getQueryParameter("user_creation_timestamp"));
        // Both visit lists come out in reverse order: [1,2,3] becomes 3,2,1 and [10,20,30] becomes
        // 30,20,10.
        assertEquals("3,2,1", url.getQueryParameter("visit_timestamps"));
        assertEquals("30,20,10", url.getQueryParameter("visit_lengths"));
        assertEquals("[1,2]", url.getQueryParameter("completion_ids"));
        assertEquals("o1-o2", url.getQueryParameter("loaded_vts"));
        assertTrue(Long.parseLong(url.getQueryParameter("ts")) > 0);
        assertEquals("1", url.getQueryParameter("tp_base_page"));
        assertTrue(Integer.parseInt(url.getQueryParameter("width")) > 0);
    }

    @Test
    public void deviceIdsAreLeftOutWithoutAnAdvertisingId() throws Exception {
        Uri url = build("http://127.0.0.1/p", "device_ids", "sid");
        // The device_ids group adds no parameter here, so the sid group's sid is the only query
        // name.
        assertEquals("[sid]", url.getQueryParameterNames().toString());
    }

    @Test
    public void knownPlaceholdersAreFilledAndUnknownOnesKept() throws Exception {
        Uri url = build("http://127.0.0.1/%app_id%/%nope%/%sid%.json");
        // %app_id% and %sid% take the state's values key-1 and s-1, while the unknown %nope% stays
        // as literal text in the path.
        assertEquals("/key-1/%nope%/s-1.json", url.getEncodedPath());
        // With no url_info groups nothing is appended, so there is no query string at all.
        assertFalse(url.toString().contains("?"));
    }
}
