// Stand-in for the HyprMX ad SDK's reward description (only constructed by the caller).
package com.hyprmx.android.sdk;

public class HyprMXReward {

    public HyprMXReward(int id, float value, int maximum, String title, int iconId) {
    }
}
