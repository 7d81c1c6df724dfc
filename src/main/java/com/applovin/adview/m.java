/*
 * Runnable that keeps a video view error code and extra value; when run, it logs both as an error
 * and calls f() on the object reached through owner l.
 */
package com.applovin.adview;

class m implements Runnable {
    final int a;
    final int b;
    final l c;

    m(l owner, int errorCode, int errorExtra) {
        this.c = owner;
        this.a = errorCode;
        this.b = errorExtra;
    }

    @Override
    public void run() {
        this.c.a.d.e("AppLovinInterstitialActivity", "Video view error (" + this.a + "," + this.b + ") - showing close button.");
        this.c.a.f();
    }
}
