/*
 * Launches the app under Robolectric and checks the answers the engine's delegates give about the
 * device. A shadow replaces ViewAndroidDelegate's native frame callback, so the handle can be
 * checked without native code. The default locale is put back after each test because one test
 * changes it. Each test sets up the shadow device first, then builds a fresh delegate and compares
 * its answers.
 */
package com.ea.blast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.Surface;
import android.view.View;
import android.widget.RelativeLayout;

import com.ea.game.madden.DeviceMetrics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowInputManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

import testsupport.App;

/** The device facts the engine asks for after launch, through the delegates it builds. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceFactsTest.FrameCallback.class)
public class DeviceFactsTest
{
	@Implements(ViewAndroidDelegate.class)
	public static class FrameCallback
	{
		/**
		 * Static, so it keeps the last handle across tests; a test that checks it must set a frame
		 * first.
		 */
		static int handle;

		@Implementation
		protected static void NativeSetViewFrameCallback(int nativeViewAndroid)
		{
			handle = nativeViewAndroid;
		}
	}

	/**
	 * JUnit builds a new instance per test, so this holds the default locale from before each
	 * test, and clear restores it.
	 */
	private final Locale locale = Locale.getDefault();
	private MainActivity activity;

	@Before
	public void launch()
	{
		App.writeDataFile();
		activity = App.launch().get();
	}

	@After
	public void clear()
	{
		Locale.setDefault(locale);
	}

	@Test
	public void systemDelegateAnswersFromTheDevice()
	{
		ShadowBuild.setModel("Test Phone");
		Locale.setDefault(Locale.CANADA_FRENCH);
		PackageManager pm = activity.getPackageManager();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, false);
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, true);
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(pm).setSystemFeature("android.hardware.camera.front", true);
		ShadowInputManager input = Shadow.extract(activity.getSystemService(android.hardware.input.InputManager.class));
		// Two devices with one source each give one touch screen, one trackball and no touch pad.
		input.addInputDevice(InputDeviceBuilder.newBuilder().setId(5).setSources(InputDevice.SOURCE_TOUCHSCREEN).build());
		input.addInputDevice(InputDeviceBuilder.newBuilder().setId(6).setSources(InputDevice.SOURCE_TRACKBALL).build());

		SystemAndroidDelegate system = new SystemAndroidDelegate();
		// The API level, version name and version code come from this build's test configuration;
		// the API level is compared as text.
		assertEquals("35", system.GetApiLevel());
		assertEquals("1.0", system.GetApplicationVersion());
		assertEquals(6, system.GetApplicationVersionCode());
		assertEquals("Test Phone", system.GetDeviceModel());
		// Locale.CANADA_FRENCH prints as fr_CA, and its language alone is fr.
		assertEquals("fr_CA", system.GetLocale());
		assertEquals("fr", system.GetLanguage());
		assertEquals(0, system.GetAccelerometerCount());
		assertEquals(1, system.GetGyroscopeCount());
		// Two camera features were set, the main one and the front one, so the count is 2.
		assertEquals(2, system.GetCameraCount());
		assertEquals(1, system.GetTouchScreenCount());
		assertEquals(1, system.GetTrackBallCount());
		assertEquals(0, system.GetTouchPadCount());
		assertEquals("-1", system.GetDeviceUniqueId());

		// With checkActivities on, an intent that nothing resolves cannot be started, so
		// IntentView returns false. Once a browser is registered for the same intent it returns
		// true, and the started intent carries the same Uri.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertFalse(system.IntentView("https://example.com/news"));
		Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://example.com/news"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(pm).addResolveInfoForIntent(view, browser);
		assertTrue(system.IntentView("https://example.com/news"));
		assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void displayDelegateGivesTheNaturalSizeDpiRotationAndLock()
	{
		ShadowDisplay display = shadowOf(activity.getWindowManager().getDefaultDisplay());
		display.setXdpi(300f);
		display.setYdpi(310f);
		display.setWidth(800);
		display.setHeight(480);
		display.setRotation(Surface.ROTATION_90);
		DisplayAndroidDelegate sideways = new DisplayAndroidDelegate();
		// The display reports 800 by 480 at ROTATION_90, and the delegate swaps these back to the
		// natural 480 by 800. The dpi values are not swapped, so X stays 300.
		assertEquals(480, sideways.GetDefaultWidth());
		assertEquals(800, sideways.GetDefaultHeight());
		assertEquals(300f, sideways.GetDpiX(), 0f);
		assertEquals(310f, sideways.GetDpiY(), 0f);
		assertEquals(DisplayAndroidDelegate.NativeGetOrientationRotatedRight(), sideways.GetStdOrientation());

		display.setRotation(Surface.ROTATION_0);
		DisplayAndroidDelegate upright = new DisplayAndroidDelegate();
		assertEquals(800, upright.GetDefaultWidth());
		assertEquals(DisplayAndroidDelegate.NativeGetOrientationNormal(), upright.GetStdOrientation());

		// The same delegate answers three ways as the setting changes, so the lock is read on each
		// call: no setting gives unknown, 0 gives locked and 1 gives unlocked.
		assertEquals(DisplayAndroidDelegate.NativeGetDisplayOrientationLockUnknown(), upright.GetDisplayOrientationLock());
		Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		assertEquals(DisplayAndroidDelegate.NativeGetDisplayOrientationLocked(), upright.GetDisplayOrientationLock());
		Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		assertEquals(DisplayAndroidDelegate.NativeGetDisplayOrientationUnlocked(), upright.GetDisplayOrientationLock());
	}

	@Test
	public void viewDelegateFramesOrdersAndHidesViews()
	{
		RelativeLayout layout = activity.mRelativeLayout;
		View gl = activity.mGLView, a = new View(activity), b = new View(activity);
		layout.addView(a);
		layout.addView(b);
		ViewAndroidDelegate views = new ViewAndroidDelegate();

		// After App.idle, the layout params hold the width 100 and top margin 20 passed here. The
		// shadow shows that the delegate passed handle 7 on to the native frame callback.
		views.SetViewFrame(7, a, 10, 20, 100, 50);
		App.idle();
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) a.getLayoutParams();
		assertEquals(100, lp.width);
		assertEquals(20, lp.topMargin);
		assertEquals(7, FrameCallback.handle);
		// This frame passes 0 where the first passed 100, and the height then becomes
		// MATCH_PARENT.
		views.SetViewFrame(8, a, 10, 20, 0, 50);
		App.idle();
		assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, a.getLayoutParams().height);

		views.SetViewZOrder(gl, -1);
		// The expectations fit three children, indices 0 to 2. A request of -1 puts the GL view
		// last at 2, 99 is held to the last index 2, and -3 counts back from the end to index 0
		// for b.
		assertEquals(2, views.GetViewZOrder(gl));
		views.SetViewZOrder(gl, 0);
		views.SetViewZOrder(gl, 99);
		assertEquals(2, views.GetViewZOrder(gl));
		views.SetViewZOrder(b, -3);
		assertEquals(0, views.GetViewZOrder(b));
		// A view that is not in the layout reports -1.
		assertEquals(-1, views.GetViewZOrder(new View(activity)));

		views.SetViewState(a, 0);
		assertEquals(View.INVISIBLE, a.getVisibility());
		views.SetViewState(a, 2);
		assertEquals(View.VISIBLE, a.getVisibility());
	}

	@Test
	public void deviceMetricsReadTheCpuAndTheRendererGivesTheGpu() throws Exception
	{
		// The metrics come from the host's /proc/cpuinfo and /sys, so the expectations follow the
		// machine running the test; neon support must match the Features line.
		DeviceMetrics.initCpuMetrics();
		String features = Files.readAllLines(Paths.get("/proc/cpuinfo")).stream().filter(l -> l.startsWith("Features")).findFirst().orElse("");
		assertEquals(features.contains("neon"), DeviceMetrics.isNeonSupported());
		// Only names made of cpu followed by digits count, so cpu0 to cpu7 give 8 cores while
		// cpufreq and cpuidle are skipped.
		assertEquals(new File("/sys/devices/system/cpu").list((dir, name) -> name.matches("cpu[0-9]+")).length, DeviceMetrics.getNumCpuCores());
		// No /system/bin/cat here, as on a device that refuses it: the values stay unread.
		assertEquals(-1, DeviceMetrics.getCPUFrequencyMaxInKHz());
		assertEquals(-1f, DeviceMetrics.getCPUBogoMips(), 0f);
		assertEquals(-1, DeviceMetrics.getFreeMemoryInKB());

		// The proxy answers every GL call with gl followed by its first argument. onSurfaceCreated
		// therefore stores strings built from the queried constants, and the asserts rebuild those
		// strings the same way.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> "gl" + args[0]);
		((MainView) activity.mGLView).mRenderer.onSurfaceCreated(gl, null);
		assertEquals("gl" + GL10.GL_RENDERER, DeviceMetrics.getGraphicsRenderer());
		assertEquals("gl" + GL10.GL_EXTENSIONS, DeviceMetrics.getExtensions());
	}
}
