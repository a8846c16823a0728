/*
 * Tests the Facebook helper's invite and wall-post dialogs and its airplane-mode helpers, with the
 * data file written so the app starts normally. The shadow records, in order, each social dialog
 * outcome the app reports through the engine natives. closeDialog reads the latest dialog's text
 * and dismisses it, which the app reports as a cancel. The tests then check the dialog's action,
 * its parameters and the recorded outcome.
 */
package com.ea.game.madden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import engine.EngineMaddenMainActivity;
import testsupport.App;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FacebookTest.SocialDialogShadow.class)
public class FacebookTest
{
	/** The engine stand-in, also noting the social dialog outcomes the app reports to the engine. */
	@Implements(MaddenMainActivity.class)
	public static class SocialDialogShadow extends EngineMaddenMainActivity
	{
		static final List<String> outcomes = new ArrayList<String>();

		@Implementation
		protected void NativeSocialDialogCancelled()
		{
			outcomes.add("cancelled");
		}

		@Implementation
		protected void NativeSocialDialogCompleted()
		{
			outcomes.add("completed");
		}

		@Implementation
		protected void NativeSocialDialogError(String message)
		{
			outcomes.add("error " + message);
		}
	}

	@Before
	public void withDataFile()
	{
		App.writeDataFile();
		SocialDialogShadow.outcomes.clear();
	}

	/** The dialog's first line and the set of its other lines, closing it. */
	private static String closeDialog(Set<String> lines)
	{
		// Idles first so the dialog posted to the main looper exists before it is read.
		App.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Expects the content root's first child to be a ViewGroup whose first TextView holds the
		// dialog action and whose later TextViews hold one "key: value" line per parameter.
		ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		// A TreeSet is used by the caller, so the parameter order on screen does not matter.
		for (int i = 1; i < content.getChildCount(); i++)
		{
			lines.add(((TextView) content.getChildAt(i)).getText().toString());
		}
		// Dismissing and then idling lets the app's cancel callback run before the caller checks
		// the outcomes.
		dialog.dismiss();
		App.idle();
		return ((TextView) content.getChildAt(0)).getText().toString();
	}

	@Test
	public void inviteAndWallPostShowTheirDialogAndClosingItTellsTheEngineItWasCancelled()
	{
		App.launch();
		// No Facebook session is open, yet both dialogs must still open and return true.
		assertFalse(NimbleFacebookUtility.IsLoggedInToFacebook());

		Set<String> lines = new TreeSet<String>();
		assertTrue(NimbleFacebookUtility.SendInvite("11,12", "Come play"));
		assertEquals("apprequests", closeDialog(lines));
		// The recipient list is passed through unchanged as "11,12".
		assertEquals(Set.of("app_id: YOUR_FACEBOOK_APP_ID", "message: Come play", "to: 11,12"), lines);
		assertEquals(List.of("cancelled"), SocialDialogShadow.outcomes);

		lines.clear();
		assertTrue(NimbleFacebookUtility.PostToWall("A game", "http://example.com", "A game night", "http://example.com/i.png", "Play now"));
		assertEquals("feed", closeDialog(lines));
		assertEquals(Set.of("name: A game night", "link: http://example.com", "caption: Play now", "description: A game",
				"picture: http://example.com/i.png"), lines);
		// Outcomes accumulate across both dialogs, so the second cancel is appended to the first.
		assertEquals(List.of("cancelled", "cancelled"), SocialDialogShadow.outcomes);
	}

	@Test
	public void airplaneModeFollowsTheSettingItsScreenOpensAndBackFinishes()
	{
		MaddenMainActivity activity = App.launch().get();
		// The helper reads the AIRPLANE_MODE_ON setting: 1 means active and 0 means inactive.
		Settings.System.putInt(activity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		assertTrue(NimbleFacebookUtility.isAirplaneModeActive());
		Settings.System.putInt(activity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
		assertFalse(NimbleFacebookUtility.isAirplaneModeActive());

		NimbleFacebookUtility.showSetAirplaneMode();
		// The settings screen is opened by its action string, not by an explicit component.
		assertEquals("android.settings.AIRPLANE_MODE_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
		NimbleFacebookUtility.handleBackButton();
		// The back button helper finishes the activity.
		assertTrue(activity.isFinishing());
	}
}
