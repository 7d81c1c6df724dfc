package com.applovin.impl.adview;

import android.content.Context;
import android.widget.Button;

/**
 * Stand-in for the ad SDK's control view (the ad SDK is an ad service and is not rebuilt):
 * a plain button with a word on it.
 */
public class u extends Button {
    public u(Context context, String word) {
        super(context);
        setText(word);
    }
}
