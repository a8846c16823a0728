// Stands in for the native engine (not part of this source): the engine's orientation and
// orientation-lock constants, distinct small numbers unless a system property sets them.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.ea.blast.DisplayAndroidDelegate")
public class EngineDisplayAndroidDelegate
{
	@Implementation
	protected static int NativeGetOrientationUnknown()
	{
		return Integer.getInteger("engine.orientationUnknown", 0);
	}

	@Implementation
	protected static int NativeGetOrientationNormal()
	{
		return Integer.getInteger("engine.orientationNormal", 1);
	}

	@Implementation
	protected static int NativeGetOrientationRotatedRight()
	{
		return Integer.getInteger("engine.orientationRotatedRight", 2);
	}

	@Implementation
	protected static int NativeGetOrientationUpsideDown()
	{
		return Integer.getInteger("engine.orientationUpsideDown", 3);
	}

	@Implementation
	protected static int NativeGetOrientationRotatedLeft()
	{
		return Integer.getInteger("engine.orientationRotatedLeft", 4);
	}

	@Implementation
	protected static int NativeGetDisplayOrientationLockUnknown()
	{
		return Integer.getInteger("engine.displayOrientationLockUnknown", 0);
	}

	@Implementation
	protected static int NativeGetDisplayOrientationLocked()
	{
		return Integer.getInteger("engine.displayOrientationLocked", 1);
	}

	@Implementation
	protected static int NativeGetDisplayOrientationUnlocked()
	{
		return Integer.getInteger("engine.displayOrientationUnlocked", 2);
	}
}
