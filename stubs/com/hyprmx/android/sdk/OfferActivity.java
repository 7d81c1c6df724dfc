// Stand-in for the HyprMX ad SDK's offer screen: it names the offer; "Done" completes it, Back
// cancels it.
package com.hyprmx.android.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hyprmx.android.sdk.api.data.Offer;

public class OfferActivity extends Activity {
    static final int REQUEST_CODE = 0x4d58;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        setContentView(container);

        TextView text = new TextView(this);
        Offer offer = HyprMXHelper.shownOffer;
        text.setText(offer == null ? "No offer" : "Offer: " + offer.getRewardQuantity() + " " + offer.getRewardId());
        container.addView(text);

        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        container.addView(done);
    }
}
