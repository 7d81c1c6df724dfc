package com.obrorio.android.adcolony;

/**
 * What AdColonyV4VAdWrapper hands on from the ad SDK's ad listener.
 */
interface AdColonyAdListenerWrapper {
    /**
     * AdColonyManager reports these as the creation and destruction of an SDK activity.
     */
    void onAdColonyAdStarted(AdColonyV4VAdWrapper ad);

    void onAdColonyAdAttemptFinished(AdColonyV4VAdWrapper ad);
}
