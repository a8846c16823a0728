// Stand-in for the ad SDK (no registry serves it): what an initialization found.
package com.lanrania.sdk.android;

public class BrandConnectParameters
{
	private final int mAvailableAds;

	BrandConnectParameters(int availableAds)
	{
		mAvailableAds = availableAds;
	}

	public int getAvailableAds()
	{
		return mAvailableAds;
	}
}
