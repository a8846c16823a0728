/*
 * Hosts the game's native engine inside an Android activity. The static block loads the native
 * libraries, and onCreate starts the file system, audio and lifecycle services. It then either
 * calls initializeApp directly or, when the engine needs an expansion archive that is not on the
 * device, shows a download screen and waits for the downloader client callbacks to call
 * initializeApp once the download completes. Lifecycle overrides forward each event to
 * ApplicationLifecycle and pause or restart audio and window brightness, while the static instance
 * field and GetInstance let helper classes reach the running activity.
 */
package com.ea.game.madden;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.ea.EAAudioCore.AndroidEAAudioCore;
import com.ea.EAMAudio.EAMAudioCoreWrapper;
import com.ea.LoadingScreen.LoadingScreen;
import com.ea.blast.MainActivity;
import com.ea.nimble.ApplicationLifecycle;
import com.ea.rwfilesystem.rwfilesystem;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

public class MaddenMainActivity extends MainActivity implements IDownloaderClient
{
	private static final String LOG_TAG = "MaddenMainActivity";
	/**
	 * Version numbers used to name and open the main and patch expansion archives, and passed on
	 * to CoreFileSystemObbZip.Startup.
	 */
	private static final int mainVersion = 6;
	private static final int patchVersion = 0;
	/**
	 * Channel count handed to AndroidEAAudioCore.Startup in both onCreate and ResumeAudio.
	 */
	private static final int channels = 2;
	
	private boolean verbose = true;
	private static boolean mAudioPaused = false;
	
	/**
	 * Divisor that maps the system brightness setting, 0 to 255, onto the window's 0 to 1 scale.
	 */
	private static final float mMaxAndroidBrightness = 255.0f;
	private static boolean mIsExpansionFileAvailable = false;
	private ZipResourceFile expansionFile;

	private IDownloaderService mRemoteService;
	private static long mDownloadProgress = 0;
	private static String mCurrentDownloadMessage = "";
    /**
     * Lowest system brightness the window will use; darker settings are raised to it in
     * UpdateApplicationBrightness.
     */
    private static int mBrightnessThreshold = 50;
	/**
	 * Set in onCreate when an expansion download is started; while it is non-null, onResume
	 * connects it and onStop disconnects it.
	 */
	public static IStub mDownloaderClientStub = null;

	/**
	 * Read by helper classes and callbacks to reach the running activity.
	 */
	public static MaddenMainActivity instance;

	public ZipResourceFile getExpansionFile()
	{
		return expansionFile;
	}

	public static MaddenMainActivity GetInstance()
	{
		return instance;
	}

	public String GetPackageName()
	{
		return getPackageName();
	}
	
	/**
	 * Runs when the class is loaded, before any activity method, so the native methods declared
	 * below can bind; an Exception from either loader is printed and class loading continues.
	 */
	static
	{
		try
		{
			loadDependencies();
			loadMainGame();
		}
		catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Fills the CPU metrics that the Neon check in loadMainGame reads, then loads the shared
	 * support libraries; the static block runs it before loadMainGame for that reason.
	 */
	static void  loadDependencies() throws Exception
	{
		DeviceMetrics.initCpuMetrics();

        System.loadLibrary("gnustl_shared");
	    System.loadLibrary("nimble");
	}

	/**
	 * Picks one of two builds of the game library, depending on whether the CPU supports Neon.
	 */
	static void loadMainGame() throws Exception
        {
		if (DeviceMetrics.isNeonSupported())
		{
			System.loadLibrary("MaddenSocialNeon");
		}
		else
		{
			System.loadLibrary("MaddenSocialNonNeon");
		}
	}

    public void initPromoMovies()
    {
        SupersonicDelegate.createInstance(getApplicationContext());
    }
    
    /**
     * Releases the publisher agent through the delegate's static shutdown, which uses the context
     * stored by initPromoMovies.
     */
    public void shutdownPromoMovies()
    {
    	SupersonicDelegate.getInstance();
    	SupersonicDelegate.shutdown();
    }

    public void onSocialDialogError(String text)
    {
    	NativeSocialDialogError(text);
    }

    public void onSocialDialogCancelled()
    {
    	NativeSocialDialogCancelled();
    }

    public void onSocialDialogCompleted()
    {
    	NativeSocialDialogCompleted();
    }

	/**
	 * Sets up engine services in a fixed order, then decides whether startup can finish now or
	 * must wait. When the engine requires expansion support and the version 6 main archive is
	 * absent, or its name comes back empty, the download service is started. If it reports that a
	 * download is needed, the method returns without initializeApp, which later runs from
	 * onDownloadStateChanged on completion.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			// Assigned before super.onCreate so that anything reached during superclass setup can
			// already use GetInstance.
			instance = this;
			super.onCreate(savedInstanceState);
			rwfilesystem.Startup(this);	
			AndroidEAAudioCore.Startup(instance, channels);

			EAMAudioCoreWrapper.init();
			mAudioPaused = false;
			ApplicationLifecycle.onActivityCreate(savedInstanceState, this);
			enableContextRestoration();
			InitJNIClasses();

			LoadingScreen.CreateInstance(instance);
			printDeviceMetrics();

			if (NativeRequiresExpansionSupport())
			{
				String filename = Helpers.getExpansionAPKFileName(this, true, mainVersion);
				boolean expansionAvailable = false;
				if (filename.length() > 0)
				{
					File file = new File(Helpers.generateSaveFileName(this, filename));
					expansionAvailable = file.exists();
				}

				if (!expansionAvailable)
				{
					// The notification's intent relaunches this activity with the same action;
					// NEW_TASK and CLEAR_TOP bring the existing instance forward rather than
					// stacking another.
					Intent launchIntent = getIntent();
					Intent intentToLaunchThisActivityFromNotification = new Intent(this, getClass());
					intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
	
					PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
							intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
	
					// Any result other than NO_DOWNLOAD_REQUIRED creates the client stub and shows
					// the download screen; NO_DOWNLOAD_REQUIRED falls through to initializeApp.
					int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, MaddenDownloaderService.class);
					if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
					{
						mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, MaddenDownloaderService.class);
						LoadingScreen.ShowDownloadingScreen();
						return;
					}
				}
			}
				
			initializeApp();
		}
		catch(PackageManager.NameNotFoundException e)
		{
			Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
			e.printStackTrace();
		}
	}
	/**
	 * Debug log of CPU and memory figures, converted by integer division, e.g. 1512000 kHz prints
	 * as 1512 MHz.
	 */
	protected void printDeviceMetrics()
	{
		if (verbose) 
		{
			Log.d(LOG_TAG, "Cpu Cores: " + DeviceMetrics.getNumCpuCores());
			Log.d(LOG_TAG, "Cpu " + (DeviceMetrics.isNeonSupported() ? " Supports Neon" : "Doesn't Support Neon"));
			Log.d(LOG_TAG, "Cpu BogoMips: " + DeviceMetrics.getCPUBogoMips());
			Log.d(LOG_TAG, "Cpu Max Freq: " + DeviceMetrics.getCPUFrequencyMaxInKHz() / 1000 + " MHz");
			Log.d(LOG_TAG, "Cpu Min Freq: " + DeviceMetrics.getCPUFrequencyMinInKHz() / 1000 + " MHz");
			Log.d(LOG_TAG, "Memory Total: " + DeviceMetrics.getTotalMemoryInKB() / 1024 + " MB");
			Log.d(LOG_TAG, "Memory Free: " + DeviceMetrics.getFreeMemoryInKB() / 1024 + " MB");
		}
	}

	/**
	 * Loads ContextPreserver by name only on API 11 or later and hands it mGLView; each reflection
	 * failure is logged and startup continues without it.
	 */
	protected void enableContextRestoration()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			try
			{
				Class<?> preserverClass = Class.forName("com.ea.game.madden.ContextPreserver");
				ContextPreserverInterface preserverInterface = (ContextPreserverInterface) preserverClass.newInstance();
				preserverInterface.preserve(mGLView);					
			}
			catch (ClassNotFoundException ex)
			{
				Log.e(LOG_TAG, ex + " Interpreter class must be in class path.");
			}
			catch (InstantiationException ex)
			{
				Log.e(LOG_TAG, ex + " Interpreter class must be concrete.");
			}
			catch (IllegalAccessException ex)
			{
				Log.e(LOG_TAG, ex + " Interpreter class must have a no-arg constructor.");
			}				
		}
	}

	/**
	 * Opens the expansion archive (main 6, patch 0) when the engine needs it, sets the static
	 * availability flag, tells native code and starts the archive file system. It then starts
	 * promo movies and reports the user's music state. It is called from onCreate or, after a
	 * download, from onDownloadStateChanged.
	 */
	protected void initializeApp()
	{
		try
		{
			if (NativeRequiresExpansionSupport())
			{
				expansionFile = APKExpansionSupport.getAPKExpansionZipFile(this, mainVersion, patchVersion);
				mIsExpansionFileAvailable = true;
				SetExpansionFileAvailable();
				initScaleformExpansionFileSupport();
			}
		}
		catch(IOException e)
		{
			// The engine is not told of a data file that cannot be opened; the app still
			// initializes.
			System.out.println("Exception: " + e.toString());
		}

		initPromoMovies();
		CheckUserAudio();

	}

	/**
	 * Tears down in roughly the reverse of onCreate's setup, with super.onDestroy last.
	 */
	@Override
	protected void onDestroy()
	{
		shutdownPromoMovies();
		shutdownScaleformExpansionFileSupport();
		EAMAudioCoreWrapper.shutdown();
		// Optional for releasing Audio Core assets.
		AndroidEAAudioCore.Shutdown();
		rwfilesystem.Shutdown();
		ApplicationLifecycle.onActivityDestroy(this);
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		PauseAudio();
		ApplicationLifecycle.onActivityPause(this);
	    UpdateApplicationBrightness();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		ResumeAudio();

		// Re-attaches the download client on each resume; paired with the disconnect in onStop.
		if (mDownloaderClientStub != null)
		{
			mDownloaderClientStub.connect(this);
		}

		super.onResume();		

		UpdateApplicationBrightness();
		ApplicationLifecycle.onActivityResume(this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		ApplicationLifecycle.onActivityStart(this);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		 ApplicationLifecycle.onActivityRestoreInstanceState(savedInstanceState, this);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		ApplicationLifecycle.onActivityRestart(this);
	}

	@Override
	public void onStop()
	{
		if (mDownloaderClientStub != null)
		{
			mDownloaderClientStub.disconnect(this);
		}
		super.onStop();
		ApplicationLifecycle.onActivityStop(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		ApplicationLifecycle.onActivitySaveInstanceState(outState, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		 ApplicationLifecycle.onActivityResult(requestCode, resultCode, data, this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		ApplicationLifecycle.onActivityWindowFocusChanged(hasFocus, this);
	}

	/**
	 * Before API 5 (ECLAIR) the platform does not call onBackPressed, so the first back press
	 * (repeat count 0) is routed to it here; held-key repeats and other keys go to the superclass.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean retVal;
    	if((Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0))
    	{
    		onBackPressed();
    		retVal = true;
    	}
        else
        {
        	retVal = super.onKeyDown(keyCode, event);
        }
    
        return retVal;
    }

    /**
     * In the home menu the app is always sent to the background instead of finishing. Elsewhere
     * native code handles the press and returns true only when the app should also go to the
     * background; otherwise nothing further happens.
     */
    @Override
    public void onBackPressed()
    {
    	if(NativeAreWeInHomeMenu())
    	{
            instance.moveTaskToBack(true);
    	}
    	else if(NativeOnBackPressed())
		{
    		instance.moveTaskToBack(true);
		}
    }

	/**
	 * Retains nothing across configuration changes; it only notifies ApplicationLifecycle.
	 */
	@Override
	@Deprecated
	public Object onRetainNonConfigurationInstance()
	{
		ApplicationLifecycle.onActivityRetainNonConfigurationInstance(); 
		return null;
	}
	
	/********************
	 * Download service *
	 ********************/
	@Override
	public void onServiceConnected(Messenger m)
	{
		// Registers this activity's stub messenger with the service proxy so that state and
		// progress callbacks arrive here; relies on mDownloaderClientStub having been created in
		// onCreate.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState)
	{
		// Only STATE_COMPLETED ends the download screen and starts the app; every other
		// state only changes the message.
		if (newState == STATE_COMPLETED)
		{
			LoadingScreen.HideLoadingScreen();
			initializeApp();
		}
		else
		{
			// Each other state maps to a string resource, kept so that progress updates can show
			// it beside the percentage.
			mCurrentDownloadMessage = getResources().getString(Helpers.getDownloaderStringResourceIDFromState(newState));
			LoadingScreen.UpdateDownloadMessage(mCurrentDownloadMessage);
		}
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress)
	{
		// Whole-number percentage, e.g. 250 of 1000 gives 25000 / 1000 = 25; multiplying before
		// dividing keeps integer division from rounding every partial value to 0.
		mDownloadProgress = (progress.mOverallProgress * 100) / progress.mOverallTotal;
		LoadingScreen.UpdateDownloadProgress(mCurrentDownloadMessage, mDownloadProgress);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// Only a change to landscape restarts the spinner image.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) 
		{
			LoadingScreen.RestartSpinnerImage();		
		} 
	}

	/**
	 * Implemented in the native game library loaded by the static initializer.
	 */
	public native void SetUserAudioOn();
	public native void SetUserAudioOff();
	public native void SetExpansionFileAvailable();
	public native boolean NativeRequiresExpansionSupport();
	public native void InitJNIClasses();
	public native boolean NativeOnBackPressed();
	public native boolean NativeAreWeInHomeMenu();
	public native void NativeShowPromoMovieMessage();
	public native void NativeSocialDialogError(String message);
	public native void NativeSocialDialogCancelled();
	public native void NativeSocialDialogCompleted();
	public native void NativeFixFEMusic();
	
	/**
	 * True only after initializeApp has opened the expansion archive without an IOException.
	 */
	public static boolean IsExpansionFileAvailable()
	{
		return mIsExpansionFileAvailable;
	}
	
	/**
	 * Tells native code whether other music is playing on the device, at startup and again when
	 * audio resumes.
	 */
	private void CheckUserAudio()
	{
		AudioManager audioInstance = (AudioManager) getSystemService(Context.AUDIO_SERVICE);  
		
		if(audioInstance.isMusicActive())
		{
			SetUserAudioOn();
		}
		else
		{
			SetUserAudioOff();
		}
	}
	
   /**
    * mAudioPaused makes repeated pauses a no-op, so the audio core is shut down once per pause;
    * the flag is static and reset in onCreate.
    */
   private void PauseAudio()
   {
	   if(!mAudioPaused)
	   {
	      EAMAudioCoreWrapper.pause();
	      // Optional for releasing Audio Core assets.
	      AndroidEAAudioCore.Shutdown();
	      mAudioPaused = true;
	   }
   }
   
   /**
    * Undoes PauseAudio only if it ran: restarts the audio core with the same channel count,
    * resumes the wrapper, rechecks the user's music and then calls NativeFixFEMusic.
    */
   private void ResumeAudio()
   {
	   if(mAudioPaused)
	   {
		  // Optional for release Audio Core assets. If no assets are released there is no need to reinitialize.
		  AndroidEAAudioCore.Startup(instance, channels);
		  EAMAudioCoreWrapper.resume();
		  CheckUserAudio();
		  NativeFixFEMusic();
		  mAudioPaused = false;
	   }
   }
   
   /**
    * Acts only in manual brightness mode, so automatic mode leaves the window unchanged; a missing
    * setting is logged and also leaves it unchanged.
    */
   public void UpdateApplicationBrightness()
   {
	    try 
	    {
			if (Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) != Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) 
			{
				int curBrightnessValue = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
				// Example: a system value of 30 becomes 50, so the window gets 50 / 255 ≈ 0.20; a
				// value of 200 gives ≈ 0.78.
				if(curBrightnessValue < mBrightnessThreshold)
					curBrightnessValue = mBrightnessThreshold;
				
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.screenBrightness = (float)curBrightnessValue / mMaxAndroidBrightness;
				getWindow().setAttributes(lp);
		    }
	    } 
	    catch (Settings.SettingNotFoundException e) 
	    {
	    	Log.e(LOG_TAG, "Exception: " + e.toString());
	    	e.printStackTrace();
	    }
	}
	
	private void initScaleformExpansionFileSupport()
	{
		String className = "com.ea.CoreFileSystemObbZip.CoreFileSystemObbZip";
		String methodName = "Startup";
		// Matches a static Startup(Activity, int, int) on CoreFileSystemObbZip.
		Class[] classParams = {Activity.class, int.class, int.class};
		Object[] argsObjects = {this, mainVersion, patchVersion};
		CallMethod(className, methodName, classParams, argsObjects);
	}
	
	private void shutdownScaleformExpansionFileSupport()
	{
		String className = "com.ea.CoreFileSystemObbZip.CoreFileSystemObbZip";
		String methodName = "Shutdown";
		// Null parameter types and arguments select and call a no-argument Shutdown.
		Class[] classParams = null;
		Object[] argsObjects = null;
		CallMethod(className, methodName, classParams, argsObjects);
	}
	
	/**
	 * Calls a public static method by class and method name, with a null receiver. Any failure,
	 * such as a missing class or method or an exception thrown by the method, only produces a log
	 * line.
	 */
	private void CallMethod(String className, String methodName, Class[] classParams, Object[] argsObjects)
	{
		try
		{
			Class<?> managerClass = Class.forName(className);
			Method method = managerClass.getMethod(methodName, classParams);
			method.invoke(null, argsObjects);				
		}
		catch(Exception e)
		{
			Log.e(LOG_TAG, "MaddenMainActivity" + className + " is unavailable");
		}
	}
}
