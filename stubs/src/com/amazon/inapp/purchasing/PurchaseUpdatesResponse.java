// Stand-in for the in-app purchasing client's answer to a purchase updates request: the receipts
// of the user's entitlements from the request's offset on.
package com.amazon.inapp.purchasing;

import java.util.Set;

public final class PurchaseUpdatesResponse
{
	public enum PurchaseUpdatesRequestStatus
	{
		/**
		 * This stub has only SUCCESSFUL. The real enum also has FAILED.
		 */
		SUCCESSFUL
	}

	private final String userId;
	private final PurchaseUpdatesRequestStatus status;
	private final Set<Receipt> receipts;
	private final Offset offset;

	PurchaseUpdatesResponse(String userId, PurchaseUpdatesRequestStatus status, Set<Receipt> receipts, Offset offset)
	{
		this.userId = userId;
		this.status = status;
		this.receipts = receipts;
		this.offset = offset;
	}

	public String getUserId()
	{
		return userId;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus()
	{
		return status;
	}

	public Set<Receipt> getReceipts()
	{
		return receipts;
	}

	/** Whether more receipts follow from getOffset(); the stand-in answers all at once. */
	public boolean isMore()
	{
		return false;
	}

	public Offset getOffset()
	{
		return offset;
	}
}
