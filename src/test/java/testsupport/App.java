/*
 * Helpers that launch and quit the app in Robolectric and reach into it for tests and StartApp.
 * launch resets the app's statics, builds the activity through setup and idles the main looper;
 * launchOverlay then waits until the web view has loaded the bootstrap page. overlay, page and
 * pageUrl find the library, the bridge and the web view through the Origin component's private
 * fields. exitOf installs a security manager once per JVM and refuses exits only while a system
 * property is set.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.ea.EAAudioCore.AndroidEAAudioCore;
import com.ea.LoadingScreen.LoadingScreen;
import com.ea.blast.MainActivity;
import com.ea.game.madden.MaddenMainActivity;
import com.ea.game.madden.SupersonicDelegate;
import com.ea.nimble.ApplicationEnvironment;
import com.ea.nimble.Base;
import com.ea.nimble.Utility;
import com.ea.nimble.origin.Origin;
import com.google.android.vending.expansion.downloader.Helpers;
import com.lansarix.NativeBridge;
import com.lansarix.OriginLibrary;
import com.lanrania.sdk.android.LanraNiaPublisherAgent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Launches and quits the app in the test host. Statics outlive an activity inside one JVM, so each
 * launch first resets them, as a new process would.
 */
public final class App
{
	/**
	 * Sets each static to the value a new process would give it; a field that no longer exists
	 * makes get or set throw AssertionError, which fails the launch.
	 */
	public static void reset()
	{
		set(MainActivity.class, "activityExists", false);
		set(MainActivity.class, "instance", null);
		// Shared collections are cleared in place rather than replaced, since code may hold the
		// same instance.
		MainActivity.mPendingNFCList.clear();
		set(MaddenMainActivity.class, "instance", null);
		set(MaddenMainActivity.class, "mDownloaderClientStub", null);
		set(MaddenMainActivity.class, "mIsExpansionFileAvailable", false);
		set(MaddenMainActivity.class, "mAudioPaused", false);
		set(LoadingScreen.class, "mLoadingScreenInstance", null);
		set(SupersonicDelegate.class, "mInstance", null);
		set(LanraNiaPublisherAgent.class, "sInstance", null);
		set(AndroidEAAudioCore.class, "mAudioTrack", null);
		set(ApplicationEnvironment.class, "s_currentActivity", null);
		((Map<?, ?>) get(Base.class, "s_components")).clear();
		set(Base.class, "s_started", false);
		((Map<?, ?>) get(Utility.class, "s_receivers")).clear();
		set(PurchasingManager.class, "s_observer", null);
		PurchasingManager.answerPaid(false);
		((java.util.List<?>) get(PurchasingManager.class, "s_entitlements")).clear();
	}

	/** Where the app looks for its main expansion data file, as the store installs it beside the app. */
	public static File dataFile()
	{
		Application app = RuntimeEnvironment.getApplication();
		// The name depends on the main-file flag and the version code passed, 6 here; the app
		// finds the file only if it asks for the same one.
		return new File(Helpers.generateSaveFileName(app, Helpers.getExpansionAPKFileName(app, true, 6)));
	}

	/** Puts a small data file, one entry data.txt, where the app looks, so that the app initializes. */
	public static void writeDataFile()
	{
		File file = dataFile();
		file.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file)))
		{
			zip.putNextEntry(new ZipEntry("data.txt"));
			zip.write("game data".getBytes("UTF-8"));
		}
		catch (IOException e)
		{
			// A failed write fails the test at once rather than letting the app start without
			// data.
			throw new AssertionError(e);
		}
	}

	public static ActivityController<MaddenMainActivity> launch()
	{
		reset();
		// setup runs create, start, postCreate, resume and visible; the idle after it runs what
		// those steps posted to the main looper.
		ActivityController<MaddenMainActivity> controller = Robolectric.buildActivity(MaddenMainActivity.class).setup();
		idle();
		return controller;
	}

	public static void idle()
	{
		// Runs the tasks due now on the main looper; work from other threads shows up only when
		// they have posted it, which is why waitFor loops.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Destroys the activity. Its onDestroy ends the process with System.exit; that exit is refused
	 * here and its status returned, or null when the app did not exit. The flag lives in a system
	 * property, as the security manager outlives this class's sandbox.
	 */
	public static Integer quit(final ActivityController<?> controller)
	{
		return exitOf(new Runnable()
		{
			public void run()
			{
				controller.pause().stop().destroy();
			}
		});
	}

	/**
	 * Reads a static field declared in exactly that class (null target); an inherited field is not
	 * found.
	 */
	public static Object get(Class<?> type, String name)
	{
		try
		{
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	public static void set(Class<?> type, String name, Object value)
	{
		try
		{
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/**
	 * Runs the action with System.exit refused; returns the exit status, or null
	 * when the action did not exit.
	 */
	public static Integer exitOf(Runnable action)
	{
		// Installed only once, and kept for the rest of the JVM, since a second install would
		// replace the first.
		if (System.getSecurityManager() == null)
		{
			System.setSecurityManager(new SecurityManager()
			{
				@Override
				public void checkExit(int status)
				{
					if (Boolean.getBoolean("app.trapExit")) throw new SecurityException("exit " + status);
				}

				// Empty checks allow every other permission, so only exits are ever refused.
				@Override
				public void checkPermission(Permission perm)
				{
				}

				@Override
				public void checkPermission(Permission perm, Object context)
				{
				}
			});
		}
		System.setProperty("app.trapExit", "true");
		try
		{
			action.run();
		}
		catch (SecurityException e)
		{
			if (e.getMessage() != null && e.getMessage().startsWith("exit ")) return Integer.valueOf(e.getMessage().substring(5));
			// Any other security failure is not an exit and is passed on.
			throw e;
		}
		finally
		{
			// Cleared in every case so that exits outside exitOf are allowed again.
			System.clearProperty("app.trapExit");
		}
		// Also reached when the action catches the refused exit itself.
		return null;
	}

	/**
	 * Idles the main looper until the condition holds, as answers from other threads arrive there;
	 * fails after ten seconds.
	 */
	public static void waitFor(java.util.function.BooleanSupplier condition)
	{
		// Ten seconds from now; the loop idles before each check and sleeps 10 ms between rounds
		// so other threads can post their answers.
		long end = System.currentTimeMillis() + 10000;
		for (idle(); !condition.getAsBoolean(); idle())
		{
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Listens to the named Nimble broadcasts, noting each as "name=result" (the last part of the
	 * name) in heard.
	 */
	public static void listen(final java.util.List<String> heard, String... names)
	{
		for (String name : names)
		{
			com.ea.nimble.Utility.registerReceiver(name, new android.content.BroadcastReceiver()
			{
				@Override
				public void onReceive(android.content.Context context, android.content.Intent intent)
				{
					// For action a.b.DONE with result ok this records DONE=ok; a missing result
					// records DONE=null.
					heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + "=" + intent.getStringExtra("result"));
				}
			});
		}
	}

	/**
	 * Launches the app and waits until the overlay has loaded its bootstrap page, which it does
	 * once the Synergy environment has its data.
	 */
	public static ActivityController<MaddenMainActivity> launchOverlay()
	{
		ActivityController<MaddenMainActivity> controller = launch();
		// The app's other startup steps have run by then, since the bootstrap page loads only once
		// the Synergy environment has its data.
		waitFor(() -> "file:///android_asset/bootstrap.html".equals(pageUrl()));
		return controller;
	}

	/** The overlay library that the Origin component holds through its facade. */
	public static OriginLibrary overlay()
	{
		// Two reflective hops: the component's m_origin, then that object's library; each looks
		// only at fields declared by the runtime class.
		return (OriginLibrary) field(field(Origin.getComponent(), "m_origin"), "library");
	}

	/** What the overlay's page calls as nativeBridge. */
	public static NativeBridge page()
	{
		// Gives null if the page has no interface registered under that name.
		return (NativeBridge) shadowOf(overlay().getWebView()).getJavascriptInterface("nativeBridge");
	}

	/** The last URL or javascript: the overlay's web view loaded. */
	public static String pageUrl()
	{
		// javascript: loads count as loads, so the page callbacks in the tests show up here.
		return shadowOf(overlay().getWebView()).getLastLoadedUrl();
	}

	/**
	 * Looks only at fields declared by the target's runtime class; a field declared in a
	 * superclass throws and fails the test.
	 */
	public static Object field(Object target, String name)
	{
		try
		{
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}
}
