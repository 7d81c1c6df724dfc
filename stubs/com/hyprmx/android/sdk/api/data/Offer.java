// Stand-in for the HyprMX ad SDK's offer: the reward it gives.
package com.hyprmx.android.sdk.api.data;

public class Offer {
    private final String rewardId;
    private final Integer rewardQuantity;

    public Offer(String rewardId, Integer rewardQuantity) {
        this.rewardId = rewardId;
        this.rewardQuantity = rewardQuantity;
    }

    public String getRewardId() {
        return rewardId;
    }

    public Integer getRewardQuantity() {
        return rewardQuantity;
    }
}
