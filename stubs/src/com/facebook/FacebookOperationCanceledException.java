// Stand-in for the Facebook SDK (no registry serves it): the error of an operation the user
// cancelled.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException
{
	public FacebookOperationCanceledException(String message)
	{
		super(message);
	}
}
