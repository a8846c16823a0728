/*
 * Fetches the catalog with one GET to the server stored under "synergy.product" in
 * SynergyEnvironment, and turns each listed entry into a SynergyCatalogItem. The sell id and
 * server URL are read at call time, so SynergyEnvironment's startup data must be in place first.
 * Before that both are null, and the request fails with a URL error.
 */
package com.ea.nimble.mtx.catalog.synergy;

import com.ea.nimble.ApplicationEnvironment;
import com.ea.nimble.SynergyEnvironment;
import com.ea.nimble.SynergyNetwork;
import com.ea.nimble.SynergyNetworkConnectionCallback;
import com.ea.nimble.SynergyNetworkConnectionHandle;
import com.ea.nimble.SynergyResponse;
import com.ea.nimble.mtx.NimbleCatalogItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The items the Synergy product server lists for the game's sell id and a platform store. The
 * server gives each item's id and type; its SKU in the platform store is the SKU prefix followed
 * by the id.
 */
public class SynergyCatalog
{
    /**
     * Its lower-case name is the storeType parameter that the server receives.
     */
    public enum StoreType
    {
        AMAZON
    }

    /**
     * Called on the main looper, because SynergyNetwork delivers its answers there.
     */
    public interface ItemCallback
    {
        /** The items, or null and the error. */
        void callback(List<SynergyCatalogItem> items, Exception error);
    }

    private static final String SYNERGY_API_GET_AVAILABLE_ITEMS = "/product/api/core/getAvailableItems";

    private final StoreType m_storeType;

    public SynergyCatalog(StoreType storeType)
    {
        m_storeType = storeType;
    }

    /** The app's package name and a dot. */
    public String getItemSkuPrefix()
    {
        // Example: package app.pkg gives the prefix "app.pkg.".
        return ApplicationEnvironment.getComponent().getApplicationContext().getPackageName() + ".";
    }

    /** Asks the product server for the items; the callback runs later on the main looper. */
    public void getItemCatalog(final ItemCallback callback)
    {
        SynergyEnvironment environment = SynergyEnvironment.getComponent();
        // Taken before sending, so the callback builds SKUs without touching the context again.
        final String skuPrefix = getItemSkuPrefix();
        Map<String, String> params = new HashMap<String, String>();
        params.put("masterSellId", environment.getSellId());
        params.put("storeType", m_storeType.name().toLowerCase(Locale.US));
        SynergyNetwork.getComponent().sendGetRequest(environment.getServerUrlWithKey("synergy.product"), SYNERGY_API_GET_AVAILABLE_ITEMS, params, new SynergyNetworkConnectionCallback()
        {
            @Override
            public void callback(SynergyNetworkConnectionHandle handle)
            {
                SynergyResponse response = handle.getResponse();
                Object items = response.getJsonData() == null ? null : response.getJsonData().get("items");
                // Covers a failed request, a non-JSON answer, and an answer whose items entry is
                // missing or is not a list.
                if (!(items instanceof List))
                {
                    Exception error = response.getError();
                    // Passes on the request's own error when there is one; otherwise it creates an
                    // UNKNOWN error for a JSON answer that lacks the list.
                    callback.callback(null, error != null ? error : new com.ea.nimble.Error(com.ea.nimble.Error.Code.UNKNOWN, "Synergy catalog lists no items"));
                    return;
                }
                List<SynergyCatalogItem> catalog = new ArrayList<SynergyCatalogItem>();
                for (Object entry : (List<?>) items)
                {
                    Map<?, ?> item = (Map<?, ?>) entry;
                    // Example: itemId "gems100" with prefix "app.pkg." gives the SKU
                    // "app.pkg.gems100"; a missing itemId gives "app.pkg.null".
                    SynergyCatalogItem catalogItem = new SynergyCatalogItem(skuPrefix + item.get("itemId"));
                    // Comparing from the literal side lets a missing itemType fall to
                    // NONCONSUMABLE without a null check.
                    catalogItem.m_itemType = "consumable".equals(item.get("itemType")) ? NimbleCatalogItem.ItemType.CONSUMABLE : NimbleCatalogItem.ItemType.NONCONSUMABLE;
                    catalog.add(catalogItem);
                }
                // The callback is called on both paths without a null check, so it must not be
                // null.
                callback.callback(catalog, null);
            }
        });
    }
}
