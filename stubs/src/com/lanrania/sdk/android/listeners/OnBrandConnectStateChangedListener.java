// Stand-in for the ad SDK's listener (no registry serves the SDK): the answers it gets.
package com.lanrania.sdk.android.listeners;

import com.lanrania.sdk.android.BrandConnectParameters;

public interface OnBrandConnectStateChangedListener
{
	void onInitSuccess(BrandConnectParameters campaigns);

	void onInitFail(int errorId, String description);

	void onAdFinished(String campaignName, int receivedCredits);

	void noMoreOffers();
}
