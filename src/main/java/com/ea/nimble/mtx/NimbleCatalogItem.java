/*
 * Describes one sellable item as the catalog reports it, with its price both as a number and as
 * display text.
 */
package com.ea.nimble.mtx;

import java.util.Map;

/**
 * An item the store sells, at the platform store's price.
 */
public interface NimbleCatalogItem
{
    /**
     * SynergyCatalog sets CONSUMABLE only for the server type "consumable"; any other type becomes
     * NONCONSUMABLE.
     */
    enum ItemType
    {
        CONSUMABLE,
        NONCONSUMABLE
    }

    String getSku();

    ItemType getItemType();

    float getPriceDecimal();

    /** The price as the platform store shows it, with its currency. */
    String getPriceWithCurrencyAndFormat();

    Map<String, Object> getAdditionalInfo();
}
