// Stand-in for the HyprMX ad SDK's presentation: it answers from the offers a test gave to
// OfferHolder.addOffer, and shows the first one in OfferActivity.
package com.hyprmx.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.hyprmx.android.sdk.api.data.OffersAvailableResponse;
import com.hyprmx.android.sdk.utility.OfferHolder;

import java.util.List;

public class HyprMXPresentation {

    public void prepare(OfferHolder.OnOffersAvailableResponseReceivedListener listener) {
        if (OfferHolder.firstOffer() != null) {
            listener.onOffersAvailable(new OffersAvailableResponse());
        } else {
            listener.onNoOffersAvailable(new OffersAvailableResponse());
        }
    }

    public void setRewards(List<HyprMXReward> rewards) {
    }

    public void show(Context context) {
        HyprMXHelper.shownOffer = OfferHolder.firstOffer();
        ((Activity) context).startActivityForResult(new Intent(context, OfferActivity.class), OfferActivity.REQUEST_CODE);
    }

    public boolean isEnabled() {
        return true;
    }
}
