/*
 * Registers the device for Google Cloud Messaging and reports its registration token to the
 * Synergy m2u service, and sends pushes to other users through that service. Base calls restore,
 * which calls register. register checks the device, listens for display broadcasts, and then
 * either asks GCM for a registration id or sends the stored id to Synergy. If Synergy data is not
 * yet available, that send waits for an environment notification whose result is "1". Server
 * replies set GCMRegistrar's registered-on-server flag, and cleanup removes the receiver and the
 * registrar state.
 */
package com.ea.nimble.pushnotificationgoogle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.ea.nimble.ApplicationEnvironment;
import com.ea.nimble.Base;
import com.ea.nimble.Component;
import com.ea.nimble.Log;
import com.ea.nimble.SynergyEnvironment;
import com.ea.nimble.SynergyNetwork;
import com.ea.nimble.SynergyNetworkConnectionCallback;
import com.ea.nimble.SynergyNetworkConnectionHandle;
import com.ea.nimble.Utility;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Component singleton held by Base under COMPONENT_ID; the constructor is private, so instances
 * come only from initialize.
 */
public class PushNotification extends Component
{
	/**
	 * Key for the Base registration, also added as a category to the retry filter built in
	 * register.
	 */
	public static final String COMPONENT_ID = "com.ea.nimble.pushnotificationgoogle";
	/**
	 * Sender id handed to GCMRegistrar.register when the device has no stored registration id.
	 */
	final static String SENDER_ID = "YOUR_GCM_SENDER_ID";
	final static String TAG = "PN: ";
	/**
	 * Action the message receiver is registered for in register and unregistered for in cleanup.
	 */
	final static String DISPLAY_MESSAGE_ACTION = "com.ea.nimble.pushnotificationgoogle.DISPLAY_MESSAGE";
	
	/**
	 * Receives DISPLAY_MESSAGE_ACTION broadcasts once register has passed the device checks; it
	 * only logs.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.Helper.LOGV("got a message! someone loves me! wake up");
		}
	};
	
	/**
	 * Creates the one instance and registers it with Base so getComponent can return it.
	 */
	private static void initialize()
	{
		Log.Helper.LOGD(TAG + "initialize");
		Base.registerComponent(new PushNotification(), COMPONENT_ID);
	}
	
	/**
	 * The cast throws ClassCastException if Base holds an object of another type under this key.
	 */
	public static PushNotification getComponent()
	{
		return (PushNotification) Base.getComponent(COMPONENT_ID);
	}
	
	private PushNotification() {}
	
	@Override
	public void setup() 
	{
		Log.Helper.LOGD(TAG + "setup");
	}
	
	/**
	 * Each restore runs the full registration flow again, including registering the display
	 * receiver.
	 */
	@Override
	public void restore() 
	{
		Log.Helper.LOGD(TAG + "restore");
		register();
	}
	
	@Override
	public void suspend() 
	{
	}
	
	@Override
	public void resume() 
	{
		Log.Helper.LOGD(TAG + "resume");
	}
	
	/**
	 * If register returned early, the receiver was never registered and unregisterReceiver throws
	 * IllegalArgumentException, which is swallowed so GCMRegistrar.onDestroy still runs.
	 */
	@Override
	public void cleanup() 
	{
		Context context = ApplicationEnvironment.getComponent().getApplicationContext();
		try
		{
			context.unregisterReceiver(mHandleMessageReceiver);
		}
		catch (IllegalArgumentException e)
		{
			// On a device without GCM support register returned before registering it.
		}
		GCMRegistrar.onDestroy(context);
	}
	
	/**
	 * Throws NullPointerException with a fixed message whenever reference is null.
	 */
	private void checkNotNull(Object reference, String name) 
	{
	    if (reference == null) 
	    {
	        throw new NullPointerException("Error: null ptr");
	    }
	}

	/**
	 * Needs ApplicationEnvironment to be available for the context; the Synergy send happens now
	 * or after an environment notification, depending on isDataAvailable.
	 */
	public void register()
	{
		checkNotNull(SENDER_ID, "SENDER_ID");
		final ApplicationEnvironment appEnv = ApplicationEnvironment.getComponent();
		final Context context = appEnv.getApplicationContext();
		
		try
		{
			// A thrown UnsupportedOperationException ends registration before any receiver is
			// registered, which is the case cleanup tolerates.
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
		}
		catch (UnsupportedOperationException e)
		{
			return;
		}

		final IntentFilter broadcastFilter = new IntentFilter("com.ea.nimble.pushnotificationgoogle.intent.RETRY");
		broadcastFilter.addCategory(COMPONENT_ID);
		
		// Registered before the token branch so display messages are received whether or not a
		// registration id already exists.
		context.registerReceiver(mHandleMessageReceiver, new IntentFilter(DISPLAY_MESSAGE_ACTION));
		
		// GCMRegistrar returns an empty string when no registration id is stored, which selects
		// the first-time path.
		final String regId = GCMRegistrar.getRegistrationId(context);
		if (regId.equals(""))
		{
	      // Not yet registered with GCM, so register now.
			Log.Helper.LOGV("GCM -" + TAG + "attempting to register with google");
	        // The registration result is not returned here; GCM delivers it asynchronously.
	        GCMRegistrar.register(context, SENDER_ID);
		}
		else
		{
			Log.Helper.LOGV("GCM -" + TAG + "Already registered");
			
			// With Synergy data ready the stored id is sent at once; otherwise a one-shot receiver
			// defers the send.
			if (SynergyEnvironment.getComponent().isDataAvailable())
			{
				if(ApplicationEnvironment.getComponent() != null)
				{
					if(SynergyEnvironment.getComponent().isDataAvailable())
					{
						registerTokenWithSynergy(context, regId);
					}
				}
			}
			else
			{
				Log.Helper.LOGD("GCM - Synergy PN registration waiting on the network!");
				
				// Creating new receiver
				BroadcastReceiver callback = new BroadcastReceiver()
				{
				    @Override
				    public void onReceive(Context context, Intent intent)
				    {
				        final Bundle bundleExtras = intent.getExtras();
				        if (bundleExtras != null)
				        {
				            String resultString = bundleExtras.getString("result");
				            // Only result "1" sends the token; any other value keeps the receiver
				            // registered for the next notification.
				            if (resultString.equals("1"))
				            {
				            	Log.Helper.LOGD("GCM - received notification that environment is online. Sending token to synergy");
				            	registerTokenWithSynergy(context, regId);
				            	Utility.unregisterReceiver(this);
				            }
				        }
				    }
				};
				// The same receiver listens for both environment notifications, so the token is
				// sent when the first one arrives with result "1", which ends the listening.
				Utility.registerReceiver("nimble.environment.notification.startup_requests_finished", callback);
				Utility.registerReceiver("nimble.environment.notification.restored_from_persistent", callback);
			}
	    }
	}
	
	/**
	 * Returns true only when the token was sent immediately. Example: data unavailable, so it
	 * returns false even though the deferred receiver may send the token later.
	 */
	static boolean register(final Context context, final String regId)
	{
		boolean registered = false;
	  	if (SynergyEnvironment.getComponent().isDataAvailable()) 
	  	{
			if(ApplicationEnvironment.getComponent() != null)
			{
				if(SynergyEnvironment.getComponent().isDataAvailable())
				{
					registerTokenWithSynergy(context, regId);
					registered = true;
				}
			}
		} 
	  	else 
	  	{
			Log.Helper.LOGD("GCM - Synergy PN registration waiting on the network!");
			BroadcastReceiver callback = new BroadcastReceiver() 
			{
			    @Override
			    public void onReceive(Context context, Intent intent) 
			    {
			        final Bundle bundleExtras = intent.getExtras();
			        if (bundleExtras != null)
			        {
			            String resultString = bundleExtras.getString("result");
			            if (resultString.equals("1")) 
			            {
			            	registerTokenWithSynergy(context, regId);
			            	Utility.unregisterReceiver(this);
			            }
			        }
			    }
			};
			Utility.registerReceiver("nimble.environment.notification.startup_requests_finished", callback);
			Utility.registerReceiver("nimble.environment.notification.restored_from_persistent", callback);
		}
	  	return registered;
	}
	 
	/**
	 * Asks Synergy to revoke this device's push registration using uid and sellId; regId is only
	 * logged, and on a reply without error the registered-on-server flag is cleared.
	 */
	static void unregister(final Context context, final String regId) 
	{
		Log.Helper.LOGI("GCM - unregistering device (regId = " + regId + ")");
		
		// Getting values to be passed into parameters
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", SynergyEnvironment.getComponent().getSynergyId());
		params.put("sellId", SynergyEnvironment.getComponent().getSellId());
		
		SynergyNetwork.getComponent().sendGetRequest(SynergyEnvironment.getComponent().getServerUrlWithKey("synergy.m2u"), "/m2u/api/android/revokePushRegistrationId", params, new SynergyNetworkConnectionCallback() 
		{
			@Override
			public void callback(final SynergyNetworkConnectionHandle handle) 
			{
				if(handle.getResponse().getError() == null)
				{
					Log.Helper.LOGD("GCM Push Token registered with synergy. Status code: " 
							+ handle.getResponse().getHttpResponse().getStatusCode());
					GCMRegistrar.setRegisteredOnServer(context, false);
				}
			}
		});
	}

	/**
	 * Sends the registration id to Synergy with a GET request; "network" = "1" marks the id as a
	 * GCM token.
	 */
	static void registerTokenWithSynergy(final Context context, final String regId) 
	{
		Log.Helper.LOGI("GCM- SYNERGY registering device (regId = " + regId + ")");
		
		// Getting values to be passed into parameters
		Map<String, String> params = new HashMap<String, String>();
		
		SynergyEnvironment.getComponent().getSynergyId();
		params.put("uid", SynergyEnvironment.getComponent().getSynergyId());
		params.put("registrationId", regId);
		params.put("language", ApplicationEnvironment.getComponent().getApplicationLanguageCode());
		params.put("sellId", SynergyEnvironment.getComponent().getSellId());
		// GCM network identifier
		params.put("network", "1");
		
		SynergyNetwork.getComponent().sendGetRequest(SynergyEnvironment.getComponent().getServerUrlWithKey("synergy.m2u"), "/m2u/api/android/storePushRegistrationId", params, new SynergyNetworkConnectionCallback() 
		{
			@Override
			public void callback(final SynergyNetworkConnectionHandle handle) 
			{
				if(handle.getResponse().getError() == null)
				{
					Log.Helper.LOGD("GCM Push Token registered with synergy. Status code: " 
							+ handle.getResponse().getHttpResponse().getStatusCode());
					// Set only on success, so a failed request leaves the flag unchanged and
					// nothing here retries.
					GCMRegistrar.setRegisteredOnServer(context, true);
				}
			}
		});
	}
	
	/**
	 * Posts a plain-text push for TargetUID; the message language is fixed to "en", while the
	 * top-level language comes from the application environment.
	 */
	public void sendPushNotificationToUser(String TargetUID, String message)
	{
		Map<String, Object> params = new HashMap<String, Object>();
		
		Map<String,String> messageMap = new HashMap<String,String>();
		messageMap.put("message", message);
		messageMap.put("language", "en");
		
		params.put("messages", messageMap);
		SynergyEnvironment.getComponent().getSynergyId();
		params.put("uid", SynergyEnvironment.getComponent().getSynergyId());
		params.put("targetUserId", TargetUID);
		params.put("language", ApplicationEnvironment.getComponent().getApplicationLanguageCode());
		params.put("sellId", SynergyEnvironment.getComponent().getSellId());
		params.put("clientApiVersion", "1.2.1");
		
		SynergyNetwork.getComponent().sendPostRequest(SynergyEnvironment.getComponent().getServerUrlWithKey("synergy.m2u"), "/m2u/api/android/sendPushNotification", null, params, new SynergyNetworkConnectionCallback() {
			@Override
			public void callback(SynergyNetworkConnectionHandle handle)
			{
				// The callback only logs; callers get no success or failure signal.
				if(handle.getResponse().getError() == null)
				{
					Log.Helper.LOGD("Push Notification sent to synergy. Status code: " 
							+ handle.getResponse().getHttpResponse().getStatusCode());
				}
				else
				{
					Log.Helper.LOGD("Error: PN unable to be sent. " + handle.getResponse().getHttpResponse().getStatusCode());
				}
			}
		});
	}
	
	/**
	 * Posts a template-based push, turning each Overrides entry into a name/value object. Example:
	 * {"score":"10"} becomes [{"name":"score","value":"10"}].
	 */
	@SuppressWarnings("unchecked")
	public void sendPushNotificationTemplate(String TargetUID, String TemplateID, Map<String,String> Overrides,  Map<String,String> customParams)
	{
		Log.Helper.LOGI("GCM- SYNERGY ");
		Map<String, Object> params = new HashMap<String, Object>();

		ArrayList<Map<String,String>> overrideValueArray = new ArrayList();
		// Overrides must be non-null; an empty map yields an empty overrideValues list.
		if(!Overrides.isEmpty())
		{
			for (Map.Entry<String, String> entry : Overrides.entrySet())
			{
				Map<String,String> newOverridePair = new HashMap<String,String>();				
			    String key = entry.getKey();
			    String value = entry.getValue();
			    newOverridePair.put("name", key);
			    newOverridePair.put("value", value);
			    overrideValueArray.add(newOverridePair);
			}
		}
		// customMessages is always sent as an empty list.
		ArrayList<String> customMessages = new ArrayList();
		
		params.put("overrideValues", overrideValueArray);
		params.put("customMessages",customMessages);
		SynergyEnvironment.getComponent().getSynergyId();
		params.put("uid", SynergyEnvironment.getComponent().getSynergyId());
		params.put("targetUserId", TargetUID);
		params.put("language", ApplicationEnvironment.getComponent().getApplicationLanguageCode());
		params.put("sellId", SynergyEnvironment.getComponent().getSellId());
		params.put("clientApiVersion", "1.2.1");
		params.put("templateCode", TemplateID);
		params.put("verificationCode", "");
		
		SynergyNetwork.getComponent().sendPostRequest(SynergyEnvironment.getComponent().getServerUrlWithKey("synergy.m2u"), "/m2u/api/android/sendPushNotificationTemplateByUid", null, params, new SynergyNetworkConnectionCallback() {
			@Override
			public void callback(SynergyNetworkConnectionHandle handle)
			{
				// As in sendPushNotificationToUser, the result is only logged.
				if(handle.getResponse().getError() == null)
				{
					Log.Helper.LOGD("Push Notification sent to synergy. Status code: " 
							+ handle.getResponse().getHttpResponse().getStatusCode());
				}
				else
				{
					Log.Helper.LOGD("Error: PN unable to be sent. " + handle.getResponse().getHttpResponse().getStatusCode());
				}
			}
		});
	}
}
