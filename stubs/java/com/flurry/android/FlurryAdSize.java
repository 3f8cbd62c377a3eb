package com.flurry.android;

/**
 * Stand-in for the Flurry SDK's ad sizes.
 */
public enum FlurryAdSize {
	FULLSCREEN, BANNER_TOP, BANNER_BOTTOM
}
