// Stand-in for the in-app purchasing client's item data: the price as the store shows it.
package com.amazon.inapp.purchasing;

public final class Item
{
	private final String price;

	Item(String price)
	{
		this.price = price;
	}

	public String getPrice()
	{
		return price;
	}
}
