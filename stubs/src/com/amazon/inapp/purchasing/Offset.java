// Stand-in for the in-app purchasing client's offset into the purchase updates: how many receipts
// were already handed out.
package com.amazon.inapp.purchasing;

public final class Offset
{
	public static final Offset BEGINNING = new Offset(0);

	final int position;

	Offset(int position)
	{
		this.position = position;
	}
}
