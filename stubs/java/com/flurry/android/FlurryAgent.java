package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry SDK's analytics: the analytics service is not rebuilt, so each call writes
 * one line with its arguments to the Android log (tag "FlurryAgent").
 */
public class FlurryAgent {

	static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apikey) {
		Log.i(TAG, "onStartSession " + apikey);
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "onEndSession");
	}

	public static void logEvent(String eventname, Map<String, String> parameters) {
		Log.i(TAG, "logEvent " + eventname + " " + parameters);
	}
}
