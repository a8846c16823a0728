// Stand-in for the ad SDK's agent (no registry serves the SDK). It plays no ads: the campaigns and
// their credits come from the data file campaigns.txt beside this class, and showing one opens a
// plain dialog. Every answer reaches the listener later, on the main looper.
package com.lanrania.sdk.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.lanrania.sdk.android.listeners.OnBrandConnectStateChangedListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LanraNiaPublisherAgent
{
	private static LanraNiaPublisherAgent sInstance = null;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<String[]> mCampaigns = new ArrayList<String[]>();
	private OnBrandConnectStateChangedListener mListener;
	private AlertDialog mDialog;
	private boolean mLoaded;

	public static synchronized LanraNiaPublisherAgent getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new LanraNiaPublisherAgent();
		}
		return sInstance;
	}

	/**
	 * Answers with the count of the campaigns not shown yet; the first call loads them.
	 */
	public void initializeBrandConnnect(Context context, String appId, String userId,
			OnBrandConnectStateChangedListener listener, boolean testMode, Map<String, String> customParams)
	{
		mListener = listener;
		final OnBrandConnectStateChangedListener target = listener;
		try
		{
			if (!mLoaded)
			{
				loadCampaigns();
				mLoaded = true;
			}
			final int count = mCampaigns.size();
			mHandler.post(new Runnable()
			{
				public void run()
				{
					target.onInitSuccess(new BrandConnectParameters(count));
				}
			});
		}
		catch (final Exception e)
		{
			mHandler.post(new Runnable()
			{
				public void run()
				{
					target.onInitFail(1, "Cannot read the campaigns: " + e);
				}
			});
		}
	}

	/**
	 * Shows the next campaign in a plain dialog. Closing it reports that campaign finished, or no
	 * more offers when none was left.
	 */
	public void showBrandConnect(Context context)
	{
		final String[] campaign = mCampaigns.isEmpty() ? null : mCampaigns.remove(0);

		mDialog = new AlertDialog.Builder(context)
				.setTitle(campaign == null ? "No more offers" : campaign[0])
				.setMessage(campaign == null ? "" : "Promo movie: " + campaign[0] + " (" + campaign[1] + " credits)")
				.setPositiveButton("Close", null)
				.create();
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface dialog)
			{
				mDialog = null;
				OnBrandConnectStateChangedListener listener = mListener;
				if (listener == null) return;
				if (campaign == null)
				{
					listener.noMoreOffers();
				}
				else
				{
					listener.onAdFinished(campaign[0], Integer.parseInt(campaign[1]));
				}
			}
		});
		mDialog.show();
	}

	public void release(Context context)
	{
		mListener = null;
		if (mDialog != null)
		{
			mDialog.dismiss();
		}
	}

	/**
	 * One campaign a line: its name and the credits it gives.
	 */
	private void loadCampaigns() throws Exception
	{
		InputStream in = LanraNiaPublisherAgent.class.getResourceAsStream("campaigns.txt");
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try
		{
			for (String line = reader.readLine(); line != null; line = reader.readLine())
			{
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) continue;
				int space = line.lastIndexOf(' ');
				mCampaigns.add(new String[] { line.substring(0, space).trim(), line.substring(space + 1) });
			}
		}
		finally
		{
			reader.close();
		}
	}
}
