// Stand-in for the HyprMX ad SDK's helper (the real SDK is an outside ad service): only what
// com.obrorio.android.hyprmx.HyprMXManager looks up and its wrappers call.
package com.hyprmx.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.hyprmx.android.sdk.api.data.Offer;
import com.hyprmx.android.sdk.utility.OfferHolder;

public class HyprMXHelper {
    private static HyprMXHelper instance;
    // The offer HyprMXPresentation.show put on screen, until its result comes back.
    static Offer shownOffer;

    public interface HyprMXListener {
        void onOfferCompleted(Offer offer);

        void onOfferCancelled(Offer offer);

        void onNoContentAvailable();

        void onUserOptedOut();
    }

    public static HyprMXHelper getInstance() {
        return instance;
    }

    public static HyprMXHelper getInstance(Context context, String distributorId, String propertyId, String userId) {
        instance = new HyprMXHelper();
        return instance;
    }

    public static void resetInstance() {
        instance = null;
    }

    public static void handleOnCreate(Activity activity, Bundle savedInstanceState) {
    }

    /**
     * Reports the result of the offer activity that HyprMXPresentation.show started: a completed
     * offer is used up.
     */
    public static void processActivityResult(Activity activity, int requestCode, int resultCode, Intent data, HyprMXListener listener) {
        if (requestCode != OfferActivity.REQUEST_CODE) {
            return;
        }
        Offer offer = shownOffer;
        shownOffer = null;
        if (offer == null) {
            listener.onNoContentAvailable();
        } else if (resultCode == Activity.RESULT_OK) {
            OfferHolder.removeOffer(offer);
            listener.onOfferCompleted(offer);
        } else {
            listener.onOfferCancelled(offer);
        }
    }

    public static void handleOnBackPressed() {
    }
}
