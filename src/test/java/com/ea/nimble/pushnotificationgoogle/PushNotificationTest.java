package com.ea.nimble.pushnotificationgoogle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.ea.nimble.SynergyEnvironment;
import com.google.android.gcm.GCMRegistrar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import synergy.SynergyServer;
import testsupport.App;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest
{
	private final Application context = RuntimeEnvironment.getApplication();
	private SynergyServer server;

	@Before
	public void startServer() throws Exception
	{
		System.setProperty("engine.requiresExpansionSupport", "false");
		server = SynergyServer.start();
		server.pointApp(context);
	}

	@After
	public void stopServer()
	{
		System.clearProperty("engine.requiresExpansionSupport");
		server.stop();
	}

	/** Runs the intent the GCM client last handed to the app's intent service. */
	private void runGcmIntent()
	{
		Robolectric.buildIntentService(GCMIntentService.class, shadowOf(context).getNextStartedService()).handleIntent();
	}

	@Test
	public void theIdGoesToSynergyOnceTheEnvironmentIsReadyAndUnregisteringRevokesIt()
	{
		server.hold();
		App.launch();
		runGcmIntent();
		String registrationId = GCMRegistrar.getRegistrationId(context);
		assertTrue(registrationId.length() > 0);
		assertTrue(server.registrations.isEmpty());

		server.release();
		App.waitFor(() -> !server.registrations.isEmpty());
		assertEquals(Map.of(SynergyEnvironment.getComponent().getSynergyId(), registrationId), server.registrations);

		GCMRegistrar.unregister(context);
		App.idle();
		runGcmIntent();
		App.waitFor(() -> server.registrations.isEmpty());
		assertEquals("", GCMRegistrar.getRegistrationId(context));
	}

	@Test
	public void pushesReachSynergyWithTargetMessageTemplateAndOverrides()
	{
		App.launch();
		App.waitFor(() -> SynergyEnvironment.getComponent().isDataAvailable());
		PushNotification.getComponent().sendPushNotificationToUser("2000", "Your turn");
		PushNotification.getComponent().sendPushNotificationTemplate("2000", "INVITE", Map.of("level", "5"), Map.of());
		String toUser = "/m2u/api/android/sendPushNotification";
		String byTemplate = "/m2u/api/android/sendPushNotificationTemplateByUid";
		App.waitFor(() -> server.sent(toUser).size() + server.sent(byTemplate).size() == 2);

		Map<String, Object> push = server.sent(toUser).get(0).body;
		assertEquals("2000", push.get("targetUserId"));
		assertEquals("1000", push.get("uid"));
		assertEquals("1001", push.get("sellId"));
		assertEquals(Map.of("message", "Your turn", "language", "en"), push.get("messages"));
		Map<String, Object> template = server.sent(byTemplate).get(0).body;
		assertEquals("2000", template.get("targetUserId"));
		assertEquals("INVITE", template.get("templateCode"));
		assertEquals(List.of(Map.of("name", "level", "value", "5")), template.get("overrideValues"));
	}
}
