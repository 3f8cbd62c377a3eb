package com.flurry.android;

/**
 * Stand-in for the Flurry SDK's ad types, as handed to FlurryAdListener.shouldDisplayAd.
 */
public enum FlurryAdType {
	BANNER, FULLSCREEN
}
