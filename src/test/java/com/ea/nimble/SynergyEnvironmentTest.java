/*
 * Checks how the environment component starts across repeated launches, using the stub server held
 * by the WithServer rule. launch resets the app, records three environment broadcasts, builds the
 * main activity and blocks until a chosen broadcast is heard, so each assertion sees the
 * broadcasts of exactly one launch. The first test goes through four launches: a first fetch, an
 * offline restore, a return to a new server and an unchanged relaunch. The second shows that there
 * is no data when no server setting is stored or when the server is down.
 */
package com.ea.nimble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.ea.game.madden.MaddenMainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import synergy.SynergyServer;
import testsupport.App;
import testsupport.WithServer;

@RunWith(RobolectricTestRunner.class)
public class SynergyEnvironmentTest
{
	/**
	 * Broadcasts of the current launch, in the form name=result as the assertions read them. It is
	 * cleared on every launch so earlier launches do not leak in.
	 */
	private final List<String> heard = new ArrayList<String>();
	@Rule
	public final WithServer synergy = new WithServer();

	private SynergyEnvironment launch(String awaited)
	{
		// Listening starts before the activity is built so that broadcasts sent during setup are
		// recorded. waitFor blocks on the awaited entry, and idle then drains queued work so the
		// getters see settled state.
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
		// A first launch has nothing stored, so restore reports 0. The startup requests then
		// succeed with 1, and the data-changed broadcast follows with no result.
		SynergyEnvironment environment = launch("startup_environment_data_changed=null");
		assertEquals(List.of("restored_from_persistent=0", "startup_requests_finished=1", "startup_environment_data_changed=null"), heard);
		assertEquals("1001", environment.getSellId());
		assertEquals(synergy.server.url, environment.getServerUrlWithKey("synergy.m2u"));
		assertEquals(synergy.server.url + "/origin/app/", environment.getServerUrlWithKey("origincasualapp.url"));
		// The hardware id the component reports is the hwId sent on the first identity request.
		assertEquals(environment.getEAHardwareId(), synergy.server.sent("/user/api/identity").get(0).query.get("hwId"));
		String synergyId = environment.getSynergyId();
		assertEquals("1000", synergyId);
		assertEquals("device-1000", environment.getEADeviceId());

		// With the server stopped, the relaunch restores stored data (1) and its requests fail
		// (0). No change is announced, yet the data and the stored server URL stay usable.
		synergy.server.stop();
		environment = launch("startup_requests_finished=0");
		assertEquals(List.of("restored_from_persistent=1", "startup_requests_finished=0"), heard);
		assertTrue(environment.isDataAvailable());
		assertEquals(synergyId, environment.getSynergyId());
		assertEquals(synergy.server.url, environment.getServerUrlWithKey("synergy.m2u"));

		// A fresh server is started and the app is pointed at it. The launch then waits for the
		// data-changed broadcast, and the new server's URL replaces the stored one.
		synergy.server = SynergyServer.start();
		synergy.server.pointApp(RuntimeEnvironment.getApplication());
		environment = launch("startup_environment_data_changed=null");
		assertEquals(synergy.server.url, environment.getServerUrlWithKey("synergy.m2u"));

		// Relaunching against the same server restores and refreshes without a change broadcast.
		environment = launch("startup_requests_finished=1");
		assertEquals(List.of("restored_from_persistent=1", "startup_requests_finished=1"), heard);
	}

	@Test
	public void withoutAServerSettingOrWithTheServerDownThereIsNoData()
	{
		// Clearing the default shared preferences removes the server setting, so startup fails
		// without sending a single request.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
		assertFalse(launch("startup_requests_finished=0").isDataAvailable());
		assertTrue(synergy.server.requests.isEmpty());

		// A setting that points at a stopped server still ends with no data.
		synergy.server.pointApp(RuntimeEnvironment.getApplication());
		synergy.server.stop();
		assertFalse(launch("startup_requests_finished=0").isDataAvailable());
	}
}
