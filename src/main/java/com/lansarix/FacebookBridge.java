/*
 * Keeps a Nimble Facebook session in step with a cached "facebook" login record and reports
 * outcomes to JavaScript callbacks. loadSettings restores the session from the cached token or
 * forces a logout. Login and logout go through the Nimble component, and both end in saveSettings,
 * which rebuilds or clears the AuthenticateData and persists it. The state field is recomputed
 * from hasOpenSession only in those two methods, so isLoggedIn reflects the session as of the last
 * load or save. Failures and cancellations also raise LOGIN_FAILED or LOGIN_CANCELLED events
 * through the OriginLibrary peer.
 */
package com.lansarix;

import android.os.Looper;

import com.ea.nimble.Base;
import com.ea.nimble.Facebook;
import com.ea.nimble.FacebookCallback;
import com.lansarix.json.AuthenticateData;
import com.lansarix.json.ErrorData;
import com.lansarix.json.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FacebookBridge {
	
	enum BridgeState {
		REQUIRES_LOGIN,
		LOG_IN_BEGUN,
		LOGGED_IN
	}
	
	private static final String LOGGER_TAG = "Origin_FacebookBridge";
	/**
	 * Error code put into ErrorData whenever a login or app request ends with neither success nor
	 * an exception.
	 */
	public static final Integer ECODE_USER_CANCELLED_OPERATION = Integer.valueOf(1);

	private final OriginLibrary originPeer;
	private final Logger logger;
	
	private BridgeState state = BridgeState.REQUIRES_LOGIN;
	/**
	 * Null after saveSettings runs with no open session; otherwise it holds the expiry, token and
	 * user last persisted.
	 */
	private AuthenticateData authenticateData;
	private Facebook facebook;
	
	FacebookBridge(OriginLibrary originPeer) {
		this.originPeer = originPeer;
		this.logger = originPeer.getLoggerFactory().createLogger(LOGGER_TAG);
		this.facebook = (Facebook) Base.getComponent("com.ea.nimble.facebook");
	}

	void loadSettings() {
		authenticateData = originPeer.getLoginStateManager().getCachedData("facebook");
		
		// A cached token is the only trigger for restoring a session; a missing record or a
		// missing token leads to logout.
		if (authenticateData != null && authenticateData.getAccessToken() != null) {
			// refresh session
			Date expirationDate = Utils.parseISO8601DateTime((String)authenticateData.getExpiryDate());
			facebook.refreshSession(authenticateData.getAccessToken(), expirationDate);
		}
		else {
			// facebook session cannot be restored, force a logout
			facebook.logout();
			logger.trace("requires Facebook login");
		}
		// State follows the session the component actually reports, not merely whether cached data
		// existed.
		state = facebook.hasOpenSession() ? BridgeState.LOGGED_IN : BridgeState.REQUIRES_LOGIN;
	}

	private void saveSettings() {
		// With no open session the cached record is cleared, so the persisted entry records a
		// logged-out user.
		if (facebook.hasOpenSession() == false) {
			authenticateData = null;
		}
		else {
			buildAuthenticateData();
		}
		
		// The cache is updated before the write so that writeToPersistantStorage saves the new
		// value, including null.
		originPeer.getLoginStateManager().setCachedData("facebook", authenticateData);
		originPeer.getLoginStateManager().writeToPersistantStorage("facebook");
		state = facebook.hasOpenSession() ? BridgeState.LOGGED_IN : BridgeState.REQUIRES_LOGIN;
	}
	
	private void respondWithFailure(final JavascriptCallback callback, Throwable t) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("type", "facebook");
		// Built from the throwable's message, so an exception without a message yields "Failure:
		// null".
		map.put("reason", "Failure: "+ t.getMessage());
		originPeer.eventNotification("LOGIN_FAILED", originPeer.getJsonWrapper().toJson(map));
		callback.callback(new ErrorData("Failure: " + t.getMessage()));
	}
	 
	private void respondWithUserCancellation(final JavascriptCallback callback) {
		originPeer.eventNotification("LOGIN_CANCELLED", "{\"type\":\"facebook\"}");
	    callback.callback(new ErrorData(ECODE_USER_CANCELLED_OPERATION, "Cancelled by user"));
	}
	
	private void respondWithSuccess(final JavascriptCallback callback) {
		callback.callback(getAuthenticateData());
	}
	
	public boolean isLoggedIn() {
		return state == BridgeState.LOGGED_IN;
	}
	
	public void login(JavascriptCallback callback, String scope)
	{
		// Takes the legacy-login flag from the library config.
		login(callback, originPeer.getConfig().getForceFacebookLegacyLogin(), scope);
	}
	
	public void login(final JavascriptCallback callback, boolean forceLegacySignIn, final String scope) {
		// Work is posted to the UI thread, so this returns at once and the callback fires later.
		originPeer.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null scope becomes "", which buildPermissionSetFromScope turns into an empty
				// permission list.
				String scopeValue = scope == null ? "" : scope;
				logger.debug(" => permissions=" + Arrays.asList(scopeValue.split(",")));
				final List<String> permissions = FacebookBridge.this.buildPermissionSetFromScope(scopeValue);
				facebook.login(permissions, new FacebookCallback()
				{
					@Override
					public void callback(Facebook nimbleFacebookInstance, boolean success, Exception exception)
					{
						// Three outcomes: success, failure with an exception, and no success
						// without an exception, which counts as a cancellation.
						if(success)
						{
						    logger.info("onLoginComplete");
						    // Saving first means respondWithSuccess hands back the freshly built
						    // AuthenticateData.
						    saveSettings();
						    
						    respondWithSuccess(callback);
						}
						else if(exception != null)
						{
							logger.error("onError: " + exception);
							respondWithFailure(callback, exception);

						}
						else
						{
							logger.info("onCancel");
							respondWithUserCancellation(callback);
						}
					}
				});
			}
		});
	}
	
	private List<String> buildPermissionSetFromScope(final String scope) {
		List<String> perms = new ArrayList<String>();
		// Splits on commas and drops blank entries; for example " email, ,user_friends" gives
		// [email, user_friends].
		for (String perm : scope.split(",")) {
			perm = perm.trim();
			if (perm.length() != 0) {
				perms.add(perm);
			}
		}
		return perms;
	}
		
	public AuthenticateData getAuthenticateData() {
		return authenticateData;
	}
	
	private void buildAuthenticateData() {
		String time = Utils.formatAsISO8601Time(facebook.getExpirationDate());
		String token = facebook.getAccessToken();
		// Keeps the user from the previous record; on a first login there is none, so the user is
		// null.
		final User user = authenticateData == null ? null : authenticateData.getUser();
		authenticateData = new AuthenticateData(time, token, user);
	}

	public void logout()
	{
		facebook.logout();
		// saveSettings rereads hasOpenSession, so with the session closed it clears and persists
		// the cache and sets REQUIRES_LOGIN.
		saveSettings();
	}
	
	public boolean isExecutingOnUiThread() {
		// True only when called on the thread that owns the main looper.
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	public void requestFriendInstall(final JavascriptCallback callback, String pTitle, String pMessage, String pFacebookId, boolean pIsFrictionless) {
	    // Called on the caller's thread directly, unlike login, which posts to the UI thread.
	    facebook.sendAppRequest(pFacebookId, pTitle, pMessage, new FacebookCallback()
	    {
	    	@Override
	        public void callback(Facebook facebook, boolean success, Exception exception)
	        {
	            if(success)
	            {
	            	// A successful request answers with no response data.
	            	callback.callback(null);
	            }
	            else if (exception == null)
	            {
	                // No success and no error: treated as cancelled by the user.
					respondWithUserCancellation(callback);
	            }
	            else
	            {
					respondWithFailure(callback, exception);
	            } 
	        }
	    });
	}
}
