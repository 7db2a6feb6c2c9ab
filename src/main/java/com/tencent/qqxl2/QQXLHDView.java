package com.tencent.qqxl2;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The OpenGL view: the renderer hands surface creation, size and each frame to the engine, and
 * the touches go to the engine as well.
 */
public class QQXLHDView extends GLSurfaceView
{
	public QQXLHDView(Context context)
	{
		super(context);
		// GLSurfaceView calls the renderer on its GL thread, so the engine's surface and frame
		// calls come from there, not the UI thread.
		setRenderer(new Renderer()
		{
			public void onSurfaceCreated(GL10 gl, EGLConfig config)
			{
				QQXLHDNativeLib.lib_instance.GameSurfaceCreated();
			}

			public void onSurfaceChanged(GL10 gl, int width, int height)
			{
				QQXLHDNativeLib.lib_instance.GameSurfaceChanged(width, height);
			}

			public void onDrawFrame(GL10 gl)
			{
				QQXLHDNativeLib.lib_instance.GameDrawFrame();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Only the first pointer's position is passed. Returning true keeps the rest of the
		// gesture coming here.
		QQXLHDNativeLib.lib_instance.GameTouchEvent(event.getActionMasked(), event.getX(), event.getY());
		return true;
	}
}
