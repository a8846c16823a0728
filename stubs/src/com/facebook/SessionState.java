// Stand-in for the Facebook SDK (no registry serves it): the states of a sign-in session.
package com.facebook;

public enum SessionState
{
	CREATED,
	OPENED,
	OPENED_TOKEN_UPDATED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}
