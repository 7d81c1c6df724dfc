package com.obrorio.android.views.webcontainer;

import android.os.Bundle;
import android.util.DisplayMetrics;

/**
 * The web container in a dialog-styled window (the manifest gives it a dialog theme) that covers
 * most of the screen.
 */
public class WebContainerPopupActivity extends WebContainerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Sized after super.onCreate has set the content: 90% of the width and 80% of the height,
        // e.g. 1080×1920 gives 972×1536.
        getWindow().setLayout(metrics.widthPixels * 9 / 10, metrics.heightPixels * 8 / 10);
    }
}
