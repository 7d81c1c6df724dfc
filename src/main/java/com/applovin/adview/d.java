/*
 * Runnable that keeps a media player error code and extra value; when run, it logs both as an
 * error and calls f() on the object reached through owner c.
 */
package com.applovin.adview;

class d implements Runnable {
    final int a;
    final int b;
    final c c;

    d(c owner, int errorCode, int errorExtra) {
        this.c = owner;
        this.a = errorCode;
        this.b = errorExtra;
    }

    @Override
    public void run() {
        this.c.a.a.d.e("AppLovinInterstitialActivity", "Media player error (" + this.a + "," + this.b + ") - showing close button.");
        this.c.a.a.f();
    }
}
