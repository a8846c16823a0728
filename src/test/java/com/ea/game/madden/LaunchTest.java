/*
 * Checks what one normal launch, with the data file present, sets up: the view hierarchy around
 * the GL view, the Nimble environment and lifecycle, the loading screen's activity reference and
 * the promo delegate. The shadow records the user-music answer the app gives the engine at launch.
 */
package com.ea.game.madden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ea.LoadingScreen.LoadingScreen;
import com.ea.blast.MainView;
import com.ea.nimble.ApplicationEnvironment;
import com.ea.nimble.ApplicationLifecycle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import engine.EngineMaddenMainActivity;
import testsupport.App;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LaunchTest.UserAudioShadow.class)
public class LaunchTest
{
	/** The engine stand-in, also noting the user-music answer the app gives the engine. */
	@Implements(MaddenMainActivity.class)
	public static class UserAudioShadow extends EngineMaddenMainActivity
	{
		/**
		 * Set to null before each test, so any value seen was set by that launch.
		 */
		static String userAudio;

		@Implementation
		protected void SetUserAudioOn()
		{
			userAudio = "on";
		}

		@Implementation
		protected void SetUserAudioOff()
		{
			userAudio = "off";
		}
	}

	@Before
	public void withDataFile()
	{
		App.writeDataFile();
		UserAudioShadow.userAudio = null;
	}

	@Test
	public void launchShowsTheGlViewStartsNimbleAndInitializesTheApp()
	{
		MaddenMainActivity activity = App.launch().get();

		FrameLayout frame = activity.mFrameLayout;
		// Expected layout: the content root's first child is the activity's FrameLayout, which
		// holds a RelativeLayout whose first child is the GL view.
		assertSame(frame, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		RelativeLayout relative = (RelativeLayout) frame.getChildAt(0);
		assertTrue(relative.getChildAt(0) instanceof MainView);
		assertSame(activity.mGLView, relative.getChildAt(0));

		assertSame(activity, ApplicationEnvironment.getCurrentActivity());
		assertNotNull(ApplicationLifecycle.getComponent());
		assertSame(activity, LoadingScreen.GetInstance().mMainActivityInstance);
		assertNotNull(SupersonicDelegate.getInstance());
		// With no other setup, the app tells the engine that user audio is off during launch.
		assertEquals("off", UserAudioShadow.userAudio);
	}
}
