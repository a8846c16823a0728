// Stand-in for the Facebook SDK's sign-in session (no registry serves the SDK). It signs no one
// in: opening a session, with or without an access token, fails as cancelled, so the session
// never opens. The outcome reaches the callback later, on the main looper.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.Date;
import java.util.List;

public class Session
{
	public interface StatusCallback
	{
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session sActiveSession = null;

	private SessionState mState = SessionState.CREATED;

	public static Session getActiveSession()
	{
		return sActiveSession;
	}

	public static void setActiveSession(Session session)
	{
		sActiveSession = session;
	}

	public SessionState getState()
	{
		return mState;
	}

	public boolean isOpened()
	{
		return mState == SessionState.OPENED || mState == SessionState.OPENED_TOKEN_UPDATED;
	}

	/** The access token of an open session; none here. */
	public String getAccessToken()
	{
		return null;
	}

	/** When the access token of an open session expires; none here. */
	public Date getExpirationDate()
	{
		return null;
	}

	/**
	 * Signs in with the given permissions, or with an access token the app kept. No sign-in
	 * succeeds here: the session closes and the callback, if any, hears a cancel.
	 */
	public void open(String accessToken, Date expirationDate, List<String> permissions, final StatusCallback callback)
	{
		mState = SessionState.CLOSED_LOGIN_FAILED;
		if (callback != null)
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				public void run()
				{
					callback.call(Session.this, mState, new FacebookOperationCanceledException("Sign-in is not available"));
				}
			});
		}
	}

	public void closeAndClearTokenInformation()
	{
		// Only the state changes here. The real call also clears the stored token and reports the
		// change to the session's callbacks.
		mState = SessionState.CLOSED;
	}
}
