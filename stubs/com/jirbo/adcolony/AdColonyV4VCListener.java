// Stand-in for the AdColony ad SDK's reward listener interface.
package com.jirbo.adcolony;

public interface AdColonyV4VCListener {
    void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
