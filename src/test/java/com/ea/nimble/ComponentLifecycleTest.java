package com.ea.nimble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ea.game.madden.MaddenMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import testsupport.App;

@RunWith(RobolectricTestRunner.class)
public class ComponentLifecycleTest
{
	static final List<String> calls = new ArrayList<String>();

	static class Recording extends Component
	{
		final String name;

		Recording(String name)
		{
			this.name = name;
		}

		@Override public void setup() { calls.add(name + ".setup"); }
		@Override public void restore() { calls.add(name + ".restore"); }
		@Override public void suspend() { calls.add(name + ".suspend"); }
		@Override public void resume() { calls.add(name + ".resume"); }
		@Override public void cleanup() { calls.add(name + ".cleanup"); }
		@Override public void teardown() { calls.add(name + ".teardown"); }
	}

	private final Recording first = new Recording("first");
	private final Recording second = new Recording("second");

	@Before
	public void registerBeforeLaunch()
	{
		System.setProperty("engine.requiresExpansionSupport", "false");
		calls.clear();
		App.reset();
	}

	@After
	public void clear()
	{
		System.clearProperty("engine.requiresExpansionSupport");
	}

	private ActivityController<MaddenMainActivity> launchWithRecorders()
	{
		Base.registerComponent(first, "com.ea.nimble.test.first");
		Base.registerComponent(second, "com.ea.nimble.test.second");
		ActivityController<MaddenMainActivity> controller = org.robolectric.Robolectric.buildActivity(MaddenMainActivity.class).setup();
		App.idle();
		return controller;
	}

	@Test
	public void componentsAreSetUpThenRestoredSuspendedResumedAndCleanedUpInReverse()
	{
		ActivityController<MaddenMainActivity> controller = launchWithRecorders();
		assertEquals(List.of("first.setup", "second.setup", "first.restore", "second.restore"), calls);
		assertEquals(NimbleConfiguration.CUSTOMIZED, Base.getConfiguration());

		calls.clear();
		controller.pause().stop();
		assertEquals(List.of("first.suspend", "second.suspend"), calls);

		calls.clear();
		controller.restart().resume();
		assertEquals(List.of("first.resume", "second.resume"), calls);

		calls.clear();
		assertEquals(Integer.valueOf(0), App.quit(controller));
		assertEquals(List.of("first.suspend", "second.suspend",
				"second.cleanup", "first.cleanup", "second.teardown", "first.teardown"), calls);
		assertNull(Base.getComponent("com.ea.nimble.test.first"));
		assertNull(ApplicationEnvironment.getComponent());
	}

	@Test
	public void componentListFindsTheComponentsWhoseIdStartsWithThePrefix()
	{
		launchWithRecorders();
		assertArrayEquals(new Component[] { first, second }, Base.getComponentList("com.ea.nimble.test"));
		assertSame(second, Base.getComponentList("com.ea.nimble.test.sec")[0]);
		assertEquals(0, Base.getComponentList("com.ea.nimble.other").length);
		assertSame(ApplicationEnvironment.getComponent(), Base.getComponent(ApplicationEnvironment.COMPONENT_ID));
	}
}
