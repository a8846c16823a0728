/*
 * Drives LoadingScreen's static show, hide and restart calls under Robolectric and checks the
 * dialogs they leave. Before each test the data file is written and the app launched. show runs
 * one call, lets App.idle run the queued work, and returns the newest dialog.
 */
package com.ea.LoadingScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrania.sdk.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import testsupport.App;

@RunWith(RobolectricTestRunner.class)
public class LoadingScreenTest
{
	@Before
	public void launch()
	{
		App.writeDataFile();
		App.launch();
	}

	private static Dialog show(Runnable call)
	{
		call.run();
		App.idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void loadingScreenShowsAMatchingHintPairThenHides()
	{
		Dialog dialog = show(LoadingScreen::ShowLoadingScreen);
		assertTrue(dialog.isShowing());
		String top = ((TextView) dialog.findViewById(R.id.hintsTextViewTop)).getText().toString();
		String bottom = ((TextView) dialog.findViewById(R.id.hintsTextViewBottom)).getText().toString();
		// The top hint's index in mHintStringsTop picks the expected bottom hint. If top is at
		// index 3, bottom must equal mHintStringsBottom[3]. A top that is not in the array gives
		// index -1 and an exception.
		int index = Arrays.asList((String[]) App.get(LoadingScreen.class, "mHintStringsTop")).indexOf(top);
		assertEquals(((String[]) App.get(LoadingScreen.class, "mHintStringsBottom"))[index], bottom);
		assertTrue(((ImageView) dialog.findViewById(R.id.spinner)).getAnimation().hasStarted());

		LoadingScreen.HideLoadingScreen();
		App.idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void aHideRightAfterAShowFromTheEngineThreadHidesIt() throws InterruptedException
	{
		// Both calls run on another thread with nothing between them, so after the join and
		// App.idle the dialog must be hidden; a hide that follows a show at once must not be lost.
		Thread engine = new Thread(() -> { LoadingScreen.ShowLoadingScreen(); LoadingScreen.HideLoadingScreen(); });
		engine.start();
		engine.join();
		App.idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void shortScreenReplacesTheShownOneWithoutHintsAndItsSpinnerRestarts()
	{
		Dialog tips = show(LoadingScreen::ShowLoadingScreen);
		Dialog noTips = show(LoadingScreen::ShowLoadingScreenShort);
		assertFalse(tips.isShowing());
		assertTrue(noTips.isShowing());
		assertNull(noTips.findViewById(R.id.hintsTextViewTop));

		ImageView spinner = (ImageView) noTips.findViewById(R.id.spinner);
		Animation first = spinner.getAnimation();
		LoadingScreen.RestartSpinnerImage();
		App.idle();
		// A restart puts a new Animation object on the same spinner and starts it.
		assertNotSame(first, spinner.getAnimation());
		assertTrue(spinner.getAnimation().hasStarted());
	}

	@Test
	@Config(qualifiers = "large")
	public void aLargeScreenPicksTheLargeLayouts()
	{
		Dialog tablet = show(LoadingScreen::ShowLoadingScreen);
		float density = tablet.getContext().getResources().getDisplayMetrics().density;
		// The spinner's pixel width is 96 times the screen density, rounded, in both large
		// layouts; at density 2.0 that is 192.
		assertEquals(Math.round(96 * density), tablet.findViewById(R.id.spinner).getLayoutParams().width);
		Dialog tabletShort = show(LoadingScreen::ShowLoadingScreenShort);
		assertEquals(Math.round(96 * density), tabletShort.findViewById(R.id.spinner).getLayoutParams().width);
	}
}
