// Stand-in for the AdColony ad SDK's ad listener interface.
package com.jirbo.adcolony;

public interface AdColonyAdListener {
    void onAdColonyAdStarted(AdColonyV4VCAd ad);

    void onAdColonyAdAttemptFinished(AdColonyV4VCAd ad);
}
