/*
 * Shows one ad as a dialog. The constructor fills a SpotInfo from the ad JSON, scheduleInit posts
 * run to the main looper after the spot's delay, and run decodes the cached image, builds the
 * panel, shows the dialog, records the show time and tells the listener. close cancels a pending
 * show and dismisses a shown dialog, and every dismissal reaches onDismiss and the listener's
 * onAdClosed. A subclass chooses the picture by overriding imageUrl.
 */
package net.evlara.android.interstitial;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import net.evlara.android.base.common.util.StringUtil;
import net.evlara.android.base.core.log.SdkLog;
import net.evlara.android.interstitial.assets.CacheManager;
import net.evlara.android.interstitial.assets.Strings;
import net.evlara.android.interstitial.model.SpotInfo;
import net.evlara.android.interstitial.track.TrackManager;

import org.json.JSONObject;

/**
 * The picture interstitial: a dialog with the ad's cached picture, its name and text, and a close
 * button. A click on the picture tracks the ad's url.
 */
class AdDialog implements Runnable, View.OnClickListener, DialogInterface.OnDismissListener {

	/**
	 * Protected so a subclass's imageUrl can pick another field of the spot.
	 */
	protected final SpotInfo spot = new SpotInfo();
	private final Context context;
	private final InterstitialListener listener;
	/**
	 * Bound to the main looper, so run builds and shows the dialog on the UI thread whatever
	 * thread calls scheduleInit.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Stays -1 until setAnimationType is called; run animates only for Interstitial.ANIM_SIMPLE or
	 * ANIM_ADVANCE.
	 */
	private int animationType = -1;
	private Dialog dialog;
	private Button closeButton;

	AdDialog(Context context, JSONObject json, InterstitialListener listener) {
		this.context = context;
		this.listener = listener;
		spot.fromJson(json);
	}

	public void setAnimationType(int type) {
		animationType = type;
	}

	/**
	 * Shows the ad after its delay.
	 */
	public void scheduleInit() {
		handler.postDelayed(this, spot.delay);
	}

	public boolean isShown() {
		return dialog != null && dialog.isShowing();
	}

	public boolean close() {
		// Removing the callback first cancels a show still waiting for its delay, so a close
		// before the delay keeps the dialog from ever appearing and then returns false.
		handler.removeCallbacks(this);
		if (!isShown())
			return false;
		dialog.dismiss();
		return true;
	}

	protected String imageUrl() {
		return spot.pic;
	}

	@Override
	public void run() {
		File file = CacheManager.getCacheFile(context, imageUrl());
		// A missing cache file and an undecodable one both leave bitmap null and end in
		// showFailed, with no dialog built.
		Bitmap bitmap = file == null ? null : BitmapFactory.decodeFile(file.getPath());
		if (bitmap == null) {
			SdkLog.debug(Strings.msgSpotNotReady());
			if (listener != null)
				listener.showFailed();
			return;
		}
		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(Color.WHITE);
		ImageView image = new ImageView(context);
		image.setImageBitmap(bitmap);
		image.setAdjustViewBounds(true);
		image.setOnClickListener(this);
		panel.addView(image);
		addText(panel, spot.name);
		// Falls back to the tips when the content is empty; addText skips empty text, so no second
		// line appears when both are empty.
		addText(panel, StringUtil.isEmpty(spot.content) ? spot.tips : spot.content);
		closeButton = new Button(context);
		closeButton.setText("Close");
		closeButton.setOnClickListener(this);
		panel.addView(closeButton);
		if (animationType == Interstitial.ANIM_SIMPLE || animationType == Interstitial.ANIM_ADVANCE) {
			// Simple fades the panel in from transparent; advance grows it from half size about
			// its centre; both run for 300 ms.
			Animation anim = animationType == Interstitial.ANIM_SIMPLE ? new AlphaAnimation(0f, 1f)
					: new ScaleAnimation(0.5f, 1f, 0.5f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setDuration(300);
			panel.startAnimation(anim);
		}
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(panel);
		dialog.setOnDismissListener(this);
		dialog.show();
		SdkLog.debug(Strings.msgShowInterstitial());
		// The show time is written with commit, so it is on disk before showSuccess is called.
		context.getSharedPreferences(Interstitial.prefsName, Context.MODE_PRIVATE).edit()
				.putLong(Strings.getLastShowTimeKey(), System.currentTimeMillis()).commit();
		if (listener != null)
			listener.showSuccess();
	}

	private void addText(LinearLayout panel, String text) {
		if (StringUtil.isEmpty(text))
			return;
		TextView view = new TextView(context);
		view.setText(text);
		view.setTextColor(Color.BLACK);
		panel.addView(view);
	}

	@Override
	public void onClick(View v) {
		// The picture and the close button share this listener, so the button is told apart by
		// identity and any other view counts as an ad click.
		if (v == closeButton) {
			close();
			return;
		}
		if (listener != null)
			listener.onAdClick();
		// The click does not close the dialog; it only reports the click and tracks the spot's
		// url, app and id.
		TrackManager.track(context, spot.url, true, spot.app, spot.id, 0);
	}

	@Override
	public void onDismiss(DialogInterface d) {
		// Called for each dismissal, whether by close, the button or the back key, so onAdClosed
		// follows every dialog that was shown.
		if (listener != null)
			listener.onAdClosed();
	}
}
