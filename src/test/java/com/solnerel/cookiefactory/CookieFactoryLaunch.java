package com.solnerel.cookiefactory;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric plays the Android system, the window system, the GL thread and the
 * player. The stand-ins' log lines show what the app hands the game and the ad and analytics
 * services.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceAudio.class)
public class CookieFactoryLaunch {

	static final int WIDTH = 800;
	static final int HEIGHT = 480;

	/**
	 * The window system gives the game view its surface. GLSurfaceView's surfaceCreated returns
	 * once its GL thread has made the new GL context.
	 */
	static void showsurface(CookieFactoryView view) {
		SurfaceHolder holder = view.getHolder();
		view.onSurfaceCreated(null, null);
		view.surfaceCreated(holder);
		view.surfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
		view.onSurfaceChanged(null, WIDTH, HEIGHT);
	}

	static void drawframes(CookieFactoryView view, int frames) {
		for (int i = 0; i < frames; i++)
		{
			view.onDrawFrame(null);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * The player taps the ad on top of the game view.
	 */
	static void tapad() {
		CookieFactoryActivity.rootlayout.getChildAt(CookieFactoryActivity.rootlayout.getChildCount() - 1).performClick();
	}

	/**
	 * Launches the activity on today's date, focused and with its surface: the startup ad is being
	 * fetched.
	 */
	static ActivityController<CookieFactoryActivity> start() {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		DeviceAudio.frames = 256;
		ActivityController<CookieFactoryActivity> controller = Robolectric.buildActivity(CookieFactoryActivity.class);
		controller.create().start().resume().visible().windowFocusChanged(true);
		showsurface(CookieFactoryActivity.view);
		return controller;
	}

	@Test
	public void run() {
		ShadowLog.stream = System.out;
		ActivityController<CookieFactoryActivity> controller = start();
		CookieFactoryView view = CookieFactoryActivity.view;
		drawframes(view, 1);

		tapad();
		drawframes(view, 3);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 120, 200, 0));

		// The player leaves the game and comes back.
		controller.windowFocusChanged(false).pause().stop();
		view.surfaceDestroyed(view.getHolder());
		controller.restart().resume().windowFocusChanged(true);
		showsurface(view);
		drawframes(view, 2);

		controller.windowFocusChanged(false).pause().stop().destroy();
	}
}
