package com.solnerel.cookiefactory;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game view. The SurfaceHolder callbacks run on the UI thread and set the surface flags that
 * CookieFactoryActivity.evaluatewhattodo reads; the Renderer methods run on the GL thread and drive
 * native rendering.
 */
public class CookieFactoryView extends GLSurfaceView implements GLSurfaceView.Renderer {

	public CookieFactoryView(Context context) {
		super(context);
		setRenderer(this);
		setFocusableInTouchMode(true);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		super.surfaceCreated(holder);
		CookieFactoryActivity.havesurface = true;
		CookieFactoryActivity.evaluatewhattodo();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		super.surfaceChanged(holder, format, w, h);
		CookieFactoryActivity.width = w;
		CookieFactoryActivity.height = h;
		CookieFactoryActivity.havesize = true;
		CookieFactoryActivity.evaluatewhattodo();
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		CookieFactoryActivity.havesurface = false;
		CookieFactoryActivity.evaluatewhattodo();
	}
	
	/**
	 * A new GL context: the activity hands contextreset to native resume and clears it.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		CookieFactoryActivity.contextreset = true;
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		if (CookieFactoryActivity.do_resetsurface)
		{
			CookieFactoryActivity.do_resetsurface = false;
			CookieFactoryLib.initsurface(CookieFactoryActivity.width, CookieFactoryActivity.height);
			CookieFactoryActivity.gamecanrender = true;
		}
		
		synchronized (CookieFactoryActivity.class)
		{
			if (CookieFactoryActivity.do_resume)
			{
				CookieFactoryActivity.do_resume = false;
				CookieFactoryLib.resume(CookieFactoryActivity.do_resume_flag);
			}
		}
		
		if (CookieFactoryActivity.gamecanrender && !CookieFactoryActivity.gameatpause && CookieFactoryActivity.appactive)
		{
			CookieFactoryLib.render();
		}
		else
		{
			CookieFactoryLib.renderclear();
		}
	}
	
	/**
	 * Down and up concern the pointer at the action index, a move or cancel every pointer.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		int first = event.getActionIndex();
		int last = first;
		if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_CANCEL)
		{
			last = event.getPointerCount() - 1;
		}
		for (int i = first; i <= last; i++)
		{
			CookieFactoryLib.touch(action, event.getPointerId(i), event.getX(i), event.getY(i));
		}
		return true;
	}
}
