package com.applovin.adview;

import java.util.UUID;

class h implements Runnable {
    final int a;
    final UUID b;
    final AppLovinInterstitialActivity c;

    /**
     * Holds the request code and id so a(int, UUID) can be called later with the same values.
     */
    h(AppLovinInterstitialActivity activity2, int requestCode2, UUID requestId2) {
        this.c = activity2;
        this.a = requestCode2;
        this.b = requestId2;
    }

    @Override
    public void run() {
        this.c.a(this.a, this.b);
    }
}
