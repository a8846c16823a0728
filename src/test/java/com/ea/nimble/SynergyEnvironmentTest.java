package com.ea.nimble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.ea.game.madden.MaddenMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import synergy.SynergyServer;
import testsupport.App;

@RunWith(RobolectricTestRunner.class)
public class SynergyEnvironmentTest
{
	private final List<String> heard = new ArrayList<String>();
	private SynergyServer server;

	@Before
	public void startServer() throws Exception
	{
		System.setProperty("engine.requiresExpansionSupport", "false");
		server = SynergyServer.start();
		server.pointApp(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopServer()
	{
		System.clearProperty("engine.requiresExpansionSupport");
		server.stop();
	}

	private SynergyEnvironment launch(String awaited)
	{
		App.reset();
		heard.clear();
		App.listen(heard, SynergyEnvironment.NOTIFICATION_RESTORED_FROM_PERSISTENT,
				SynergyEnvironment.NOTIFICATION_STARTUP_REQUESTS_FINISHED, SynergyEnvironment.NOTIFICATION_STARTUP_ENVIRONMENT_DATA_CHANGED);
		Robolectric.buildActivity(MaddenMainActivity.class).setup();
		App.waitFor(() -> heard.contains(awaited));
		App.idle();
		return SynergyEnvironment.getComponent();
	}

	@Test
	public void firstLaunchGetsTheDataNextLaunchesRestoreItAndAChangeIsBroadcast() throws Exception
	{
		SynergyEnvironment environment = launch("startup_environment_data_changed=null");
		assertEquals(List.of("restored_from_persistent=0", "startup_requests_finished=1", "startup_environment_data_changed=null"), heard);
		assertEquals("1001", environment.getSellId());
		assertEquals(server.url, environment.getServerUrlWithKey("synergy.m2u"));
		assertEquals(server.url + "/origin/app/", environment.getServerUrlWithKey("origincasualapp.url"));
		assertEquals(environment.getEAHardwareId(), server.sent("/user/api/identity").get(0).query.get("hwId"));
		String synergyId = environment.getSynergyId();
		assertEquals("1000", synergyId);
		assertEquals("device-1000", environment.getEADeviceId());

		server.stop();
		environment = launch("startup_requests_finished=0");
		assertEquals(List.of("restored_from_persistent=1", "startup_requests_finished=0"), heard);
		assertTrue(environment.isDataAvailable());
		assertEquals(synergyId, environment.getSynergyId());
		assertEquals(server.url, environment.getServerUrlWithKey("synergy.m2u"));

		server = SynergyServer.start();
		server.pointApp(RuntimeEnvironment.getApplication());
		environment = launch("startup_environment_data_changed=null");
		assertEquals(server.url, environment.getServerUrlWithKey("synergy.m2u"));

		environment = launch("startup_requests_finished=1");
		assertEquals(List.of("restored_from_persistent=1", "startup_requests_finished=1"), heard);
	}

	@Test
	public void withoutAServerSettingOrWithTheServerDownThereIsNoData()
	{
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
		assertFalse(launch("startup_requests_finished=0").isDataAvailable());
		assertTrue(server.requests.isEmpty());

		server.pointApp(RuntimeEnvironment.getApplication());
		server.stop();
		assertFalse(launch("startup_requests_finished=0").isDataAvailable());
	}
}
