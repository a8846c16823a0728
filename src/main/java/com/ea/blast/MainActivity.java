/*
 * Runs the app as one activity and passes lifecycle, focus, low-memory, orientation, key and touch
 * events to native methods and helper objects. The first onCreate stores the activity in the
 * static instance field, which the delegate classes read. It then starts helper libraries looked
 * up by name through reflection and builds a FrameLayout that holds a RelativeLayout, which holds
 * the GL view. onDestroy shuts the helpers down and ends the process with the native exit code.
 * The static activityExists flag makes any later creation in the same process kill the process
 * instead. The static activityState records the running, suspended and stopped states for
 * IsActivitySuspended and IsActivityStopped.
 */
package com.ea.blast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity
{
	/**
	 * Its value becomes the process exit status at the end of onDestroy.
	 */
	public native int  NativeGetExitCode();
	public native void NativeOnCreate();
	public native void NativeOnResume( boolean hasFocus);
	public native void NativeOnPause();
	public native void NativeOnStop();
	public native void NativeOnWindowFocusChanged( boolean hasFocus);
	public native void NativeOnLowMemory();
	public native void NativeOnOrientationChanged();
	public native void NativeOsExit();

	//Singleton
	public static MainActivity instance = null;

	/**
	 * The content root; it holds only mRelativeLayout.
	 */
	public 		FrameLayout	mFrameLayout;
    /**
     * Holds the GL view; ViewAndroidDelegate adds, positions and reorders views inside this
     * layout.
     */
    public 		RelativeLayout mRelativeLayout;
    public 		MainView mGLView;
	
    private final static String	DEBUG_LOG_TAG = "EAMCore/MainActivity";
    /**
     * While false, Log does nothing.
     */
    private final static boolean DEBUG_LOG_ENABLED = false;
    
	private static enum LifeCycleState
	{
		Running,
		Suspended,
		Stopped
	}

	/**
	 * Static, so it outlives a destroyed activity object in the same process; it is set only at
	 * the end of a full first onCreate.
	 */
	protected static boolean activityExists = false;
	/**
	 * Static and Running from the start, before any onResume has run.
	 */
	protected static LifeCycleState activityState = LifeCycleState.Running;

	/**
	 * Starts at Configuration.ORIENTATION_UNDEFINED, so the first configuration change always
	 * reports an orientation change.
	 */
	private int mConfigurationOrientation = Configuration.ORIENTATION_UNDEFINED;

	/**
	 * NDEF messages are appended here on resume; no code in this class removes them.
	 */
	public static List<Object> mPendingNFCList = new ArrayList<Object>(); 

	private PhysicalKeyboardAndroid mPhysicalKeyboard;
	private MotionEventAndroid mMotionEvent;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log("onCreate...");

		// A true flag means the native side and the helpers were already set up by an earlier
		// activity in this process.
		if( activityExists)
		{
			//The activity is being recreated inside a process that already ran it,
			//so shut down the native side and kill the process.
			NativeOsExit();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		else
		{
			// Must come before setContentView, because Android rejects requestWindowFeature once
			// content has been added.
			SetCommonPreferences();

			// Set before the helper start-up and NativeOnCreate, because the delegate constructors
			// read MainActivity.instance.
			instance = this;

			initEAThread();
			initEAIO();
			initEAMIO();

			NativeOnCreate();

			mGLView = new MainView(this);
					
			// Focus lets the GL view receive key events.
			mGLView.setFocusable(true);
			mGLView.setFocusableInTouchMode(true);

			//Nest the GL view in a relative layout inside a frame layout
			mRelativeLayout = new RelativeLayout(this);
			mRelativeLayout.addView(mGLView);

			mFrameLayout = new FrameLayout(this);
			mFrameLayout.addView(mRelativeLayout);

			setContentView(mFrameLayout);
			
			//Listen for media mount changes
			IntentFilter mediaChange = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
			// The media mount broadcasts carry a file URI, so without a data scheme the filter
			// would not match them.
			mediaChange.addDataScheme("file");
			mediaChange.addDataAuthority("*", null);
			mediaChange.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			// Registered only in this branch; onDestroy unregisters it.
			registerReceiver(mBroadcastReceiver, mediaChange);

			mPhysicalKeyboard = new PhysicalKeyboardAndroid();
			mMotionEvent = new MotionEventAndroid();

			activityExists = true;
		}

		Log("...onCreate");
	}
	
	public boolean IsActivitySuspended()
	{
		return activityState == LifeCycleState.Suspended;
	}
	
	public boolean IsActivityStopped()
	{
		return activityState == LifeCycleState.Stopped;
	}

	
	@Override
	public void onNewIntent(Intent intent) 
	{
		// Stores the new intent so the ProcessNearFieldCommunicationIntent call in the next
		// onResume sees it instead of the old one.
		setIntent(intent);
	}

	protected void ProcessNearFieldCommunicationIntent()
	{
		// NDEF intents are read only on API level 14 and above.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) return;
		if( getIntent() == null) return;
		if( !NfcAdapter.ACTION_NDEF_DISCOVERED.equals( getIntent().getAction())) return;

        Parcelable[] rawMessages = getIntent().getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if( rawMessages == null) return;

        NdefMessage[] messages = new NdefMessage[rawMessages.length];
        for (int i = 0; i < rawMessages.length; i++) 
        {
            messages[i] = (NdefMessage) rawMessages[i];
			mPendingNFCList.add(messages[i]);
        }

		//Make sure to clear the intent, so we dont accidentally process it again. 
		//Example case: app could go idle via the home button, then get resumed and reprocess the same NFC intent.
		setIntent(null);
	}

	@Override
	protected void onResume()
	{
		Log("onResume...");

		super.onResume();

		// NFC messages are queued before NativeOnResume, so they are already pending when the
		// native side resumes.
		ProcessNearFieldCommunicationIntent();

		activityState = LifeCycleState.Running;

		NativeOnResume( hasWindowFocus());

		mGLView.onResume();

		Log("...onResume");
	}

	@Override
	protected void onPause()
	{
		Log("onPause...");

		// The state changes before native code hears of the pause, so queries made during
		// NativeOnPause already report Suspended.
		activityState = LifeCycleState.Suspended;

		ForceHideVirtualKeyboard();

		NativeOnPause();

		mGLView.onPause();

		super.onPause();

		Log("...onPause");
	}

	@Override
    public void onStop() 
	{
		Log("onStop...");

		activityState = LifeCycleState.Stopped;

        super.onStop();

		NativeOnStop();

		Log("...onStop");
    }

	@Override
	protected void onDestroy()
	{
		Log("onDestroy...");

		// The shutdown runs in the reverse order of start-up: receiver, native side, the storage
		// and IO helpers, the GL view, then the thread helper.
		unregisterReceiver(mBroadcastReceiver);

		NativeOsExit();

		shutdownEAMIO();
		shutdownEAIO();

		mGLView.onDestroy();

		shutdownEAThread();

		super.onDestroy();

		Log("...onDestroy");

		// End the process with the exit code reported by native code.
		System.exit( NativeGetExitCode());
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// The native side gets the new focus state after the framework has handled it.
		super.onWindowFocusChanged(hasFocus);

		Log("onWindowFocusChanged");
		NativeOnWindowFocusChanged(hasFocus);
	}

	@Override
	public void onLowMemory()
	{
		Log("onLowMemory");
		NativeOnLowMemory();
	}

	private void ForceHideVirtualKeyboard()
	{
		View currentFocus = getCurrentFocus();
		if( currentFocus != null) 
		{
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow( currentFocus.getWindowToken(), 0);
		}

		// Also sets the window so the keyboard stays hidden when the activity returns.
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	public boolean IsAppInstalledOnSdCard()
    {
		 boolean result = false;
		 PackageManager packageManager = getPackageManager();
		 try 
		 {
		      ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);

		      // The flag is set when the package is installed on external storage; if the package
		      // lookup fails, the result stays false.
		      if((applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE)
			  {
		        result = true;
		      }
			
		 } catch (PackageManager.NameNotFoundException e)
		 {
		      //Package not found
		      e.printStackTrace();
		 }
		
		 return result;
    }


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{		
		// The result of super is discarded; the keyboard helper alone decides whether the key is
		// consumed.
		super.onKeyDown(keyCode, event);

		return mPhysicalKeyboard.OnKeyDown( keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		super.onKeyUp(keyCode, event);
		
		return mPhysicalKeyboard.OnKeyUp( keyCode, event);
	}

	@Override
	public void onBackPressed() 
	{
		// The back key is ignored; the activity is not finished.
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		mMotionEvent.onTouchEvent( event);
		// Every touch event is reported as consumed.
		return true;
	}

	/**
	 * Because super is not called, the framework's saved view-hierarchy state is dropped as well.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// No instance state is saved.
		Log("onSaveInstanceState");
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		Log("onConfigurationChanged");

		mPhysicalKeyboard.onConfigurationChanged(newConfig);

		// Only orientation changes reach native code; other configuration changes go only to the
		// keyboard helper.
		if( mConfigurationOrientation != newConfig.orientation)
		{
			mConfigurationOrientation = newConfig.orientation;
			NativeOnOrientationChanged();
		}
	}

	private void SetCommonPreferences()
	{
		//Hide the window title bar.
		requestWindowFeature( Window.FEATURE_NO_TITLE);

		//Make window full screen
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		//Volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Keeps the soft keyboard hidden when the window first shows.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
    /**
     * Receives both mount and unmount broadcasts; only an unmount is acted on.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			//If the SD card containing the app is unmounted, the app is terminated.
			if( action.equals(Intent.ACTION_MEDIA_UNMOUNTED))
			{ 
				if( IsAppInstalledOnSdCard())	
				{
					// The process ends with status 1 only when the app itself lives on the
					// removable storage.
					System.exit(1);
					return;
				}
			}
		}
	};

	/**
	 * Returns null until the first onCreate has run.
	 */
	public static MainActivity GetInstance()
	{
		return instance;
	}

	private void Log( String str)
	{
		if( DEBUG_LOG_ENABLED)
			android.util.Log.e(DEBUG_LOG_TAG, str);
	}

	private void initEAThread()
	{
		try
		{
			// Looked up by name, so a missing class or method only logs a stack trace and start-up
			// goes on.
			Class.forName("com.ea.EAThread.EAThread")
				.getMethod("Init")
				.invoke( null);
		}
		catch (Exception e)
		{
			Log("Unable to initialize EAThread using reflexion.");
			e.printStackTrace();
		}
	}
	
	private void shutdownEAThread()
	{
	}
		
	private void initEAIO()
	{
		try
		{
			// Calls the static Startup(Activity) method, passing this activity.
			Class.forName("com.ea.EAIO.EAIO")
				.getMethod("Startup", new Class[]{Activity.class})
				.invoke( null, this);
		}
		catch (Exception e)
		{
			Log("Unable to initialize EAIO using reflexion.");
			e.printStackTrace();
		}
		
	}
	
	private void shutdownEAIO()
	{
		try
		{
			Class.forName("com.ea.EAIO.EAIO")
				.getMethod("Shutdown")
				.invoke(null);
		}
		catch (Exception e)
		{
			// Don't do anything, shutdownEAIO can only happens during onDestroy.
			Log("Exception: Unable to shutdown EAIO using reflexion.");
			e.printStackTrace();
		}
	}

	private void initEAMIO()
	{
		try
		{
			Class.forName("com.ea.EAMIO.StorageDirectory")
				.getMethod("Startup", new Class[]{Activity.class})
				.invoke( null, this);
		}
		catch (Exception e)
		{
			Log("Exception: Unable to initialize EAMIO using reflexion.");
			e.printStackTrace();
		}
	}
	
	private void shutdownEAMIO()
	{
		try
		{
			// Runs before shutdownEAIO, the reverse of the start-up order.
			Class.forName("com.ea.EAMIO.StorageDirectory")
				.getMethod("Shutdown")
				.invoke(null);
		}
		catch (Exception e)
		{
			// Don't do anything, shutdownEAMIO can only happens during onDestroy.
			Log("Exception: Unable to shutdown EAMIO using reflexion.");
			e.printStackTrace();
		}
	}
}
