// Stand-in for the AdColony ad SDK's rewarded (V4VC) ad: it shows nothing; an ad of a configured
// zone starts, then finishes on the next main-looper turn, with the reward a test asked for.
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;

public class AdColonyV4VCAd {
    private final String zoneId;
    private AdColonyAdListener listener;

    public AdColonyV4VCAd(String zoneId) {
        this.zoneId = zoneId;
    }

    /**
     * AdColony shows a confirmation dialog before the ad; this stub shows none.
     */
    public AdColonyV4VCAd withConfirmationDialog() {
        return this;
    }

    public AdColonyV4VCAd withResultsDialog() {
        return this;
    }

    public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        if (!AdColony.zoneIds.contains(zoneId)) {
            listener.onAdColonyAdAttemptFinished(this);
            return;
        }
        listener.onAdColonyAdStarted(this);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdColonyV4VCReward reward = AdColony.nextReward;
                AdColony.nextReward = null;
                if (reward != null) {
                    for (AdColonyV4VCListener l : AdColony.v4vcListeners) {
                        l.onAdColonyV4VCReward(reward);
                    }
                }
                listener.onAdColonyAdAttemptFinished(AdColonyV4VCAd.this);
            }
        });
    }
}
