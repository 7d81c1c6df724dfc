/*
 * Turns a "rewards_available" bus message into a map from completion id to how it was queued. The
 * constructor parses the body's "completion_ids" object once. Callers read a copy of the map, and
 * subscribe wraps each routed message of that type in a new instance for a delegate.
 */
package com.obrorio.android.rewards;

import com.obrorio.android.combus.ComBusMsg;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.services.Router;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ComBusRewardAnnouncementMsg extends ComBusMsg {

    private static final String KEY_ANNOUNCE = "announce";
    private static final String KEY_COMPLETION_IDS = "completion_ids";
    private static final String TYPE_REWARD_AVAILABLE = "rewards_available";

    private Logger logger = Logger.getRootLogger().createChildLogger(this);

    /**
     * Keys come from the numeric keys of the JSON object. A value defaults to Enqueued when its
     * code is not recognised.
     */
    private HashMap<Long,CompletionType> completionIds = new HashMap<Long, CompletionType>();

    public enum CompletionType {
        Enqueued("e"),
        ForceEnqueued("f");

        String value;

        CompletionType(String value) {
            this.value = value;
        }

        /**
         * Scans the codes in turn and returns null for an unknown code such as "x", which the
         * constructor then maps to Enqueued.
         */
        static CompletionType resolve(String value) {
            for (CompletionType t : CompletionType.values()) {
                if (t.value.equals(value)) {
                    return t;
                }
            }
            return null;
        }
    }

    public ComBusRewardAnnouncementMsg(String messageType, JSONObject messageBody) {
        super(messageType, messageBody);

        try {
            // If "completion_ids" is missing, the map stays empty. A bad key or value ends the
            // loop: ids put before it stay in the map, later ones are dropped, and the exception
            // is only logged.
            JSONObject source = messageBody.getJSONObject(KEY_COMPLETION_IDS);

            Iterator<String> iterator = source.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                long id = Long.parseLong(key);
                String val = source.getString(key);
                CompletionType ctype = CompletionType.resolve(val);
                if (ctype == null) {
                    logger.e("unable to resolve " + val + " to CompletionType, use enqueue");
                    ctype = CompletionType.Enqueued;
                }
                completionIds.put(id, ctype);
            }
        } catch (JSONException ex) {
            logger.e(ex);
        } catch (NumberFormatException ex) {
            logger.e(ex);
        }
    }

    public HashMap<Long,CompletionType> getCompletionIds() {
        // Returns a shallow copy, so callers can change the returned map without touching this
        // message.
        return new HashMap<Long,CompletionType>(completionIds);
    }

    public static interface Delegate {
        void gotMessage(ComBusRewardAnnouncementMsg message);
    }

    public static void subscribe(Router router, final Delegate delegate) {
        router.registerForMessage(TYPE_REWARD_AVAILABLE, new Router.Delegate() {

            @Override
            public void gotMessage(String messageType, JSONObject messageBody) {
                delegate.gotMessage(new ComBusRewardAnnouncementMsg(messageType, messageBody));
            }
        });
    }
}
