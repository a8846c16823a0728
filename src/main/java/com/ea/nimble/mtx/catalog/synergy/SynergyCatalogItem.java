package com.ea.nimble.mtx.catalog.synergy;

import com.ea.nimble.mtx.NimbleCatalogItem;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A catalog item: its SKU and type from the Synergy catalog, its price from the platform store.
 * Serializable, as the store keeps its catalog in its cache.
 */
public class SynergyCatalogItem implements NimbleCatalogItem, Serializable
{
    private static final long serialVersionUID = 1L;

    private final String m_sku;
    ItemType m_itemType;
    private float m_priceDecimal;
    private String m_priceWithCurrencyAndFormat;
    private final HashMap<String, Object> m_additionalInfo = new HashMap<String, Object>();

    public SynergyCatalogItem(String sku)
    {
        m_sku = sku;
    }

    public String getSku()
    {
        return m_sku;
    }

    public ItemType getItemType()
    {
        return m_itemType;
    }

    public float getPriceDecimal()
    {
        return m_priceDecimal;
    }

    public void setPriceDecimal(float priceDecimal)
    {
        m_priceDecimal = priceDecimal;
    }

    public String getPriceWithCurrencyAndFormat()
    {
        return m_priceWithCurrencyAndFormat;
    }

    public void setPriceWithCurrencyAndFormat(String priceWithCurrencyAndFormat)
    {
        m_priceWithCurrencyAndFormat = priceWithCurrencyAndFormat;
    }

    public Map<String, Object> getAdditionalInfo()
    {
        return m_additionalInfo;
    }
}
