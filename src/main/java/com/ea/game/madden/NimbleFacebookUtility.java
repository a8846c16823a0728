/*
 * Opens Facebook web dialogs and reads device settings, using MaddenMainActivity.instance for
 * context, UI-thread posting and result callbacks. SendInvite and PostToWall fill a parameter
 * bundle and pass it to showAFacebookDialog, which builds and shows the dialog on the UI thread.
 * The dialog's completion listener reports an error, a cancel or a completion back through the
 * activity, then clears the shared dialog fields. Every method needs the activity instance to be
 * set.
 */
package com.ea.game.madden;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;

public class NimbleFacebookUtility
{
	// the dialog currently shown, with the action and parameters it was opened with
	static private WebDialog dialog = null;
	static private String dialogAction = null;
	static private Bundle dialogParams = null;

	/**
	 * Determines if the user is currently logged in to Facebook. Returns
	 * whether a user has authorized the application, and the session is valid.
	 * @see com.facebook.SessionState
	 */
	static boolean IsLoggedInToFacebook()
	{
		System.out.println("[JAVA] IsLoggedInToFacebook");
		boolean bReturnVal = false;
		Session session = Session.getActiveSession();
		SessionState sessionState = session.getState();
		// Only the two open states count; any other state, such as created or closed, returns
		// false.
		if (sessionState == SessionState.OPENED || sessionState == SessionState.OPENED_TOKEN_UPDATED)
		{
			System.out.println("[JAVA] IsLoggedInToFacebook - return true");
			bReturnVal = true;
		}
		else
		{
			System.out.println("[JAVA] IsLoggedInToFacebook - return false");
		}
		return bReturnVal;
	}

	/**
	 * Copies the action and parameters because the runnable runs later on the UI thread, after the
	 * caller may have changed its bundle.
	 */
	static void showAFacebookDialog(String action, Bundle params)
	{
		final Bundle finalParams = new Bundle(params);
		final String finalAction = new String(action);
		Runnable openFacebookDialog = new Runnable()
		{

			@Override
			public void run()
			{
				System.out.println("[JAVA] ShowFBDialog - build the web dialog");
				dialog = (new WebDialog.Builder(MaddenMainActivity.instance, Session.getActiveSession(), finalAction, finalParams))
						.setOnCompleteListener(new WebDialog.OnCompleteListener()
						{
							@Override
							public void onComplete(Bundle values, FacebookException error)
							{
								System.out.println("[JAVA] ShowFBDialog - onComplete");
								// A cancel exception, or a null or empty result bundle, reports
								// cancelled; any other error reports its message; a non-empty
								// bundle reports completed. For example, a result bundle with zero
								// keys is reported as cancelled.
								if (error != null)
								{
									if (!(error instanceof FacebookOperationCanceledException))
									{
										System.out.println("[JAVA] onComplete - Calling onSocialDialogError");
										MaddenMainActivity.instance.onSocialDialogError(error.getMessage());
									}
									else
									{
										System.out.println("[JAVA] onComplete - Calling onSocialDialogCancelled");
										MaddenMainActivity.instance.onSocialDialogCancelled();
									}
								}
								else
								{
									if (!(values == null || values.size() <= 0))
									{
										System.out.println("[JAVA] onComplete - Calling onSocialDialogCompleted");
										MaddenMainActivity.instance.onSocialDialogCompleted();
									}
									else
									{
										System.out.println("[JAVA] onComplete - Calling onSocialDialogCancelled");
										MaddenMainActivity.instance.onSocialDialogCancelled();
									}
								}
								// the dialog just closed, so reset it
								dialog = null;
								dialogAction = null;
								dialogParams = null;

							}
						}).build();

				// get the dialog window.
				System.out.println("[JAVA] ShowFBDialog - get the dialog window");
				// Fullscreen is set on the built dialog's window before show is called.
				Window dialog_window = dialog.getWindow();
				dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

				// keep a reference to the shown dialog's action and parameters.
				dialogAction = finalAction;
				dialogParams = finalParams;

				System.out.println("[JAVA] ShowFBDialog - show the dialog");
				dialog.show();
			}
		};
		MaddenMainActivity.instance.runOnUiThread(openFacebookDialog);

	}

	static String getNativePackageName()
	{
		return MaddenMainActivity.instance.getPackageName();
	}

	/**
	 * Reads the app id from the manifest meta-data and sends it with the message and recipient
	 * list as an "apprequests" dialog. A true result means only that the dialog was scheduled;
	 * false means only that the package lookup failed.
	 */
	static boolean SendInvite(String listOfFriends, String customMessage)
	{
		System.out.println("[JAVA] SendInvite");
		String fbAppId;
		try
		{
			PackageManager pm = MaddenMainActivity.instance.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(MaddenMainActivity.instance.getPackageName(), PackageManager.GET_META_DATA);
			fbAppId = ai.metaData.getString("com.facebook.sdk.ApplicationId");
			System.out.println("[JAVA] SendInvite - fbAppId = " + fbAppId);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			System.out.println("[JAVA] SendInvite - PackageManager.NameNotFoundException - this shouldn't happen");
			return false;
		}

		Bundle params = new Bundle();
		params.putString("message", customMessage);
		params.putString("app_id", fbAppId);
		params.putString("to", listOfFriends);
		showAFacebookDialog("apprequests", params);
		return true;
	}

	/**
	 * Always returns true once the "feed" dialog is scheduled; the outcome arrives later through
	 * the activity's social dialog callbacks.
	 */
	static boolean PostToWall(String description, String link, String linkName, String linkToImage, String caption)
	{
		Bundle params = new Bundle();
		params.putString("name", linkName);
		params.putString("link", link);
		params.putString("caption", caption);
		params.putString("description", description);
		params.putString("picture", linkToImage);

		showAFacebookDialog("feed", params);
		return true;
	}

	/**
	 * The setting holds 1 when airplane mode is on; a missing setting leaves the result false.
	 */
	public static boolean isAirplaneModeActive()
    {
		boolean retVal = false;
		
		try
		{
			retVal = (1 == Settings.System.getInt(MaddenMainActivity.instance.getContentResolver(), Settings.System.AIRPLANE_MODE_ON));
		}
		catch (Settings.SettingNotFoundException e)
		{

		}
		
		return retVal;
    }
	
	/**
	 * Opens the system airplane mode settings screen, posted to the UI thread like the dialogs.
	 */
	public static void showSetAirplaneMode()
	{
		
		Runnable checkNetworkSettings = new Runnable()
		{
			@Override
			public void run()
			{
				MaddenMainActivity.instance.startActivity(new Intent("android.settings.AIRPLANE_MODE_SETTINGS"));
			}
		};
		MaddenMainActivity.instance.runOnUiThread(checkNetworkSettings);
	}

	/**
	 * Finishes the activity outright, unlike onBackPressed, which moves the task to the
	 * background.
	 */
	public static void handleBackButton()
	{
		MaddenMainActivity.instance.finish();
	}
}
