// Stand-in for the AdColony ad SDK's reward of a V4VC ad.
package com.jirbo.adcolony;

public class AdColonyV4VCReward {
    private final String name;
    private final int amount;

    AdColonyV4VCReward(String name, int amount) {
        this.name = name;
        this.amount = amount;
    }

    public boolean success() {
        // AdColony can report failure; this stub never does.
        return true;
    }

    public String name() {
        return name;
    }

    public int amount() {
        return amount;
    }
}
