/*
 * Lifecycle tests that record everything the app hands the engine, the audio wrapper and the file
 * system, in order, in one static list, and compare it with the expected sequence. Shadows for the
 * view, audio and file-system natives apply to every test; the Main and Madden shadows apply only
 * to the orientation test. Tests set engine.* system properties to steer the answers the engine
 * gives, and the @After method clears them so no test inherits another's. App launches, idles,
 * quits and captures the exit code.
 */
package com.ea.game.madden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.ea.EAAudioCore.AndroidEAAudioCore;
import com.ea.EAMAudio.EAMAudioCoreWrapper;
import com.ea.LoadingScreen.LoadingScreen;
import com.ea.blast.MainActivity;
import com.ea.blast.MainView;
import com.ea.nimble.ApplicationEnvironment;
import com.ea.nimble.ApplicationLifecycle;
import com.ea.rwfilesystem.rwfilesystem;
import com.lanrania.sdk.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import engine.EngineMainActivity;
import testsupport.App;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { LifecycleTest.View.class, LifecycleTest.Audio.class, LifecycleTest.Files.class })
public class LifecycleTest
{
	/** What the app hands the engine, in order. */
	static final List<String> calls = new ArrayList<String>();

	/** A MainActivity native is seen only through MainActivity's shadow, which the activity's must extend. */
	@Implements(MainActivity.class)
	public static class Main extends EngineMainActivity
	{
		/**
		 * Records each orientation report, so duplicate reports would show up as extra entries.
		 */
		@Implementation protected void NativeOnOrientationChanged() { calls.add("orientation"); }
	}

	/** Leaves the engine's other MaddenMainActivity answers at their defaults; the game needs its data file. */
	@Implements(MaddenMainActivity.class)
	public static class Madden extends Main
	{
		@Implementation protected boolean NativeRequiresExpansionSupport() { return true; }
	}

	@Implements(MainView.class)
	public static class View extends ShadowGLSurfaceView
	{
		/**
		 * Returns true so the activity treats the key as handled and reports it as consumed.
		 */
		@Implementation protected boolean NativeOnKeyDown(int key, int c) { calls.add("down " + key + " " + c); return true; }
		@Implementation protected boolean NativeOnKeyUp(int key, int c) { calls.add("up " + key); return true; }
		/**
		 * Each entry holds the action, the pointer id and the x,y coordinates of one pointer.
		 */
		@Implementation protected void NativeOnTouch(int a, int id, float x, float y) { calls.add("touch " + a + " " + id + " " + x + "," + y); }
	}

	@Implements(EAMAudioCoreWrapper.class)
	public static class Audio
	{
		@Implementation protected static void pause() { calls.add("audio.pause"); }
		@Implementation protected static void resume() { calls.add("audio.resume"); }
		@Implementation protected static void shutdown() { calls.add("audio.shutdown"); }
	}

	@Implements(rwfilesystem.class)
	public static class Files
	{
		@Implementation protected static void Shutdown() { calls.add("files.shutdown"); }
	}

	@Before
	public void withDataFile()
	{
		App.writeDataFile();
		calls.clear();
	}

	@After
	public void clear()
	{
		// Removes every property a test may have set, even after a failing test.
		for (String name : new String[] { "inHomeMenu", "onBackPressed", "exitCode" })
			System.clearProperty("engine." + name);
	}

	@Test
	public void pauseAndResumeStopAndRestartAudioSetBrightnessAndTellNimble()
	{
		ActivityController<MaddenMainActivity> controller = App.launch();
		MaddenMainActivity activity = controller.get();
		// Registered after launch, so only the pause and resume events are recorded; the proxy
		// answers every callback by appending the method's name.
		ApplicationLifecycle.getComponent().registerActivityEventCallbacks((ApplicationLifecycle.ActivityEventCallbacks) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { ApplicationLifecycle.ActivityEventCallbacks.class },
				(proxy, method, args) -> calls.add(method.getName())));
		ContentResolver settings = activity.getContentResolver();
		Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		// Manual mode with a setting of 30; after pausing, the window is expected to sit at 50/255
		// instead.
		Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 30);

		controller.pause();
		assertNull(App.get(AndroidEAAudioCore.class, "mAudioTrack"));
		assertEquals(50 / 255f, activity.getWindow().getAttributes().screenBrightness, 1e-6);
		Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 255);
		// After resuming with the setting at 255, the window brightness is expected to be 1.0.
		controller.resume();
		assertNotNull(App.get(AndroidEAAudioCore.class, "mAudioTrack"));
		assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 1e-6);
		// The audio wrapper is paused before Nimble hears of the pause, and resumed before Nimble
		// hears of the resume.
		assertEquals(List.of("audio.pause", "onActivityPaused", "audio.resume", "onActivityResumed"), calls);

		// In automatic mode the window keeps its brightness.
		Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 30);
		controller.pause();
		// In automatic mode, pausing leaves the 1.0 set by the previous resume.
		assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 1e-6);
	}

	@Test
	public void backGoesToTheBackgroundFromTheHomeMenuOrWhenTheEngineSaysSo()
	{
		MaddenMainActivity activity = App.launch().get();
		activity.onBackPressed();
		// With no engine property set, back does not move the task to the back.
		assertFalse(shadowOf(activity).isTaskMovedToBack());
		System.setProperty("engine.onBackPressed", "true");
		activity.onBackPressed();
		assertTrue(shadowOf(activity).isTaskMovedToBack());

		// A fresh activity is used, and engine.onBackPressed is cleared, so only the home-menu
		// answer can cause the move.
		activity = App.launch().get();
		System.clearProperty("engine.onBackPressed");
		System.setProperty("engine.inHomeMenu", "true");
		activity.onBackPressed();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void keysAndTouchesReachTheEngineButVolumeKeysStayWithTheSystem()
	{
		MaddenMainActivity activity = App.launch().get();
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
		// The volume key returns false, so the system keeps it, and it is not in the list of
		// recorded calls below.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[0].id = 4;
		ids[1].id = 7;
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		at[0].x = 10;
		at[1].x = 20;
		// Pointer index 1 (id 7, x 20) goes down; the engine receives action 5, which is
		// ACTION_POINTER_DOWN with the index bits removed, and only that pointer.
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		// A move reports each pointer separately with action 2, first id 4 and then id 7.
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		// 29 is KEYCODE_A; key up passes only the key code.
		assertEquals(List.of("down 29 97", "up 29", "touch 5 7 20.0,0.0", "touch 2 4 10.0,0.0", "touch 2 7 20.0,0.0"), calls);
	}

	@Test
	@Config(shadows = { Main.class, Madden.class })
	public void orientationChangeIsReportedOnlyWhenItChangesAndLandscapeRestartsTheSpinner()
	{
		ActivityController<MaddenMainActivity> controller = App.launch();
		// Showing the loading screen and idling puts the spinner dialog up with its first
		// animation.
		LoadingScreen.ShowLoadingScreen();
		App.idle();
		ImageView spinner = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.spinner);
		Animation shown = spinner.getAnimation();
		Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		// The same configuration is applied twice, but only one orientation call may reach the
		// engine.
		controller.configurationChange(landscape);
		App.idle();
		assertEquals(List.of("orientation"), calls);
		// Turning to landscape gives the spinner a new animation object.
		assertNotSame(shown, spinner.getAnimation());
	}

	@Test
	public void nfcMessagesAreQueuedOnce()
	{
		ActivityController<MaddenMainActivity> controller = App.launch();
		NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", "play"));
		controller.pause();
		// The intent arrives while the activity is paused and carries the same message twice.
		controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { message, message }));
		controller.resume().pause().resume();
		// Two entries, not four: the extra resume does not queue the messages again.
		assertEquals(List.of(message, message), MainActivity.mPendingNFCList);
	}

	@Test
	public void sdCardRemovalEndsTheAppOnlyWhenItIsInstalledThere()
	{
		MaddenMainActivity activity = App.launch().get();
		Intent unmounted = new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory()));
		// The null result means no exit happened: the app is not installed on external storage, so
		// the unmount is ignored.
		assertNull(App.exitOf(() -> { activity.sendBroadcast(unmounted); App.idle(); }));

		// Marking the package as installed on external storage makes the same broadcast end the
		// app with code 1.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
		assertEquals(Integer.valueOf(1), App.exitOf(() -> { activity.sendBroadcast(unmounted); App.idle(); }));
	}

	@Test
	public void quittingCleansUpAndEndsWithTheEnginesExitCode()
	{
		ActivityController<MaddenMainActivity> controller = App.launch();
		System.setProperty("engine.exitCode", "3");
		// Cleared after launch so only the calls made while quitting are checked.
		calls.clear();
		// App.quit returns the exit code, which comes from the engine property set above.
		assertEquals(Integer.valueOf(3), App.quit(controller));
		assertTrue(calls.containsAll(List.of("audio.shutdown", "files.shutdown")));
		assertNull(App.get(AndroidEAAudioCore.class, "mAudioTrack"));
		assertNull(ApplicationLifecycle.getComponent());
		assertNull(ApplicationEnvironment.getCurrentActivity());
	}
}
