/*
 * Answers queries about the platform, the app package, the device and its hardware, reading each
 * value from Build, Locale, PackageManager, TelephonyManager, InputDevice or /proc/cpuinfo. The
 * constructor takes its activity and system services from MainActivity.instance, so it must run
 * after that activity's onCreate. It caches the package info, and whether android.view.InputDevice
 * can be loaded, which decides how input devices are counted. Several getters catch failures and
 * return fixed fallback values instead of throwing.
 */
package com.ea.blast;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.InputDevice;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Locale;

public class SystemAndroidDelegate
{
	// Variables
	private final MainActivity mMainActivity;
	private final PackageManager mPackageManager;
	private final TelephonyManager mTelephonyManager;

	/**
	 * Stays null when the package lookup in the constructor fails.
	 */
	private PackageInfo mPackageInfo;

	/**
	 * Set once in the constructor; when false, the touch-pad and trackball counts are 0 and the
	 * touchscreen count falls back to the feature check.
	 */
	private boolean kClass_InputDevice = false;
	
	private static final String kInputDeviceStr = "android.view.InputDevice";
	
	private static final String kDeviceErrorSubscriberId	= "";
	/**
	 * Returned by GetDeviceUniqueId when no device id can be read.
	 */
	private static final String kDeviceErrorUniqueId		= "-1";

	// Methods
	SystemAndroidDelegate()
	{
		mMainActivity = MainActivity.instance;
		mPackageManager = mMainActivity.getPackageManager();
		mTelephonyManager = (TelephonyManager) mMainActivity.getSystemService(Context.TELEPHONY_SERVICE);
		
		try
		{
			mPackageInfo = mPackageManager.getPackageInfo( 
				mMainActivity.getPackageName(), 0);
		}
		catch (Exception e)
		{
			// NOP
		} 
		
		try
		{
			Class.forName( kInputDeviceStr);
			kClass_InputDevice = true;
		}
		catch (Exception e)
		{
			// NOP
		}
	}
	
	public String GetPlatformVersion()
	{
		return Build.VERSION.RELEASE;
	}
	
	public String GetApiLevel()
	{
		// The API level as a string, for example "8".
		return Build.VERSION.SDK;
	}
	
	public String GetApplicationVersion()
	{
		return mPackageInfo.versionName;
	}

	public int GetApplicationVersionCode()
	{
		return mPackageInfo.versionCode;
	}
	
	public String GetDeviceSubscriberID()
	{
		String subscriberId;
		try
		{
			// Throws SecurityException when the phone-state permission is not granted, and returns
			// null when no ID is available; both cases give the fallback value.
			subscriberId = mTelephonyManager.getSubscriberId();
			if( subscriberId == null)
				subscriberId = kDeviceErrorSubscriberId;
		}
		catch (SecurityException e)
		{
			subscriberId =  kDeviceErrorSubscriberId;
		}

		return subscriberId;
	}
	
	public String GetDeviceName()
	{
		return Build.DEVICE;
	}
	
	public String GetDeviceUniqueId()
	{
		String deviceId;
		try
		{
			deviceId = mTelephonyManager.getDeviceId();
			if( deviceId == null)
				deviceId = kDeviceErrorUniqueId;
		}
		catch (SecurityException e)
		{
			deviceId =  kDeviceErrorUniqueId;
		}

		return deviceId;
	}
	
	public String GetDeviceModel()
	{
		return Build.MODEL;
	}
	
	public String GetFirmware()
	{
		return Build.ID;
	}
	
	public String GetManufacturer()
	{
		return Build.MANUFACTURER;
	}
	
	public String GetPhoneNumber()
	{
		return "";
	}
	
	public String GetLocale()
	{
		return Locale.getDefault().toString();
	}
	
	public String GetLanguage()
	{
		return Locale.getDefault().getLanguage();
	}
	
	public String GetProcessorArchitecture()
	{
		String str;
		
		// API level 8 and above adds the second ABI after a space; API levels 4 to 7 give only
		// CPU_ABI, and anything older gives an empty string.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			str = Build.CPU_ABI + " " + Build.CPU_ABI2;
		else
		{
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT)
				str = Build.CPU_ABI;
			else
				str = "";
		}

		return str;
	}
	
	public String GetHardwareFloatingPointSupport()
	{
		String hardwareFPU = "false";
		
		try
		{
			InputStream inputStream = new BufferedInputStream(new FileInputStream("/proc/cpuinfo"));
			
			// Reads the file in chunks of 512 bytes, kept together so that a line split between
			// chunks is matched whole, once the file is read.
			byte[] data = new byte[512];
			String text = "";
			int count;

			// Iterates through whole file
			while( (count = inputStream.read(data)) != -1)
			{
				text += new String( data, 0, count);
			}

			// Checks whether a "Features" line mentions vfp or vfpv3
			if( text.matches("[\\s\\S]*Features.*vfp(v3)?[\\s\\S]*"))
				hardwareFPU = "true";

			inputStream.close();
		}
		catch (Exception e)
		{
			// NOP
		}

		return hardwareFPU;
	}
	
	public String GetChipset()
	{
		return "";
	}
	
	/**
	 * From API level 8 a missing accelerometer feature gives 0; in every other case the result is
	 * 1.
	 */
	public int GetAccelerometerCount()
	{
		// Below API level 8 an accelerometer is assumed to be present.
		
		if(		!mPackageManager.hasSystemFeature( PackageManager.FEATURE_SENSOR_ACCELEROMETER) 
			&&	Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		{
			return 0;
		}
		
		return 1;
	}
	
	public int GetCompassCount()
	{
		return mPackageManager.hasSystemFeature( PackageManager.FEATURE_SENSOR_COMPASS) ? 1 : 0;
	}
	
	public int GetGyroscopeCount()
	{
		return mPackageManager.hasSystemFeature( PackageManager.FEATURE_SENSOR_GYROSCOPE) ? 1 : 0;
	}
	
	public int GetVibratorCount()
	{
		Vibrator vibrator = (Vibrator) mMainActivity.getSystemService( Context.VIBRATOR_SERVICE);
		
		// hasVibrator is called through reflection from API level 11 on; any failure there falls
		// through to the assumed single vibrator.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			try
			{
				Class[] argtypes = {};
				Method hasVibrator = vibrator.getClass().getMethod("hasVibrator", argtypes);
				Object[] args = {};
				return ((Boolean)hasVibrator.invoke( vibrator, args)).booleanValue() ? 1 : 0;
			}
			catch( Exception e)
			{
				// NOP
			}
		}
		
		return 1;
	}
	
	public int GetTouchPadCount()
	{
		int count = 0;
		
		if( kClass_InputDevice)
		{
			// Devices whose lookup returns null are skipped, and a device counts only if its
			// source mask contains every bit of SOURCE_TOUCHPAD.
			final int[] deviceIdArray = InputDevice.getDeviceIds();
			for( int deviceId: deviceIdArray)
			{
				InputDevice inputDevice = InputDevice.getDevice( deviceId);
				
				if(		null	!= inputDevice
					&&	InputDevice.SOURCE_TOUCHPAD == (inputDevice.getSources() & InputDevice.SOURCE_TOUCHPAD))
					count++;
			}
		}
		
		return count;
	}
	
	public int GetTouchScreenCount()
	{
		int count;
		
		if( kClass_InputDevice)
		{
			count = 0;
			final int[] deviceIdArray = InputDevice.getDeviceIds();
			for( int deviceId: deviceIdArray)
			{
				InputDevice inputDevice = InputDevice.getDevice( deviceId);
				
				if(		null	!= inputDevice 
					&& 	InputDevice.SOURCE_TOUCHSCREEN == (inputDevice.getSources() & InputDevice.SOURCE_TOUCHSCREEN))
					count++;
			}
		}
		else
		{	
			// Without InputDevice, one touchscreen is assumed, unless API level 8 or above reports
			// that the touchscreen feature is missing.
			count = 1;
			
			if(		!mPackageManager.hasSystemFeature( PackageManager.FEATURE_TOUCHSCREEN) 
				&&	Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				count = 0;
		}	
	
		return count;
	}
	
	public int GetTrackBallCount()
	{
		int count = 0;
		
		if( kClass_InputDevice)
		{
			final int[] deviceIdArray = InputDevice.getDeviceIds();
			for( int deviceId: deviceIdArray)
			{
				InputDevice inputDevice = InputDevice.getDevice( deviceId);
				if(		null	!= inputDevice
					&&	InputDevice.SOURCE_TRACKBALL == (inputDevice.getSources() & InputDevice.SOURCE_TRACKBALL))
				{
					count++;
				}
			}
		}
		
		return count;
	}
	
	public int GetCameraCount()
	{
		int count = 0;
		
		if( mPackageManager.hasSystemFeature( PackageManager.FEATURE_CAMERA))    
			count++;

		// The front camera is checked by its feature string, so the count ranges from 0 to 2.
		if( mPackageManager.hasSystemFeature( "android.hardware.camera.front"))
			count++;
	
		return count;
	}
	
	public int GetMicrophoneCount()
	{
		return mPackageManager.hasSystemFeature( PackageManager.FEATURE_MICROPHONE) ? 1 : 0;
	}

	/**
	 * Returns false only when no activity can handle the URI; any other exception reaches the
	 * caller.
	 */
	public boolean IntentView( String uri)
	{
		boolean browserOpen;

		try
		{
			// Launch an activity with the configured action and data.
			Intent browserIntent = new Intent( Intent.ACTION_VIEW, Uri.parse(uri));
			mMainActivity.startActivity( browserIntent);
			browserOpen = true;
		}
		catch( ActivityNotFoundException e)
		{
			browserOpen = false;
		}

		return browserOpen;
	}
}
