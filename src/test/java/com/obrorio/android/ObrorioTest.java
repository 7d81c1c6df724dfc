package com.obrorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One test a job (O1-O5, O10, O11), each through Obrorio as it joins the engine's parts. */
@RunWith(RobolectricTestRunner.class)
public class ObrorioTest {
    private final EngineFixture f;

    public ObrorioTest() throws Exception {
        f = new EngineFixture();
    }

    @After
    public void tearDown() throws Exception {
        f.stop();
    }

    @Test
    public void o1_startKeepsTheSidAndSendsItWithTheAppKey() throws Exception {
        f.start();
        String sid = Obrorio.getSid();
        assertNotNull(sid);
        String request = f.backend.awaitRequest("/default.json?", 5000);
        assertTrue(request, request.contains("app_id=key-1") && request.contains("sid=" + sid)
                && request.contains("os=android") && request.contains("sdkver="));

        Obrorio.stop();
        f.start();
        assertEquals(sid, Obrorio.getSid());
    }
}
