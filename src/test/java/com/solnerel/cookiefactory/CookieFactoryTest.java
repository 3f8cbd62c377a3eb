/*
 * Robolectric tests of the activity, the game view and the static bridge methods. Each test starts
 * from a fresh launch by CookieFactoryLaunch.start, after start has reset the static fields the
 * tests rely on. The tests then drive lifecycle, focus, surface, frame, touch and ad events. They
 * check results through the log lines tagged cookiefactory, which stand for calls into the game,
 * and FlurryAgent, or through the view tree and the activity's static state.
 */
package com.solnerel.cookiefactory;

import static com.solnerel.cookiefactory.CookieFactoryLaunch.drawframes;
import static com.solnerel.cookiefactory.CookieFactoryLaunch.tapad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceAudio.class)
public class CookieFactoryTest {

	ActivityController<CookieFactoryActivity> controller;
	CookieFactoryActivity activity;
	CookieFactoryView view;

	@Before
	public void start() {
		// A Java Timer cannot schedule again once cancelled, and stoptimer cancels it after every
		// test, so each launch needs a new one.
		CookieFactoryActivity.timertasktimer = new Timer();
		// Puts the state back at first start so that every test goes through the launch path with
		// its init and startup ad.
		CookieFactoryActivity.current_state = CookieFactoryActivity.GLOBAL_STATE_FIRST_START;
		// Keeps a frame before the surface is set up on renderclear, which
		// framesrenderonlyoncethesurfaceissetup checks.
		CookieFactoryActivity.gamecanrender = false;
		// Makes assethandlesstartatoneandarenotreused see handle 1 first, whatever earlier tests
		// opened.
		CookieFactoryLib.nextassetfilehandle = 1;
		// Manufacturer and model reach the initdevice line upper-cased: "Solnerel" and "Oven 2"
		// are expected as "SOLNEREL OVEN 2".
		ShadowBuild.setManufacturer("Solnerel");
		ShadowBuild.setModel("Oven 2");
		controller = CookieFactoryLaunch.start();
		activity = controller.get();
		view = CookieFactoryActivity.view;
	}

	@After
	public void stoptimer() {
		CookieFactoryActivity.timertasktimer.cancel();
	}

	/** The startup ad arrives and the player taps it away. */
	void running() {
		// Idling runs the spaceDidReceiveAd that fetchAd posted, so the startup ad is on top;
		// tapping it and drawing one frame leave the game running.
		idle();
		tapad();
		drawframes(view, 1);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<String> nativecalls() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("cookiefactory"))
		{
			calls.add(item.msg);
		}
		return calls;
	}

	/**
	 * Throws if nothing has been logged under cookiefactory yet, because index -1 is out of range.
	 */
	static String lastcall() {
		List<String> calls = nativecalls();
		return calls.get(calls.size() - 1);
	}

	@Test
	public void audiowithoutabuffersizestartswithminusone() {
		// Zero frames means the device reports no buffer size; the restart reads it again and is
		// expected to pass -1 to the game.
		DeviceAudio.frames = 0;
		controller.pause().stop().restart();
		assertEquals("setaudioframesize -1", lastcall());
	}

	@Test
	public void launchinitsthegameonce() {
		controller.windowFocusChanged(false).windowFocusChanged(true);
		List<String> calls = nativecalls();
		// If init is logged once, indexOf equals lastIndexOf; the two lines after it are expected
		// to be savepath and initdevice, with 800 480 from CookieFactoryLaunch.
		int init = calls.indexOf("init");
		assertEquals(init, calls.lastIndexOf("init"));
		assertEquals("savepath " + activity.getFilesDir().getAbsolutePath(), calls.get(init + 1));
		assertEquals("initdevice 800 480 Android " + Build.VERSION.RELEASE + " SOLNEREL OVEN 2", calls.get(init + 2));
	}

	@Test
	public void startupadshowsthenstartsthegame() {
		idle();
		assertEquals("adshowing CookieFactoryStartup", lastcall());
		// Three children while the startup ad is up; the tap takes it away, leaving two.
		assertEquals(3, CookieFactoryActivity.rootlayout.getChildCount());
		tapad();
		assertEquals(2, CookieFactoryActivity.rootlayout.getChildCount());
		assertEquals(CookieFactoryActivity.GLOBAL_STATE_GAME_RUNNING, CookieFactoryActivity.current_state);
		view.onDrawFrame(null);
		assertTrue(nativecalls().contains("initsurface 800 480"));
	}

	@Test
	public void framesrenderonlyoncethesurfaceissetup() {
		// The startup ad has not been dismissed, so the surface is not set up and the frame only
		// clears.
		view.onDrawFrame(null);
		assertEquals("renderclear", lastcall());
		running();
		assertEquals("render", lastcall());
	}

	@Test
	public void focuslosspausesandregainresumeswithoutad() {
		running();
		controller.windowFocusChanged(false);
		assertEquals("pause false", lastcall());
		assertEquals(CookieFactoryActivity.GLOBAL_STATE_START, CookieFactoryActivity.current_state);
		// Imitates the new GL context after a pause, which the next frame is expected to report to
		// the game as resume true.
		view.onSurfaceCreated(null, null);
		controller.windowFocusChanged(true);
		assertEquals(CookieFactoryActivity.GLOBAL_STATE_GAME_RUNNING, CookieFactoryActivity.current_state);
		drawframes(view, 1);
		assertTrue(nativecalls().contains("resume true"));
		assertEquals("render", lastcall());
	}

	@Test
	public void touchreachesthegame() {
		running();
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 120, 200, 0));
		// ACTION_DOWN is 0 and the single pointer has index 0 and id 0, so onTouchEvent sends one
		// touch call for it with its x and y.
		assertEquals("touch 0 0 120.0 200.0", lastcall());
	}

	@Test
	public void backgoestothegamethenthesystem() {
		running();
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 120, 200, 0));
		// The first back press goes to the game: the activity stays open in low-profile mode, and
		// only the second press finishes it.
		activity.onBackPressed();
		idle();
		assertFalse(activity.isFinishing());
		assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, view.getSystemUiVisibility());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void bannersshowintheircontainersuntilstopped() {
		running();
		// A true second argument is expected to put the banner in overlaylayout; with false, the
		// banner is added to rootlayout as a third child.
		CookieFactoryLib.pb_android_show_ads("top", true);
		idle();
		assertEquals("adshowing top", lastcall());
		assertEquals(1, CookieFactoryActivity.overlaylayout.getChildCount());
		CookieFactoryLib.pb_android_show_ads("bottom", false);
		idle();
		assertEquals("adshowing bottom", lastcall());
		assertEquals(0, CookieFactoryActivity.overlaylayout.getChildCount());
		assertEquals(3, CookieFactoryActivity.rootlayout.getChildCount());
		CookieFactoryLib.pb_android_stop_ads();
		idle();
		assertEquals(2, CookieFactoryActivity.rootlayout.getChildCount());
	}

	@Test
	public void bannersstoppedortoomanyarenotshown() {
		running();
		// The stop runs before idle delivers the posted receive, so this banner must never appear.
		CookieFactoryLib.pb_android_show_ads("stopped", true);
		CookieFactoryLib.pb_android_stop_ads();
		idle();
		for (String adspace : new String[] { "second", "third", "fourth" })
		{
			// Of the banners shown after that, third is expected to appear but fourth is not.
			CookieFactoryLib.pb_android_show_ads(adspace, false);
			idle();
		}
		List<String> calls = nativecalls();
		assertFalse(calls.contains("adshowing stopped"));
		assertTrue(calls.contains("adshowing third"));
		assertFalse(calls.contains("adshowing fourth"));
	}

	@Test
	public void analyticseventsreachflurry() {
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("level", "3");
		CookieFactoryLib.pb_android_analytics_event("levelup", values);
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FlurryAgent");
		// A HashMap with one entry prints as {level=3}.
		assertEquals("logEvent levelup {level=3}", logs.get(logs.size() - 1).msg);
	}

	@Test
	public void launchurlstartsaview() {
		CookieFactoryLib.pb_android_launch_url("https://example.com/cookies");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.com/cookies", intent.getDataString());
	}

	@Test
	public void assetfilesopenreadandclose() {
		// The test asset test.txt holds the 6 bytes of "cookie". A read past its end gives -1.
		int handle = CookieFactoryLib.pb_android_open_assetfile("test.txt");
		assertEquals(6, CookieFactoryLib.pb_android_length_assetfile(handle));
		byte[] buffer = new byte[8];
		assertEquals(6, CookieFactoryLib.pb_android_read_assetfile(handle, buffer, 8));
		assertEquals("cookie", new String(buffer, 0, 6));
		assertEquals(-1, CookieFactoryLib.pb_android_read_assetfile(handle, buffer, 8));
		CookieFactoryLib.pb_android_close_assetfile(handle);
	}

	@Test
	public void assethandlesstartatoneandarenotreused() {
		// A missing file gives -1 and uses up no handle. After handle 1 is closed, the next open
		// gets 2, so handles are not reused.
		assertEquals(-1, CookieFactoryLib.pb_android_open_assetfile("missing.txt"));
		assertEquals(1, CookieFactoryLib.pb_android_open_assetfile("test.txt"));
		CookieFactoryLib.pb_android_close_assetfile(1);
		assertEquals(2, CookieFactoryLib.pb_android_open_assetfile("test.txt"));
	}

	@Test
	public void inactivegamerendersclear() {
		running();
		// While inactive, frames are expected to clear; once active again, they render.
		CookieFactoryLib.pb_android_set_active_state(false);
		drawframes(view, 1);
		assertEquals("renderclear", lastcall());
		CookieFactoryLib.pb_android_set_active_state(true);
		drawframes(view, 1);
		assertEquals("render", lastcall());
	}

	@Test
	public void fullscreenadfailuresstartthegame() {
		activity.spaceDidFailToReceiveAd(CookieFactoryActivity.startupadspace);
		assertEquals(CookieFactoryActivity.GLOBAL_STATE_GAME_RUNNING, CookieFactoryActivity.current_state);
		controller.windowFocusChanged(false);
		// Moving the clock past the serve-again interval, plus a minute, makes the next focus gain
		// wait for an interstitial; fullscreen_timeout is expected to give up on it and run the
		// game.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + CookieFactoryActivity.FULLSCREEN_AD_SERVE_AGAIN_MILLIS + 60000);
		activity.onWindowFocusChanged(true);
		assertEquals(CookieFactoryActivity.GLOBAL_STATE_WAITING_INTERSTITIAL, CookieFactoryActivity.current_state);
		CookieFactoryActivity.fullscreen_timeout();
		assertEquals(CookieFactoryActivity.GLOBAL_STATE_GAME_RUNNING, CookieFactoryActivity.current_state);
	}
}
