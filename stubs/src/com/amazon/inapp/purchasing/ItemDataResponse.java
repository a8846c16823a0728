// Stand-in for the in-app purchasing client's answer to an item data request.
package com.amazon.inapp.purchasing;

import java.util.Map;

public final class ItemDataResponse
{
	public enum ItemDataRequestStatus
	{
		SUCCESSFUL,
		SUCCESSFUL_WITH_UNAVAILABLE_SKUS,
		FAILED
	}

	private final String requestId;
	private final ItemDataRequestStatus status;
	private final Map<String, Item> itemData;

	ItemDataResponse(String requestId, ItemDataRequestStatus status, Map<String, Item> itemData)
	{
		this.requestId = requestId;
		this.status = status;
		this.itemData = itemData;
	}

	public String getRequestId()
	{
		return requestId;
	}

	public ItemDataRequestStatus getItemDataRequestStatus()
	{
		return status;
	}

	/** The items the store sells, by SKU; a SKU it does not sell is left out. */
	public Map<String, Item> getItemData()
	{
		return itemData;
	}
}
