/*
 * A component that wraps the Facebook SDK's active Session. Setup installs a fresh, unopened
 * session, and every other method works on whichever session is active at the time of the call.
 * Sign-in and the request dialog report through FacebookCallback, and a user cancel arrives as
 * success false with a null exception.
 */
package com.ea.nimble;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;

import java.util.Date;
import java.util.List;

/**
 * Facebook sign-in and app requests over the Facebook SDK. From its setup the app holds an
 * active session, open or not.
 */
public class Facebook extends Component
{
    public static final String COMPONENT_ID = "com.ea.nimble.facebook";

    private static void initialize()
    {
        Base.registerComponent(new Facebook(), COMPONENT_ID);
    }

    private Facebook()
    {
    }

    @Override public void setup()
    {
        // Replaces any earlier active session, so a session opened before setup is dropped.
        Session.setActiveSession(new Session());
    }

    public boolean hasOpenSession()
    {
        return Session.getActiveSession().isOpened();
    }

    public String getAccessToken()
    {
        return Session.getActiveSession().getAccessToken();
    }

    public Date getExpirationDate()
    {
        return Session.getActiveSession().getExpirationDate();
    }

    /**
     * Signs in with the given permissions; the callback hears success, the error, or neither when
     * the user cancelled.
     */
    public void login(List<String> permissions, final FacebookCallback callback)
    {
        Session.getActiveSession().open(null, null, permissions, new Session.StatusCallback()
        {
            @Override public void call(Session session, SessionState state, Exception exception)
            {
                // Success is the session's open state when the callback runs. A
                // FacebookOperationCanceledException becomes null, so a cancel looks like a
                // failure with no error.
                callback.callback(Facebook.this, session.isOpened(),
                        exception instanceof FacebookOperationCanceledException ? null : exception);
            }
        });
    }

    /**
     * Opens the session again with an access token kept from an earlier sign-in.
     */
    public void refreshSession(String accessToken, Date expirationDate)
    {
        // Passes no permissions and no callback, so the caller learns the result only through
        // hasOpenSession.
        Session.getActiveSession().open(accessToken, expirationDate, null, null);
    }

    public void logout()
    {
        Session.getActiveSession().closeAndClearTokenInformation();
    }

    /**
     * Shows the app request dialog for the given friend ids; it succeeds when the dialog answers
     * with a request id.
     */
    public void sendAppRequest(String to, String title, String message, final FacebookCallback callback)
    {
        // Needs a current activity; with none, the runOnUiThread call below throws.
        final Activity activity = ApplicationEnvironment.getCurrentActivity();
        final Bundle params = new Bundle();
        params.putString("to", to);
        params.putString("title", title);
        params.putString("message", message);
        // The dialog is a view, so it is built and shown on the UI thread. The method returns
        // before the user answers.
        activity.runOnUiThread(new Runnable()
        {
            @Override public void run()
            {
                new WebDialog.Builder(activity, Session.getActiveSession(), "apprequests", params)
                        .setOnCompleteListener(new WebDialog.OnCompleteListener()
                        {
                            @Override public void onComplete(Bundle values, FacebookException error)
                            {
                                // Any answer without a request key counts as not sent, even when
                                // no error comes with it.
                                boolean sent = error == null && values != null && values.containsKey("request");
                                callback.callback(Facebook.this, sent,
                                        error instanceof FacebookOperationCanceledException ? null : error);
                            }
                        }).build().show();
            }
        });
    }
}
