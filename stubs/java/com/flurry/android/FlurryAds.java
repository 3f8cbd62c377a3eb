package com.flurry.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Stand-in for the Flurry SDK's ads: the ad network is not rebuilt. A fetch always succeeds and is
 * answered on the main thread; a displayed ad is a placeholder of one colour with the ad space's
 * name, the whole screen for FULLSCREEN, a strip at the top or bottom for a banner. A tap closes it.
 */
public class FlurryAds {

	static FlurryAdListener listener;
	static HashMap<String, FlurryAdSize> sizes = new HashMap<String, FlurryAdSize>();
	static HashMap<String, View> placeholders = new HashMap<String, View>();

	public static void setAdListener(FlurryAdListener adlistener) {
		listener = adlistener;
	}

	public static void initializeAds(Context context) {
	}

	/**
	 * In this stub a fetch never fails and reaches no network: it always posts spaceDidReceiveAd
	 * to the main looper. The real SDK can answer with spaceDidFailToReceiveAd instead.
	 */
	public static void fetchAd(Context context, final String adspace, ViewGroup group, FlurryAdSize size) {
		Log.i("FlurryAds", "fetchAd " + adspace + " " + size);
		sizes.put(adspace, size);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.spaceDidReceiveAd(adspace);
			}
		});
	}

	public static void displayAd(Context context, final String adspace, final ViewGroup group) {
		FlurryAdSize size = sizes.get(adspace);
		boolean fullscreen = size == FlurryAdSize.FULLSCREEN;
		if (!listener.shouldDisplayAd(adspace, fullscreen ? FlurryAdType.FULLSCREEN : FlurryAdType.BANNER))
		{
			return;
		}

		final TextView ad = new TextView(context);
		ad.setText(adspace);
		ad.setGravity(Gravity.CENTER);
		ad.setTextColor(fullscreen ? Color.WHITE : Color.BLACK);
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.GRAY));
		background.addState(new int[0], new ColorDrawable(fullscreen ? Color.rgb(0x20, 0x30, 0x80) : Color.rgb(0xff, 0xc0, 0x40)));
		ad.setBackground(background);
		ad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeAd(v.getContext(), adspace, group);
				listener.onAdClosed(adspace);
			}
		});

		int height = fullscreen ? ViewGroup.LayoutParams.MATCH_PARENT : (int) (50 * context.getResources().getDisplayMetrics().density);
		ViewGroup.LayoutParams params;
		if (group instanceof RelativeLayout)
		{
			RelativeLayout.LayoutParams relative = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
			relative.addRule(size == FlurryAdSize.BANNER_TOP ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
			params = relative;
		}
		else
		{
			params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, size == FlurryAdSize.BANNER_BOTTOM ? Gravity.BOTTOM : Gravity.TOP);
		}
		placeholders.put(adspace, ad);
		group.addView(ad, params);
	}

	public static void removeAd(Context context, String adspace, ViewGroup group) {
		View ad = placeholders.get(adspace);
		if (ad != null && ad.getParent() == group)
		{
			group.removeView(ad);
			placeholders.remove(adspace);
		}
	}
}
