/*
 * Static pass-throughs to the engine's music player. Each Java call maps one-to-one to its native
 * counterpart with no state or checks of its own, so keeping the calls in order is up to the
 * caller.
 */
package com.ea.EAMAudio;

/**
 * The engine's music player over the audio core: the activity starts it, pauses and resumes it with
 * the app, and shuts it down when the app ends.
 */
public class EAMAudioCoreWrapper
{
	private static native void NativeInit();
	private static native void NativePause();
	private static native void NativeResume();
	private static native void NativeShutdown();

	public static void init()
	{
		NativeInit();
	}

	public static void pause()
	{
		NativePause();
	}

	public static void resume()
	{
		NativeResume();
	}

	public static void shutdown()
	{
		NativeShutdown();
	}
}
