package ly.persona.sdk.util;

import android.util.Log;

/**
 * Logs the sdk's messages under one tag.
 * A null message (such as the message of an exception that has none) is logged as "null".
 */
public class PersonaLog {

    private static final String TAG = "PersonaSdk";

    public static void i(String message) {
        // String.valueOf turns null into "null"; the platform log rejects a null message.
        Log.i(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
