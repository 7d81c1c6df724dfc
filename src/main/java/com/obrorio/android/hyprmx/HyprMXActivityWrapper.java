/*
 * Hosts a HyprMX offer presentation in its own activity and relays the outcome. onCreate forwards
 * the lifecycle to HyprMXHelper, reports creation to UiControllerBufferedDecorator and shows the
 * presentation held by HyprMXWrapper. Activity results and back presses are also forwarded to
 * HyprMXHelper. Each of the four offer outcomes notifies the finished listener registered on
 * HyprMXManager and closes the activity; a completed offer reports its reward first.
 */
package com.obrorio.android.hyprmx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.hyprmx.android.sdk.HyprMXHelper;
import com.hyprmx.android.sdk.HyprMXPresentation;
import com.hyprmx.android.sdk.api.data.Offer;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.views.UiControllerBufferedDecorator;

public class HyprMXActivityWrapper extends Activity implements HyprMXHelper.HyprMXListener {

    HyprMXPresentation presentation = null;

    private Logger logger = Logger.getRootLogger().createChildLogger(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.d("hyprmx - activity onCreate");
        super.onCreate(savedInstanceState);
        HyprMXHelper.handleOnCreate(this, savedInstanceState);

        UiControllerBufferedDecorator.getInstance().onSdkActivityCreated(this.getClass());
        // The presentation is fetched from a static holder; when it is null, nothing is shown and
        // only an error is logged.
        presentation = HyprMXWrapper.getPresentation();

        if (presentation != null) {
            logger.d("hyprmx - presentation.show");
            // isEnabled only affects logging; show is called either way.
            if (presentation.isEnabled()) {
                logger.d("hyprmx - presentation enabled");
            }
            presentation.show(this);
        } else {
            logger.e("hyprmx - presentation null");
        }
        logger.d("hyprmx - onCreate done");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.d("hyprmx - onActivityResult requestCode: " + String.valueOf(requestCode) + " resultCode: " + String.valueOf(resultCode));
        // Passes this activity as the HyprMXListener for the result being processed.
        HyprMXHelper.processActivityResult(this, requestCode, resultCode, data, this);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        logger.d("hyprmx - onBackPressed");
        HyprMXHelper.handleOnBackPressed();
        super.onBackPressed();
    }

    @Override
    public void onOfferCompleted(Offer offer) {
        String rewardTitle = offer.getRewardId();
        Integer rewardValue = offer.getRewardQuantity();
        logger.d("hyprmx - onOfferCompleted - title: " + rewardTitle + " value: " + rewardValue);
        // The reward goes out before the finished notice, with the offer's reward id passed as the
        // title.
        notifyRewardListener(rewardTitle, rewardValue);
        notifyOfferFinishedListener();
        finish();
    }

    @Override
    public void onOfferCancelled(Offer offer) {
        logger.d("hyprmx - onOfferCancelled");
        notifyOfferFinishedListener();
        finish();
    }

    @Override
    public void onNoContentAvailable() {
        logger.d("hyprmx - onNoContentAvailable");
        notifyOfferFinishedListener();
        finish();
    }

    @Override
    public void onUserOptedOut() {
        logger.d("hyprmx - onUserOptedOut");
        notifyOfferFinishedListener();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logger.d("hyprmx - activity onDestroy");
        // Destruction is reported with the instance, whereas creation was reported by class.
        UiControllerBufferedDecorator.getInstance().onSdkActivityDestroyed(this);
    }

    private void notifyRewardListener(String title, int value) {
        // Listeners are read from HyprMXManager on each call and skipped when unset.
        HyprMXManager.HyprMXRewardListener listener = HyprMXManager.getRewardListener();
        if (listener != null) {
            listener.onReward(title, value);
        }
    }

    private void notifyOfferFinishedListener() {
        HyprMXManager.HyprMXOfferFinishedListener listener = HyprMXManager.getOfferFinishedListener();
        if (listener != null) {
            listener.onOfferFinished();
        }
    }
}
