// Stand-in for the HyprMX ad SDK's offer holder: it has no offers of its own, only those a test
// gives it with addOffer.
package com.hyprmx.android.sdk.utility;

import com.hyprmx.android.sdk.api.data.Offer;
import com.hyprmx.android.sdk.api.data.OffersAvailableResponse;

import java.util.ArrayList;
import java.util.List;

public class OfferHolder {
    private static final List<Offer> offers = new ArrayList<Offer>();

    public interface OnOffersAvailableResponseReceivedListener {
        void onOffersAvailable(OffersAvailableResponse response);

        void onNoOffersAvailable(OffersAvailableResponse response);

        void onError(int code);
    }

    public static synchronized void addOffer(Offer offer) {
        offers.add(offer);
    }

    public static synchronized Offer firstOffer() {
        return offers.isEmpty() ? null : offers.get(0);
    }

    public static synchronized void removeOffer(Offer offer) {
        offers.remove(offer);
    }
}
