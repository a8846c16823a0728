/*
 * Tests the promo movie flow that the engine drives through SupersonicDelegate. After init and an
 * idle, the delegate reports two available movies. Each watch opens the next movie, reads its
 * dialog title and closes it, and the shadow counts how often the app tells the engine a movie was
 * shown. The last part checks when a refresh posts work to the main looper.
 */
package com.ea.game.madden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import engine.EngineMaddenMainActivity;
import testsupport.App;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PromoMovieTest.Engine.class)
public class PromoMovieTest
{
	@Implements(MaddenMainActivity.class)
	public static class Engine extends EngineMaddenMainActivity
	{
		/**
		 * Reset before each test; it counts engine notifications only, not dialogs.
		 */
		static int messages;

		@Implementation
		protected void NativeShowPromoMovieMessage()
		{
			messages++;
		}
	}

	@Before
	public void withDataFile()
	{
		App.writeDataFile();
		Engine.messages = 0;
	}

	/** Opens the next movie, as the engine does, and returns its dialog's title after closing it. */
	private static String watch()
	{
		// Opens the movie the way the engine does; dismissing and idling lets the app finish the
		// movie before the next call.
		SupersonicDelegate.openPromoMovie();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String title = shadowOf(dialog).getTitle().toString();
		dialog.dismiss();
		App.idle();
		return title;
	}

	@Test
	public void moviesAreCountedPlayedReportedAndRefreshed()
	{
		App.launch();
		SupersonicDelegate.init("app", "user");
		App.idle();
		// Init answers on the main looper, so the count is read only after idling.
		assertEquals(2, SupersonicDelegate.getPromoMoviesAvailable());

		assertEquals("Season Kickoff", watch());
		assertEquals("Playoff Push", watch());
		assertEquals(2, Engine.messages);
		// With no movies left, a dialog still opens, but the engine is not notified.
		assertEquals("No more offers", watch());
		assertEquals(2, Engine.messages);
		// Both watched movies are subtracted from the available count.
		assertEquals(0, SupersonicDelegate.getPromoMoviesAvailable());

		// The refresh after a finished movie is skipped; the next one asks the ad SDK again, whose
		// answer comes later on the main looper.
		SupersonicDelegate.refreshPromoMovie();
		// The main looper stays idle, so this first refresh posted nothing.
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
		SupersonicDelegate.refreshPromoMovie();
		// The second refresh does post work, and draining it leaves the count at 0.
		assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
		App.idle();
		assertEquals(0, SupersonicDelegate.getPromoMoviesAvailable());
	}
}
