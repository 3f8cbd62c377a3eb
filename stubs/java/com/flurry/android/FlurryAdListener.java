package com.flurry.android;

/**
 * Stand-in for the Flurry SDK's ad listener: the callbacks that FlurryAds makes for an ad space.
 */
public interface FlurryAdListener {
	void spaceDidReceiveAd(String adSpace);
	boolean shouldDisplayAd(String adSpace, FlurryAdType adtype);
	void onAdClicked(String adSpace);
	void onAdClosed(String adSpace);
	void onAdOpened(String adSpace);
	void onApplicationExit(String adSpace);
	void onRenderFailed(String adSpace);
	void onVideoCompleted(String adSpace);
	void spaceDidFailToReceiveAd(String adSpace);
}
