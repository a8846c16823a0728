/*
 * Keeps one delegate holding the context, ids and available ad count for LanraNiaPublisherAgent;
 * the static methods act on that instance, so createInstance must run first. init registers the
 * instance as a listener, and its callbacks update the ad count that refreshPromoMovie checks
 * before initializing again.
 */
package com.ea.game.madden;

import android.content.Context;

import com.lanrania.sdk.android.BrandConnectParameters;
import com.lanrania.sdk.android.LanraNiaPublisherAgent;
import com.lanrania.sdk.android.listeners.OnBrandConnectStateChangedListener;

public class SupersonicDelegate implements OnBrandConnectStateChangedListener
{		
	private int mAvailableAds = 0;
	private Context mContext;
	private String mAppId;
	private String mUserId;
	private boolean mSkipNextRefresh = false;
	static private SupersonicDelegate mInstance = null;
	
	/**
	 * Later calls return the existing instance and keep the first context.
	 */
	public static SupersonicDelegate createInstance(Context context)
	{
		if (mInstance == null)
		{
			mInstance = new SupersonicDelegate();
			
			if (mInstance != null)
			{
				mInstance.mContext = context;
			}
		}
			
		return mInstance;
	}
	
	public static SupersonicDelegate getInstance()
	{
		return mInstance;
	}
	
	public static void openPromoMovie()
	{
		LanraNiaPublisherAgent supersonic = LanraNiaPublisherAgent.getInstance();
		supersonic.showBrandConnect(mInstance.mContext);
	}
	
	public static int getPromoMoviesAvailable()
	{
		return mInstance.mAvailableAds;
	}
	
	/**
	 * Sets mSkipNextRefresh so that the refresh following init does not start a second
	 * initialization.
	 */
	public static void init(String appId, String userId)
	{
		mInstance.mAppId = appId;
		mInstance.mUserId = userId;
		mInstance.mSkipNextRefresh = true;
		LanraNiaPublisherAgent supersonic = LanraNiaPublisherAgent.getInstance();
		supersonic.initializeBrandConnnect(mInstance.mContext, appId, userId, mInstance, false, null);
	}
	
	public static void shutdown()
	{
		LanraNiaPublisherAgent supersonic = LanraNiaPublisherAgent.getInstance();
		supersonic.release(mInstance.mContext);
	}
	
	/**
	 * Re-initializes only when no ads remain and no skip is pending, and clears the flag on every
	 * call. Trace: after init the flag is true, so the first refresh only clears it; a later
	 * refresh with 0 ads calls init, which sets the flag, and the final line clears it again.
	 */
	public static void refreshPromoMovie()
	{
		if (!mInstance.mSkipNextRefresh && mInstance.mAvailableAds <= 0)
		{
			init(mInstance.mAppId, mInstance.mUserId);
		}
		mInstance.mSkipNextRefresh = false;
	}
	
	private SupersonicDelegate()
	{
		
	}

	@Override
	public void onInitSuccess(BrandConnectParameters campaigns)
	{
		mAvailableAds = campaigns.getAvailableAds();
	}

	/**
	 * A failed initialization leaves the ad count unchanged.
	 */
	@Override
	public void onInitFail(int errorId, String description)
	{
	}

	/**
	 * Asks native code to show its promo message and skips the next refresh.
	 */
	@Override
	public void onAdFinished(String campaignName, int receivedCredits)
	{
		MaddenMainActivity.GetInstance().NativeShowPromoMovieMessage();
		mSkipNextRefresh = true;
	}

	@Override
	public void noMoreOffers()
	{
		mAvailableAds = 0;
	}
}
