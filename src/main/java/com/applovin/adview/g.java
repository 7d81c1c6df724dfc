/*
 * Runnable that compares one view against the activity's x and z fields and calls j() or l() on a
 * match, doing nothing otherwise.
 */
package com.applovin.adview;

import com.applovin.impl.adview.u;

class g implements Runnable {
    final AppLovinInterstitialActivity b;
    final u a;

    g(AppLovinInterstitialActivity activity, u adView) {
        this.b = activity;
        this.a = adView;
    }

    @Override
    public void run() {
        // x is checked first, so a view equal to both only triggers j().
        if (this.a.equals(this.b.x)) {
            this.b.j();
        } else if (this.a.equals(this.b.z)) {
            this.b.l();
        }
    }
}
