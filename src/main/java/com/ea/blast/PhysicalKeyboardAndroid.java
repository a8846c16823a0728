/*
 * Filters key events before they reach the engine and reports changes to the hardware keyboard.
 * Every method reaches the engine through the activity's GL view, so that view must already exist.
 */
package com.ea.blast;

import android.content.res.Configuration;
import android.view.KeyEvent;

/**
 * Hands key presses and the hardware keyboard's state to the engine. The volume keys are left to
 * the system, which turns the music stream up and down.
 */
class PhysicalKeyboardAndroid
{
	public boolean OnKeyDown(int keyCode, KeyEvent event)
	{
		if (isVolumeKey(keyCode)) return false;

		MainActivity.instance.mGLView.NativeOnKeyDown(keyCode, event.getUnicodeChar());
		// The event counts as consumed whatever the engine answers, because the native result is
		// not used.
		return true;
	}

	public boolean OnKeyUp(int keyCode, KeyEvent event)
	{
		if (isVolumeKey(keyCode)) return false;

		MainActivity.instance.mGLView.NativeOnKeyUp(keyCode, event.getUnicodeChar());
		return true;
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
		// Only HARDKEYBOARDHIDDEN_NO counts as visible, so an undefined state reports false.
		MainActivity.instance.mGLView.NativeOnKeyboardStateChanged(
			newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO);
	}

	private static boolean isVolumeKey(int keyCode)
	{
		return keyCode == KeyEvent.KEYCODE_VOLUME_UP
			|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
			|| keyCode == KeyEvent.KEYCODE_VOLUME_MUTE;
	}
}
