/*
 * Reads the default display once at construction and works out the device's natural orientation,
 * its width and height in that orientation, and its horizontal and vertical DPI; the getters
 * return these cached values. GetStdOrientation and GetDisplayOrientationLock instead query the
 * display and the system settings on every call. They translate the results into codes that static
 * native methods supply once, when the class is initialized, so the native library must already be
 * loaded by then. The constructor reads MainActivity.instance, so it must run after that
 * activity's onCreate has set it.
 */
package com.ea.blast;

import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

class DisplayAndroidDelegate
{
	// Variables
	private Display	 mDisplay;

	/**
	 * True when the display's unrotated (ROTATION_0) shape is portrait, that is, height at least
	 * width.
	 */
	private final boolean mPortraitByDefault;
	private final float mDpiX;
	private final float mDpiY;
	/**
	 * Width and height in the natural orientation; they stay the same whatever the current
	 * rotation.
	 */
	private final int mDefaultWidth;
	private final int mDefaultHeight;

	// Methods
	DisplayAndroidDelegate()
	{
		// Obtain the default display
		mDisplay = MainActivity.instance.getWindowManager().getDefaultDisplay();

		DisplayMetrics displayMetrics = new DisplayMetrics();
		// The metrics give the size for the current rotation, so width and height swap when the
		// display is turned sideways.
		mDisplay.getMetrics(displayMetrics);
		
		// The natural orientation is portrait when the current dimensions are portrait
		// and the display is not rotated sideways, or the other way round.
		int currentOrientation = mDisplay.getOrientation();
		boolean orientationIsSideWays = (currentOrientation == Surface.ROTATION_90 || currentOrientation == Surface.ROTATION_270);
		int currentWidth = displayMetrics.widthPixels;
		int currentHeight = displayMetrics.heightPixels;
		// A square display counts as portrait here.
		boolean currentDimsAreReversed = (currentHeight >= currentWidth);

		// For example, a phone at ROTATION_0 that reports 720x1280 gives reversed=true and
		// sideways=false, so it is portrait. A tablet at ROTATION_90 that reports 800x1280 gives
		// true and true, so its natural orientation is landscape.
		mPortraitByDefault =  (currentDimsAreReversed && !orientationIsSideWays) 
			|| (!currentDimsAreReversed && orientationIsSideWays);

		mDpiX = displayMetrics.xdpi;
		mDpiY = displayMetrics.ydpi;
		if( mPortraitByDefault)
		{
			// For example, with a portrait default and current metrics of 1280x720, the default
			// size is 720 wide by 1280 high.
			mDefaultWidth = Math.min(currentWidth, currentHeight);
			mDefaultHeight = Math.max(currentWidth, currentHeight);
		}
		else
		{
			mDefaultWidth = Math.max(currentWidth, currentHeight);
			mDefaultHeight = Math.min(currentWidth, currentHeight);
		}
	}

	public void SetStdOrientation(int stdOrientation)
	{
		// NOP
	}

	public Object GetGLView()
	{
		return MainActivity.instance.mGLView;
	}

	public int GetDefaultWidth()
	{
		return mDefaultWidth;
	}

	public int GetDefaultHeight()
	{
		return mDefaultHeight;
	}

	public float GetDpiX()
	{
		return mDpiX;
	}

	public float GetDpiY()
	{
		return mDpiY;
	}

	public int GetStdOrientation()
	{
		// Determine what orientation 
		// the primary display is currently at.
		
		// 0 - Surface.ROTATION_0
		// 1 - Surface.ROTATION_90
		// 2 - Surface.ROTATION_180
		// 3 - Surface.ROTATION_270
		
		final int kAndroidOrientation = mDisplay.getOrientation();

		int orientation;
		// Values outside the four Surface rotations map to the native unknown code.
		switch(kAndroidOrientation)
		{
		case Surface.ROTATION_0:	orientation = kOrientationNormal;			break;
		case Surface.ROTATION_90:	orientation = kOrientationRotatedRight;		break;
		case Surface.ROTATION_180:	orientation = kOrientationUpsideDown;		break;
		case Surface.ROTATION_270: orientation = kOrientationRotatedLeft;		break;
		default:orientation = kOrientationUnknown;			break;
		}

		return orientation;
	}

	/**
	 * Reads the system auto-rotate setting on each call and maps it to the native lock codes.
	 */
	public int GetDisplayOrientationLock()
	{
		int autoRotateLock;
		try 
		{
			autoRotateLock = Settings.System.getInt(MainActivity.instance.getContentResolver(), 
				Settings.System.ACCELEROMETER_ROTATION);
		}
		catch (Exception e)
		{
			// Any failure, such as the setting not existing, reports the lock state as unknown.
			return kDisplayOrientationLockUnknown;
		}

		int displayOrientationLock;
		switch(autoRotateLock)
		{
		// A value of 0 means auto-rotate is off, so the orientation counts as locked.
		case 0:	displayOrientationLock = kDisplayOrientationLocked;		break;
		case 1:	displayOrientationLock = kDisplayOrientationUnlocked;	break;
		default:displayOrientationLock = kDisplayOrientationLockUnknown;	break;
		}

		return displayOrientationLock;
	}

	public native static int NativeGetOrientationNormal();
	public native static int NativeGetOrientationUpsideDown();
	public native static int NativeGetOrientationRotatedLeft();
	public native static int NativeGetOrientationRotatedRight();
	public native static int NativeGetOrientationUnknown();

	public native static int NativeGetDisplayOrientationLockUnknown();
	public native static int NativeGetDisplayOrientationLocked();
	public native static int NativeGetDisplayOrientationUnlocked();
	
	/**
	 * Each initializer calls into native code once, when the class is initialized.
	 */
	private final static int kOrientationNormal			= NativeGetOrientationNormal();
	private final static int kOrientationUpsideDown		= NativeGetOrientationUpsideDown();
	private final static int kOrientationRotatedLeft	= NativeGetOrientationRotatedLeft();
	private final static int kOrientationRotatedRight	= NativeGetOrientationRotatedRight();
	private final static int kOrientationUnknown		= NativeGetOrientationUnknown();
	
	private final static int kDisplayOrientationLockUnknown = NativeGetDisplayOrientationLockUnknown();
	private final static int kDisplayOrientationLocked		= NativeGetDisplayOrientationLocked();
	private final static int kDisplayOrientationUnlocked	= NativeGetDisplayOrientationUnlocked();
}
