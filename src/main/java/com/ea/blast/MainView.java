/*
 * Owns the OpenGL ES 2.0 surface and forwards its lifecycle to the engine. The renderer callbacks
 * and onDestroy run native code on the GL thread. The native key, keyboard and touch methods are
 * called by the input classes through the activity's view.
 */
package com.ea.blast;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.ea.game.madden.DeviceMetrics;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL view the engine draws into. Its renderer hands the surface and frame events to the engine
 * on the GL thread; keys and touches reach the engine through the handlers below.
 */
public class MainView extends GLSurfaceView
{
	public native void NativeOnSurfaceCreated();
	public native void NativeOnSurfaceChanged(int width, int height);
	public native void NativeOnDrawFrame();
	public native void NativeOnDestroy();
	public native boolean NativeOnKeyDown(int keyCode, int unicodeChar);
	public native boolean NativeOnKeyUp(int keyCode, int unicodeChar);
	public native void NativeOnKeyboardStateChanged(boolean hardKeyboardVisible);
	public native void NativeOnTouch(int action, int pointerId, float x, float y);

	final Renderer mRenderer = new Renderer()
	{
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			// Runs before the engine hears of the surface, while the new context is current on the
			// GL thread.
			DeviceMetrics.initGpuMetrics(gl);
			NativeOnSurfaceCreated();
		}

		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
			NativeOnSurfaceChanged(width, height);
		}

		public void onDrawFrame(GL10 gl)
		{
			NativeOnDrawFrame();
		}
	};

	public MainView(Context context)
	{
		super(context);
		// The client version has to be chosen before setRenderer starts the GL thread.
		setEGLContextClientVersion(2);
		setRenderer(mRenderer);
	}

	/**
	 * Called from the activity's onDestroy: the engine releases its GL resources on the GL thread.
	 */
	public void onDestroy()
	{
		// Queued rather than called directly, so the release runs on the GL thread that owns the
		// context.
		queueEvent(new Runnable()
		{
			public void run()
			{
				NativeOnDestroy();
			}
		});
	}
}
