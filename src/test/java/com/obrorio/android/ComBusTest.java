/*
 * Exercises ComBus against a running engine and the fixture's backend. One test queues two
 * messages on the msgstore, only the first asking for an ack, and then reads the download requests
 * the engine sends back: their last_id, their signal_message_id and their ack parameters. It also
 * checks the last_id persisted in the merged config. The other test checks that an all-null config
 * is accepted without an exception.
 */
package com.obrorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obrorio.android.combus.ComBus;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Message ids and acks between ComBus and the msgstore. */
@RunWith(RobolectricTestRunner.class)
public class ComBusTest {
    private final EngineFixture f;

    public ComBusTest() throws Exception {
        f = new EngineFixture();
    }

    @After
    public void tearDown() throws Exception {
        f.stop();
    }

    @Test
    public void onlyMessagesThatAskForItAreAckedAfterTheLastIdMoves() throws Exception {
        f.start();
        String noop = "{\"header\":{\"type\":\"unknown\"}}";
        long acked = f.backend.queueMessage(noop, true);
        long notAcked = f.backend.queueMessage(noop, false);
        // The first download carries last_id=-1, and its request text must name the message that
        // asked for an ack.
        String download = f.request("/?app_id=key-1&sid=" + Obrorio.getSid() + "&last_id=-1&");
        assertTrue(download, download.contains("&signal_message_id=" + acked));

        // The next download reports notAcked as last_id, because it was queued second. It ends
        // with the ack for acked alone.
        String ack = f.request("/?app_id=key-1&sid=" + Obrorio.getSid() + "&last_id=" + notAcked + "&");
        assertTrue(ack, ack.endsWith("&ack=" + acked));
        // the backend logs a request before it takes its acks
        f.until(() -> !f.backend.acks().isEmpty());
        assertEquals(Arrays.asList(acked), f.backend.acks());
        // The id from the last download is also stored in the merged config under
        // combus_config.last_id.
        assertEquals(notAcked, f.mergedConfig().getJSONObject("combus_config").getLong("last_id"));
    }

    @Test
    public void anIncompleteConfigIsIgnoredQuietly() throws Exception {
        f.onEngine(() -> {
            // onEngine rethrows any exception from the task, so this passes only if setConfig
            // returns normally.
            new ComBus().setConfig(null, null, null);
            return true;
        });
    }
}
