package com.ea.nimble.tracking;

import static org.junit.Assert.assertEquals;

import com.ea.nimble.Base;
import com.ea.nimble.SynergyEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import synergy.SynergyServer;
import testsupport.App;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest
{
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

	@Test
	public void anEventLoggedBeforeTheEnvironmentIsReadyReachesTheServerOnceItIs()
	{
		server.hold();
		App.launch();
		((Tracking) Base.getComponent("com.ea.nimble.tracking")).logEvent("SYNERGYTRACKING::CUSTOM", Map.of("eventType", "5"));
		server.release();
		App.waitFor(() -> server.sent("/tracking/api/event").size() == 1);

		Map<String, Object> event = server.sent("/tracking/api/event").get(0).body;
		assertEquals("SYNERGYTRACKING::CUSTOM", event.get("type"));
		assertEquals(Map.of("eventType", "5"), event.get("parameters"));
		assertEquals(SynergyEnvironment.getComponent().getSynergyId(), event.get("uid"));
		assertEquals("1001", event.get("sellId"));
	}
}
