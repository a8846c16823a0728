/*
 * Implements the preserver with a single GLSurfaceView flag, set on the view that is passed in.
 */
package com.ea.game.madden;

import com.ea.blast.MainView;

/**
 * Asks the GL view to keep its EGL context while paused (API 11 and up), so the engine's textures
 * survive a trip to the background.
 */
public class ContextPreserver implements ContextPreserverInterface
{
	public void preserve(MainView view)
	{
		view.setPreserveEGLContextOnPause(true);
	}
}
