// Stand-in for the in-app purchasing client (no registry serves it), a billing stand-in. It
// answers unpaid: a purchase FAILED and purchase updates with no receipts, unless a test's own
// call to answerPaid(true) makes a purchase answer SUCCESSFUL with a receipt; the receipts of
// entitlements (items that are not CONSUMABLE) then come back in the purchase updates. Item data
// (prices and item types, by SKU) comes from the data file items.txt beside this class. Every
// answer reaches the registered observer later, on the main looper, under the request id that
// the request returned.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public final class PurchasingManager
{
	static final String USER_ID = "stand-in-user";

	private static BasePurchasingObserver s_observer;
	private static boolean s_paid;
	private static final List<Receipt> s_entitlements = new ArrayList<Receipt>();

	private PurchasingManager()
	{
	}

	public static void registerObserver(BasePurchasingObserver observer)
	{
		s_observer = observer;
		// The sandbox flag is always true here. The real client reports true only when it runs
		// against its testing tool.
		answer(o -> o.onSdkAvailable(true));
	}

	/** Called only from tests: whether purchases are paid from now on. */
	public static void answerPaid(boolean paid)
	{
		s_paid = paid;
	}

	public static String initiatePurchaseRequest(String sku)
	{
		String requestId = UUID.randomUUID().toString();
		PurchaseResponse.PurchaseRequestStatus status = PurchaseResponse.PurchaseRequestStatus.FAILED;
		Receipt receipt = null;
		if (s_paid)
		{
			String[] item = readItems().get(sku);
			if (item == null)
			{
				status = PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
			}
			else if (entitled(sku))
			{
				status = PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
			}
			else
			{
				status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
				receipt = new Receipt(sku, UUID.randomUUID().toString());
				if (!"CONSUMABLE".equals(item[1]))
				{
					s_entitlements.add(receipt);
				}
			}
		}
		PurchaseResponse response = new PurchaseResponse(requestId, USER_ID, status, receipt);
		answer(o -> o.onPurchaseResponse(response));
		return requestId;
	}

	public static String initiateItemDataRequest(Set<String> skus)
	{
		String requestId = UUID.randomUUID().toString();
		Map<String, Item> data = new HashMap<String, Item>();
		ItemDataResponse.ItemDataRequestStatus status;
		try
		{
			Map<String, String[]> items = loadItems();
			for (String sku : skus)
			{
				if (items.containsKey(sku))
				{
					data.put(sku, new Item(items.get(sku)[0]));
				}
			}
			status = data.size() == skus.size() ? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
					: ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS;
		}
		catch (IOException e)
		{
			status = ItemDataResponse.ItemDataRequestStatus.FAILED;
		}
		ItemDataResponse response = new ItemDataResponse(requestId, status, data);
		answer(o -> o.onItemDataResponse(response));
		return requestId;
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset)
	{
		String requestId = UUID.randomUUID().toString();
		Set<Receipt> receipts = new HashSet<Receipt>(s_entitlements.subList(Math.min(offset.position, s_entitlements.size()), s_entitlements.size()));
		PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(USER_ID, PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
				receipts, new Offset(s_entitlements.size()));
		answer(o -> o.onPurchaseUpdatesResponse(response));
		return requestId;
	}

	private static boolean entitled(String sku)
	{
		for (Receipt receipt : s_entitlements)
		{
			if (receipt.getSku().equals(sku)) return true;
		}
		return false;
	}

	/** Hands the answer later, on the main looper, to the observer registered now. */
	private static void answer(Consumer<BasePurchasingObserver> answer)
	{
		BasePurchasingObserver observer = s_observer;
		if (observer == null) return;
		new Handler(Looper.getMainLooper()).post(() -> answer.accept(observer));
	}

	private static Map<String, String[]> readItems()
	{
		try
		{
			return loadItems();
		}
		catch (IOException e)
		{
			return new HashMap<String, String[]>();
		}
	}

	/** items.txt: a SKU, its price as the store shows it and its type on each line. */
	private static Map<String, String[]> loadItems() throws IOException
	{
		Map<String, String[]> items = new HashMap<String, String[]>();
		InputStream in = PurchasingManager.class.getResourceAsStream("items.txt");
		if (in == null) throw new IOException("items.txt is missing");
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
		{
			for (String line; (line = reader.readLine()) != null;)
			{
				String[] fields = line.trim().split("\\s+");
				if (fields.length == 3 && !fields[0].startsWith("#"))
				{
					items.put(fields[0], new String[] { fields[1], fields[2] });
				}
			}
		}
		return items;
	}
}
