/*
 * Checks that an event logged while the startup requests are held is queued and posted once the
 * server answers. The posted event is tagged with the user's synergy id and sell id from the
 * environment.
 */
package com.ea.nimble.tracking;

import static org.junit.Assert.assertEquals;

import com.ea.nimble.Base;
import com.ea.nimble.SynergyEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import testsupport.App;
import testsupport.WithServer;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest
{
	@Rule
	public final WithServer synergy = new WithServer();

	@Test
	public void anEventLoggedBeforeTheEnvironmentIsReadyReachesTheServerOnceItIs()
	{
		synergy.server.hold();
		App.launch();
		((Tracking) Base.getComponent("com.ea.nimble.tracking")).logEvent("SYNERGYTRACKING::CUSTOM", Map.of("eventType", "5"));
		// Releasing the server lets startup finish, and only then is the queued event posted.
		synergy.server.release();
		App.waitFor(() -> synergy.server.sent("/tracking/api/event").size() == 1);

		Map<String, Object> event = synergy.server.sent("/tracking/api/event").get(0).body;
		assertEquals("SYNERGYTRACKING::CUSTOM", event.get("type"));
		assertEquals(Map.of("eventType", "5"), event.get("parameters"));
		assertEquals(SynergyEnvironment.getComponent().getSynergyId(), event.get("uid"));
		assertEquals("1001", event.get("sellId"));
	}
}
