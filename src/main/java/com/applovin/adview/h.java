/*
 * Runnable that captures a request code and UUID at construction and, when run, passes both
 * unchanged to the activity's a(int, UUID).
 */
package com.applovin.adview;

import java.util.UUID;

class h implements Runnable {
    final int a;
    final UUID b;
    final AppLovinInterstitialActivity c;

    h(AppLovinInterstitialActivity activity, int requestCode, UUID requestId) {
        this.c = activity;
        this.a = requestCode;
        this.b = requestId;
    }

    @Override
    public void run() {
        this.c.a(this.a, this.b);
    }
}
