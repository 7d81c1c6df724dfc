/*
 * Checks PersonaSdk's static setup: showOffers() before any init only logs an error, init stores
 * the app and user ids, and profile setters reject bad input without losing the old value. Before
 * each test the private static instance field is cleared by reflection. Without that, the
 * singleton from one test would carry over into the next.
 */
package ly.persona.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.util.Log;

import java.lang.reflect.Field;
import java.text.ParseException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Init and profile rules. */
@RunWith(RobolectricTestRunner.class)
public class PersonaSdkTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noInstance() throws Exception {
        Field f = PersonaSdk.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void showOffersBeforeInitOnlyLogsAnError() throws Exception {
        PersonaSdk.showOffers();
        // Waits 100 ms in case an activity would be started off the calling thread, so a late
        // start would still be seen.
        Thread.sleep(100);
        assertNull(shadowOf(app).getNextStartedActivity());
        ShadowLog.LogItem last = ShadowLog.getLogsForTag("PersonaSdk").get(0);
        assertEquals(Log.ERROR, last.type);
        assertEquals("You should initialize sdk first.", last.msg);
    }

    @Test
    public void initAndProfile() throws Exception {
        PersonaSdk.init(app, "app-7", "user-42");
        PersonaSdk sdk = PersonaSdk.getInstance();
        sdk.setGender("f");
        sdk.setDateOfBirth("1990-05-17");
        assertEquals("app-7", sdk.getAppId());
        assertEquals("user-42", sdk.getUserId());
        assertEquals("f", sdk.getGender());
        assertEquals("US", sdk.getLocale());
        // A date not in the yyyy-MM-dd form throws ParseException and, as checked after, leaves
        // the earlier date of birth in place.
        try {
            sdk.setDateOfBirth("17th of May");
            fail("no ParseException");
        } catch (ParseException expected) {
        }
        assertEquals("1990-05-17", sdk.getDateOfBirth());

        // initNoId rebuilds the instance with no user id, and setUserId can fill it in afterwards.
        PersonaSdk.initNoId(app, "app-8");
        assertEquals("app-8", PersonaSdk.getInstance().getAppId());
        assertNull(PersonaSdk.getInstance().getUserId());
        PersonaSdk.getInstance().setUserId("user-43");
        assertEquals("user-43", PersonaSdk.getInstance().getUserId());
        assertTrue(PersonaSdk.isInitialized());
    }
}
