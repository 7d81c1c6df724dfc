package com.obrorio.android.internal;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Tells the engine about the SDK's own activities (the web, video and third-party containers) and
 * about rewards issued by the web container. Listeners are called on the ObrorioThread.
 */
public interface UiController {
    void addStateChangeListener(OnActivityStateChangeListener listener);

    /**
     * May be called from inside a listener's callback.
     */
    void removeStateChangeListener(OnActivityStateChangeListener listener);

    void addRewardIssuedListener(OnRewardReceivedListener listener);

    interface OnActivityStateChangeListener {
        /**
         * Creation reports only the class, destruction the instance. AdColonyManager reports the
         * app's activity for both when an ad starts and ends.
         */
        void onActivityCreated(Class<? extends Activity> activityClass);

        void onActivityDestroyed(Activity activity);
    }

    interface OnRewardReceivedListener {
        /**
         * @param data {"rewards":[{"reward_id":..,"amount":..,"completion_ids":"1,2"}]}
         */
        void onRewardReceived(JSONObject data);
    }
}
